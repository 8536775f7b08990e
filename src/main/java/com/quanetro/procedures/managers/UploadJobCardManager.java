/*
 * Sends job cards to the server along two paths and restores their sync flags after a restart.
 * postJobCard with a file checks three things in turn: that uploads are enabled, that an
 * "OwnCloud" upload option exists, and that a file was given. It then hands the upload to a
 * uniquely named WorkManager job. postJobCardUrl and the id/url overload post through the REST
 * client and turn the JSON ResultCode into Listener callbacks. afterBoot runs a background task
 * that clears the flags on unsaved cards and then starts services or schedules the foreground
 * worker. Every entry point overwrites the shared mContext field, so a later call on the same
 * instance changes the context that an earlier pending callback reads.
 */
package com.quanetro.procedures.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.restservices.PostJobCardUrl;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.services.BackgroundService;
import com.quanetro.procedures.services.workers.AppRunningService;
import com.quanetro.procedures.services.workers.Constants;
import com.quanetro.procedures.services.workers.ForegroundWorker;
import com.quanetro.procedures.services.workers.JobCardJsonUploadForegroundWorker;
import com.quanetro.procedures.services.workers.JobCardViewModel;
import com.quanetro.procedures.utilities.Methods;
import com.google.gson.JsonElement;
import com.orm.query.Select;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadJobCardManager {
    /**
     * Set by every public entry point and read later by the asynchronous callbacks and background
     * tasks for logging, dialogs, services and WorkManager.
     */
    private Context mContext;
    /**
     * Set only by the file overload of postJobCard and by postJobCardUrl. It is read by the error
     * branches of postJobCard and by the FTP task's onPostExecute.
     */
    private Listener mListener;

    /**
     * The card whose flags this class changes in place, for example isError true and isSyncing
     * false, before it is passed to the listener.
     */
    private MyJobCards myJobCards;
    /**
     * postJobCard only checks this for null; the worker gets the card's file name, not this File.
     */
    private File mFile;
    public final static String TAG_MY_WORK = "mywork";

    /**
     * Looked up by postJobCard. The FTP task copies its server, username, password and directory
     * in field initializers, so this must be non-null before that task is created.
     */
    private UploadOption mUploadOption;
    /**
     * Stored by afterBoot and read in bootAsync.onPostExecute to pick between the receiver branch
     * and the in-app startup branch.
     */
    private Boolean isFromReceiver;

    /**
     * Each failed check marks the card with isError true and isSyncing false, then calls
     * onPostCardError. When every check passes, no listener callback is made here and the enqueued
     * worker takes over the upload.
     */
    public void postJobCard(Context context, Listener listener, MyJobCards jobCard, File file) {
        this.mContext = context;
        this.myJobCards = jobCard;
        this.mListener = listener;
        this.mFile = file;
        if (Preferences.getHasUpload(context)) {
            // A null result means no stored upload option of this type, which is reported as a
            // card error below.
            mUploadOption = Methods.getUploadOption("OwnCloud");
            if (mUploadOption != null) {

                if (mFile != null) {
                    // This comparison ignores case. If the type does not match, the method returns
                    // without enqueuing work and without calling the listener.
                    if (mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
                        // The upload is skipped while a job with this tag is already scheduled.
                        // Example: posting card A and then card B while A's job is still pending
                        // queues no work for B in this call, so B's file name is never handed to
                        // the worker here.
                        if (!Constants.isWorkScheduled(mContext, "JobCardJsonUploadForegroundWorker")) {
                            WorkManager mWorkMgr = WorkManager.getInstance(mContext);
                            // The input data carries only the card's file name and the upload
                            // option. Its constraints come from JobCardViewModel.constraintsAll().
                            OneTimeWorkRequest mCurrentWork =
                                    new OneTimeWorkRequest.Builder(JobCardJsonUploadForegroundWorker.class)
                                            .addTag("JobCardJsonUploadForegroundWorker")
                                            .setInputData(JobCardViewModel.createInputDataJobCardJson(jobCard.fileName, mUploadOption))
                                            .setConstraints(JobCardViewModel.constraintsAll())
                                            .build();
                            // The unique work name matches the tag checked above, so both refer to
                            // the same job. KEEP also keeps an existing pending job rather than
                            // replacing it.
                            mWorkMgr.enqueueUniqueWork("JobCardJsonUploadForegroundWorker",
                                    ExistingWorkPolicy.KEEP,
                                    mCurrentWork);
                        }
                    }
                } else {
                    // The file is missing.
                    myJobCards.isError = true;
                    myJobCards.isSyncing = false;
                    mListener.onPostCardError(myJobCards);
                }

            } else {
                // No OwnCloud upload option is stored.
                myJobCards.isError = true;
                myJobCards.isSyncing = false;
                mListener.onPostCardError(myJobCards);
            }
        } else {
            // Uploads are disabled in preferences.
            myJobCards.isError = true;
            myJobCards.isSyncing = false;
            mListener.onPostCardError(myJobCards);
        }
    }

    /**
     * Reads the card's saved file by fileName and extracts its report with
     * JobCardManager.parseReportFromJobCard. It then posts the file name, url, report and a flag
     * through the REST client. An empty file, an empty report or a missing token or user id each
     * call onPostCardUrlError before any network request is made.
     */
    public void postJobCardUrl(Context context, Listener listener, MyJobCards jobCard) {
        this.mContext = context;
        this.myJobCards = jobCard;
        this.mListener = listener;

        // A null or empty result means the card file could not be read or has no content; both
        // lead to the error callback.
        String fileContent = Methods.readFromFile(context, jobCard.fileName);
        if (fileContent != null && !fileContent.isEmpty()) {
            String content = JobCardManager.parseReportFromJobCard(fileContent);
            if (content != null && !content.isEmpty()) {
                // RestClient needs both the second token and the user id to build the client, so
                // either one being null ends the call with an error.
                String authToken = Preferences.getToken_2(context);
                String userId = Preferences.getUserId(context);
                if (authToken != null && userId != null) {
                    // The last argument is the negation of hasJobDone: a finished card sends false
                    // and an unfinished one sends true.
                    PostJobCardUrl postJobCardUrl = new PostJobCardUrl(jobCard.fileName, jobCard.url, content, !myJobCards.hasJobDone);
                    RestClient.getClient(context, authToken, userId).postJobCard(postJobCardUrl)
                            .enqueue(new Callback<JsonElement>() {
                                // The response counts as a success only when all of these hold:
                                // the HTTP status is successful, the body text parses as a JSON
                                // object, and that object has a non-null ResultCode of 200. A
                                // ResultCode of 300 leads to the login dialog instead of a
                                // listener callback. Every other case logs and reports an error.
                                @Override
                                public void onResponse(@NonNull Call<JsonElement> call,
                                                       @NonNull Response<JsonElement> response) {
                                    try {
                                        if (response.isSuccessful()) {
                                            // A successful status with a null body throws here.
                                            // The catch block below turns that into
                                            // onPostCardUrlError.
                                            String res = response.body().toString();
                                            com.quanetro.applogger.AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob" + "  response : " + res, co.quanetro.apputils.Methods.getbasUrl());
                                            if (res != null) {
                                                // Checks the kind of JSON value before building a
                                                // JSONObject. Example: a body of "[]" tokenizes to a
                                                // JSONArray, fails the instanceof test and takes the
                                                // error branch instead of throwing.
                                                Object json = new JSONTokener(res).nextValue();
                                                if (json instanceof JSONObject) {
                                                    JSONObject jsonObject = new JSONObject(res);
                                                    // isNull is true both for a missing key and for an
                                                    // explicit JSON null, so either case reports an
                                                    // error.
                                                    if (!jsonObject.isNull("ResultCode")) {
                                                        // getString turns a numeric 200 into the text "200",
                                                        // so a number and a string result code both match
                                                        // here.
                                                        if ("200".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                                                            listener.onPostCardUrlSuccess(jobCard);
                                                        } else if ("300".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                                                            // On code 300 the listener is not called, so the
                                                            // card's flags stay as they were while the user is
                                                            // sent to log in.
                                                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                                    + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                            // Result code 300 sends the user back to login
                                                            Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Auth.goToLogin(mContext);
                                                                }
                                                            });
                                                        } else {
                                                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                                    + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                            listener.onPostCardUrlError();
                                                        }
                                                    } else {
                                                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                                + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                        listener.onPostCardUrlError();
                                                    }
                                                } else {
                                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                            + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                    listener.onPostCardUrlError();
                                                }
                                            } else {
                                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                        + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                listener.onPostCardUrlError();
                                            }
                                        } else {
                                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                    + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                            listener.onPostCardUrlError();
                                        }
                                    } catch (Exception e) {
                                        // Catches JSON parsing failures and the null-body case
                                        // alike: they are logged and reported as a URL error.
                                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");

                                        listener.onPostCardUrlError();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<JsonElement> call,
                                                      @NonNull Throwable t) {
                                    // Network or conversion failures: the exception message and
                                    // the request are logged, then the error callback is made.
                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob " + " : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                    listener.onPostCardUrlError();
                                }
                            });
                } else {
                    listener.onPostCardUrlError();
                }
            } else {
                listener.onPostCardUrlError();
            }
        } else {
            listener.onPostCardUrlError();
        }
    }

    /**
     * Posts an existing job card id and url with an empty report and the flag false. Unlike the
     * other entry points, it sets neither mListener nor myJobCards and uses only the listener
     * argument. On success it passes null to onPostCardUrlSuccess, so listeners must handle a null
     * card.
     */
    public void postJobCard(final Context context, final Listener listener, String jobcardid, String url) {
        this.mContext = context;
        String authToken = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(context);
        if (authToken != null && userId != null) {
            // jobcardid goes in the position where postJobCardUrl passes the card's file name.
            RestClient.getClient(context, authToken, userId).postJobCard(new PostJobCardUrl(jobcardid, url, "", false))
                    .enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(@NonNull Call<JsonElement> call,
                                               @NonNull Response<JsonElement> response) {
                            try {
                                // The checks are the same as in postJobCardUrl: HTTP success, then
                                // a JSON object, then a non-null ResultCode.
                                if (response.isSuccessful()) {
                                    String res = response.body().toString();
                                    com.quanetro.applogger.AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob" + "  response : " + res, co.quanetro.apputils.Methods.getbasUrl());
                                    if (res != null) {
                                        Object json = new JSONTokener(res).nextValue();
                                        if (json instanceof JSONObject) {
                                            JSONObject jsonObject = new JSONObject(res);
                                            if (!jsonObject.isNull("ResultCode")) {
                                                if ("200".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                                                    // There is no card object on this path, hence null.
                                                    listener.onPostCardUrlSuccess(null);
                                                } else if ("300".equalsIgnoreCase(jsonObject.getString("ResultCode"))) {
                                                    // Code 300 logs the failure and shows the login
                                                    // dialog without calling the listener.
                                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                            + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                    Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Auth.goToLogin(mContext);
                                                        }
                                                    });
                                                } else {
                                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                            + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                    listener.onPostCardUrlError();
                                                }
                                            } else {
                                                AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                        + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                                listener.onPostCardUrlError();
                                            }
                                        } else {
                                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                    + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                            listener.onPostCardUrlError();
                                        }
                                    } else {
                                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                                + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                        listener.onPostCardUrlError();
                                    }
                                } else {
                                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob  response code : "
                                            + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                                    listener.onPostCardUrlError();
                                }
                            } catch (Exception e) {
                                // A null body or a JSON parsing exception lands here and is
                                // reported as an error.
                                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");

                                listener.onPostCardUrlError();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<JsonElement> call,
                                              @NonNull Throwable t) {
                            // A transport-level failure is logged with the exception message and
                            // the request.
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: UpdateRoleJob " + " : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());

                            listener.onPostCardUrlError();
                        }
                    });
        } else {
            listener.onPostCardUrlError();
        }
    }


    /**
     * Finds a service by comparing each running service's class name with the given class. On
     * newer Android versions getRunningServices returns only the caller's own services, which is
     * enough here because only this app's services are checked.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;

    }

    /**
     * In this class, onPostCardError comes from postJobCard and the FTP task, and
     * onPostCardSuccess comes only from the FTP task's onPostExecute. The two Url callbacks come
     * from the REST posts.
     */
    public interface Listener {
        void onPostCardError(MyJobCards jobCard);

        void onPostCardSuccess(MyJobCards jobCard);

        void onPostCardUrlSuccess(MyJobCards jobCard);

        void onPostCardUrlError();
    }


    /**
     * Stores the context and the flag before starting the task, because bootAsync reads both
     * fields when it finishes.
     */
    public void afterBoot(Context context, boolean isFromReceiver) {
        this.mContext = context;
        this.isFromReceiver = isFromReceiver;
        Log.i("ForegroundWorker Upload", "After boot method");
        try {
            // Runs on the thread pool executor rather than AsyncTask's default serial executor, so
            // it does not wait behind other queued tasks. Any exception thrown while starting the
            // task is ignored.
            new bootAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {

        }
    }


    /**
     * doInBackground resets the stored flags of every unsaved card and returns true only when at
     * least one such card existed. onPostExecute uses that result to decide what to start.
     */
    private class bootAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                // Reset the sync state of all job cards that are not saved yet
                String whereClause = "is_Saved = " + 0;
                // Selects cards whose is_Saved column is 0, ordered by date_Updated.
                List<MyJobCards> list = Select.from(MyJobCards.class)
                        .where(whereClause)
                        .orderBy("date_Updated")
                        .list();
                if (list != null && list.size() > 0) {
                    // The JobCardDb preference is set to true only when unsaved cards were found.
                    Preferences.setJobCardDb(mContext, true);
                    // Each card is saved on its own. For example, a card left with isSyncing true
                    // by an interrupted run is stored with isActive, isError, isSyncing, isSynced,
                    // isImagesUploaded and isVideoUploaded all false.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).isActive = false;
                        list.get(i).isError = false;
                        list.get(i).isSyncing = false;
                        list.get(i).isSynced = false;
                        list.get(i).isImagesUploaded = false;
                        list.get(i).isVideoUploaded = false;
                        list.get(i).save();
                    }
                    return true;
                } else {
                    return false;
                }

            } catch (Exception exception) {
                // After a query or save failure the task returns false, so onPostExecute treats it
                // as if no unsaved cards were found.
                AppLogger.addLog("CaughtException", Preferences
                        .getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext),
                        AppLogger.getExceptionDetails(exception), "");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean data) {
            if (isFromReceiver) {
                // On API 23 and below this branch starts BackgroundService directly if it is not
                // already running, whatever the query result was.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    if (!isMyServiceRunning(mContext, BackgroundService.class)) {
                        Intent serviceIntent = new Intent(mContext, BackgroundService.class);
                        mContext.startService(serviceIntent);
                    }
                } else {
                    // On newer versions the foreground worker is scheduled only when unsaved cards
                    // were found.
                    if (data) {
                        if (!Preferences.getIsComingFromJCB(mContext)) {
                            Intent notificationIntent = new Intent("my.SplashScreen");
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // Schedules ForegroundWorker once under a unique name with KEEP, so an
                            // already pending worker is left in place.
                            if (!Constants.isWorkScheduled(mContext, "ForeGroundWorker")) {
                                WorkManager mWorkMgr = WorkManager.getInstance(mContext);
                                OneTimeWorkRequest mCurrentWork =
                                        new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                                                .addTag("ForeGroundWorker")
                                                .setConstraints(JobCardViewModel.constraintsAll())
                                                .build();
                                mWorkMgr.enqueueUniqueWork("ForeGroundWorker",
                                        ExistingWorkPolicy.KEEP,
                                        mCurrentWork);
                            }
                        } else {
                            // Clears the JCB flag instead of scheduling. Example: with the flag
                            // true, the first run schedules nothing and resets the flag; the next
                            // run with unsaved cards schedules the worker.
                            Preferences.setIsComingFromJCB(mContext, false);
                        }
                    }

                }
            } else {
                // When not called from the receiver, this branch starts AppRunningService if it is
                // not running and schedules the worker whether or not unsaved cards were found.
                try {
                    if (!isMyServiceRunning(mContext, AppRunningService.class)) {
                        Intent serviceIntent = new Intent(mContext, AppRunningService.class);
                        mContext.startService(serviceIntent);
                    }

                    if (!Constants.isWorkScheduled(mContext, "ForeGroundWorker")) {
                        WorkManager mWorkMgr = WorkManager.getInstance(mContext);
                        OneTimeWorkRequest mCurrentWork = new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                                .addTag("ForeGroundWorker")
                                .setConstraints(JobCardViewModel.constraintsAll())
                                .build();
                        mWorkMgr.enqueueUniqueWork("ForeGroundWorker",
                                ExistingWorkPolicy.KEEP,
                                mCurrentWork);
                    }
                } catch (IllegalStateException ed) {

                }

            }
        }
    }

    /**
     * The field initializers copy the upload option and the card's ids when the task is created,
     * so later changes to mUploadOption or myJobCards do not affect a task that is already built.
     */
    private class FTPUploadAsyncFile extends AsyncTask<File, Void, String> {

        String SERVER = mUploadOption.server;
        String USERNAME = mUploadOption.username;
        String PASSWORD = mUploadOption.password;
        String DIR = mUploadOption.directory;
        String fileName = myJobCards.fileName;
        String module = myJobCards.moduleId;
        String station = myJobCards.stationId;

        /**
         * Builds the remote path from the directory, module, station and file name, skipping each
         * part that is null or "0"; a directory of null, empty or "null" is also skipped. Example:
         * directory "jobs", module "12", station "3", file "abc" gives "jobs/12/3/abc". Any
         * failure returns null, which onPostExecute treats as an upload error.
         */
        protected String doInBackground(File... files) {
            try {
                FTPClient ftpClient = new FTPClient();
                ftpClient.connect(SERVER);
                ftpClient.login(USERNAME, PASSWORD);
                String uploadUrl = null;
                if (DIR == null || DIR.isEmpty() || DIR.equalsIgnoreCase("null")) {
                    uploadUrl = null;
                } else {
                    uploadUrl = DIR;
                }

                // When there is no directory the module id starts the path without a leading
                // slash, for example "12" rather than "/12".
                if (module != null && !"0".equalsIgnoreCase(module)) {
                    if (uploadUrl == null || uploadUrl.isEmpty() || uploadUrl.equalsIgnoreCase("null")) {
                        uploadUrl = module;
                    } else {
                        uploadUrl += "/" + module;
                    }
                }

                if (station != null && !"0".equalsIgnoreCase(station)) {
                    uploadUrl += "/" + station;
                }

                if (fileName != null && !"0".equalsIgnoreCase(fileName)) {
                    uploadUrl += "/" + fileName;
                }

                // This is the reply code of the last command sent, the login. A non-positive reply
                // returns null before logout or disconnect.
                int replyCode = ftpClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    return null;
                } else {

                    // Methods.makeDirectories receives the built path. A false result logs out,
                    // disconnects and returns null.
                    boolean isCreated = Methods.makeDirectories(ftpClient, uploadUrl);
                    if (isCreated) {
                        // Binary mode keeps the JSON bytes unchanged by ASCII line-ending
                        // conversion. Passive mode makes the client open the data connection
                        // itself.
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        InputStream fos = new FileInputStream(files[0]);
                        ftpClient.enterLocalPassiveMode();
                        // The file is stored under the card's file name plus ".json", relative to
                        // the client's current remote directory.
                        Boolean isUploaded = ftpClient.storeFile(myJobCards.fileName + ".json", fos);
                        fos.close();
                        ftpClient.logout();
                        ftpClient.disconnect();
                        if (isUploaded) {
                            // The returned URL ends with the server, the built path and the .json
                            // name. Example: path "jobs/12/3/abc" ends "/jobs/12/3/abc/abc.json",
                            // so the file name appears twice.
                            return "ftp://" + "ftp-user" + ":" + "ftp-password" + "@" + SERVER + "/" + uploadUrl + "/" + myJobCards.fileName + ".json";
                        } else {
                            return null;
                        }
                    } else {
                        ftpClient.logout();
                        ftpClient.disconnect();
                        return null;
                    }

                }
            } catch (Exception e) {
                // Connection, login, stream or upload exceptions are logged and turned into a null
                // result.
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");

                e.printStackTrace();
                return null;
            }

        }


        /**
         * A non-null result stores the returned URL on the card and sets isSynced and isSyncing to
         * true and isError to false. It then posts a summary to the webhook and calls
         * onPostCardSuccess. A null result sets isSyncing false and isError true and calls
         * onPostCardError.
         */
        protected void onPostExecute(String result) {
            if (result != null) {
                myJobCards.url = result;
                myJobCards.isSynced = true;
                myJobCards.isSyncing = true;
                myJobCards.isError = false;
                // The webhook message lists the card's id, module, flags and update date together
                // with the new URL and the current user name.
                WebHookManager.sendMessageToWebhook
                        (" jobcardid " + myJobCards.fileName + " module id " + myJobCards.moduleId
                                        + " hasJobdone " + myJobCards.hasJobDone + "  Url " + myJobCards.url + " imageUploaded " +
                                        myJobCards.isImagesUploaded + " isError " + myJobCards.isError + " isActive" +
                                        myJobCards.isActive + " isSaved" + myJobCards.isSaved + " date "
                                        + myJobCards.dateUpdated, "jobcard json  upload  "
                                , Preferences.getUserName(mContext), myJobCards.url, myJobCards.fileName, "");
                mListener.onPostCardSuccess(myJobCards);
            } else {
                myJobCards.isSyncing = false;
                myJobCards.isError = true;
                mListener.onPostCardError(myJobCards);
            }
        }


    }
}
