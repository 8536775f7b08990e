/*
 * Loads job-card data from a REST service, OwnCloud, FTP or a string the caller already holds, and
 * turns its JSON into model objects. getRoleJobs posts a module and station id and delivers parsed
 * RoleJobs to a Listener. getJobCard, getJobCardFtp and getDebugJobCard each obtain one job-card
 * template and pass its text to parseJobcardDebug, which reads the top-level fields and a
 * customer, then sends each procedure to one of the static getX builders by its Type code. Each of
 * the four request methods first stores the listener, context and request id in fields that the
 * later callbacks read. The FTP and OwnCloud paths also share a Handler holding a delayed timeout,
 * which each finish path cancels before it reports.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Customer;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.restservices.PostJobCardType;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.restservices.errorhandling.ErrorUtils;
import com.quanetro.procedures.utilities.OwnCloudClientManager;
import com.google.gson.JsonElement;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance keeps the state of its latest request in fields, so results from one request are
 * matched to the listener and id stored by the most recent call.
 */
public class JobCardManager {

    /**
     * Every request reports through these callbacks with the requestId given to the call that
     * started it. Error callbacks pass a null message except on the getJobCardFtp path, which
     * passes a string resource, the fixed timeout text or the missing-upload-option text.
     */
    public interface Listener {

        void onJobCardListSuccess(RoleJobs roleJobs, int requestId);

        void onJobCardSuccess(JobCard jobCard, int requestId);

        void onJobCardError(String errMsg, int requestId);
    }

    /**
     * Each request method overwrites this. Callbacks read it when they fire, not when the request
     * starts, so a second request on the same instance before the first answers sends the first
     * answer to the second listener.
     */
    private Listener listener;
    /**
     * Used by the callbacks for logging and preferences, by the FTP task for the files directory,
     * and by parseRoleJobs to show its login dialog.
     */
    private Context mContext;
    /**
     * Passed back unchanged in every callback. Like listener, it holds the id of the latest call,
     * not the call that started a given network request.
     */
    private int mId;
    /**
     * Created by getJobCardFtp on the calling thread. removeCallbacksAndMessages(null) clears the
     * pending timeout and anything else posted to it.
     */
    private Handler handler;
    /**
     * Set by getJobCardFtp from the stored OwnCloud or FTP option. The FTP task copies its server,
     * username and password when the task is constructed, and ownCloudJobcardDownload hands it to
     * the client manager.
     */
    private UploadOption mUploadOption ;
    /**
     * Replaced on each OwnCloud download and set to whatever the client manager returns, null
     * included.
     */
    private OwnCloudClient mClient = null;

    /**
     * Needs both a stored token and a stored user id. If either is null the listener gets an error
     * at once, before this method returns. Otherwise the request is enqueued and the outcome
     * arrives later through onResponse or onFailure.
     */
    public void getRoleJobs(Context context, Listener listener, Integer moduleId, Integer stationId, int requestId){
        this.listener = listener;
        this.mContext = context;
        this.mId = requestId;
        String authToken = Preferences.getToken_2(context);
        String userId = Preferences.getUserId(mContext);
        if(authToken != null && userId != null) {
            PostJobCardType postJobCardType = new PostJobCardType(moduleId, stationId);

            Call<JsonElement> call = RestClient.getClient(context, authToken, userId).getRoleJobs(postJobCardType);


            // enqueue returns immediately, so this method has finished before any listener
            // callback runs.
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try {
                        // Any status outside the 2xx range goes to the else branch, which logs the
                        // code and the request and then reports an error.
                        if (response.isSuccessful()) {
                            // A successful response with no body makes body() null, and the
                            // resulting exception is handled by the catch below, which reports an
                            // error.
                            String serverResponse = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleJobs  response : " + serverResponse, Methods.getbasUrl());
                            if (serverResponse != null) {
                                // parseRoleJobs returns null when the text is not a JSON object,
                                // when ResultCode is missing or is neither "200" nor "300", when
                                // Data is not an object, or when parsing fails before the RoleJobs
                                // is created. For "300" it also shows the login dialog first.
                                RoleJobs roleJobs = parseRoleJobs(serverResponse);
                                if (roleJobs != null) {
                                    JobCardManager.this.listener.onJobCardListSuccess(roleJobs, mId);
                                } else {
                                    JobCardManager.this.listener.onJobCardError(null, mId);
                                }
                            } else {
                                JobCardManager.this.listener.onJobCardError(null, mId);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleJobs  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            JobCardManager.this.listener.onJobCardError(null, mId);
                            // The listener has already been told of the failure before the error
                            // body is handed to ErrorUtils.
                            ErrorUtils.parseError(response);
                        }
                    } catch (Exception e) {
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        if (e.getMessage() != null) {
                            JobCardManager.this.listener.onJobCardError(null, mId);
                        } else {
                            JobCardManager.this.listener.onJobCardError(null, mId);
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleJobs  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    JobCardManager.this.listener.onJobCardError(null, mId);
                }
            });
        }else{
            // Reached synchronously, so the caller's listener runs inside this call.
            listener.onJobCardError(null, mId);
        }
    }

    /**
     * Fetches a template by URL and parses it. A url containing "cloud" anywhere is treated as an
     * OwnCloud address: only its path is kept and requested through the OwnCloud client. Any other
     * url is passed whole to the default client.
     */
    public void getJobCard(Context context, Listener listener, String url, int requestId){
        this.listener = listener;
        this.mContext = context;
        this.mId = requestId;

        try {
            Call<ResponseBody> call;
            if(url.contains("cloud")){
                URL obj = new URL(url);
                // Drops the leading slash of the path, so "/files/jobs/card.json" becomes
                // "files/jobs/card.json". An empty path makes substring(1, 0) throw, and the outer
                // catch turns that into an error callback.
                String newPath = obj.getPath().substring(1, obj.getPath().length());
                call = RestClient.getOwnCloudClient().getJobCard(newPath);
            }
            else {
                call = RestClient.getClient().getJobCard(url);
            }

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            // Reads the body as UTF-8 one line at a time and appends '\n' after
                            // every line, the last included. A body "{}" therefore becomes "{}\n",
                            // which the JSON tokenizer accepts. An empty body gives "", which
                            // takes the error branch below.
                            InputStream is = response.body().byteStream();
                            BufferedReader reader = null;
                            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                            StringBuilder sb = new StringBuilder();

                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append('\n');
                            }
                            String serverResponse = sb.toString();

                            // The whole template text is written to the log on every successful
                            // download.
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: " + url + "  response : " + serverResponse, Methods.getbasUrl());
                            if (!serverResponse.isEmpty()) {
                                // This returns null only when the text is not a JSON object or
                                // cannot be tokenized. A later parse error still yields a partly
                                // filled JobCard, which is reported as success.
                                JobCard jobCard = parseJobcardDebug(serverResponse);
                                if (jobCard != null) {
                                    JobCardManager.this.listener.onJobCardSuccess(jobCard, mId);
                                } else {
                                    JobCardManager.this.listener.onJobCardError(null, mId);
                                }
                            } else {
                                JobCardManager.this.listener.onJobCardError(null, mId);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: " + url + "  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            JobCardManager.this.listener.onJobCardError(null, mId);
                            ErrorUtils.parseError(response);
                        }
                    } catch (Exception e) {
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        if (e.getMessage() != null) {
                            JobCardManager.this.listener.onJobCardError(null, mId);
                        } else {
                            JobCardManager.this.listener.onJobCardError(null, mId);
                        }
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: " + url + "  : " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                    JobCardManager.this.listener.onJobCardError(null, mId);
                }
            });

        } catch (Exception e) {
            listener.onJobCardError(null, mId);
        }
    }

    /**
     * Fetches a template into the app file "MyTemplate" over OwnCloud or FTP, then parses it. url
     * chooses the transport and is also the OwnCloud remote path, while path is the file fetched
     * from the FTP server. Must be called on a thread with a Looper, because new Handler() binds
     * to the current thread's looper.
     */
    public void getJobCardFtp(Context context, Listener listener, String path, String url, int requestId){
        this.listener = listener;
        this.mContext = context;
        this.mId = requestId;

        // When the stored upload flag is off, the error is reported synchronously and no timeout
        // is scheduled.
        if(!Preferences.getHasUpload(context)) {
            listener.onJobCardError(context.getString(R.string.no_details_provided), mId);
        }
        else{
            // 60000 ms is a 60 second limit. If it is not cancelled first, the listener gets an
            // error with the text "FTP time Out". onPostExecute cancels it, and so do every
            // finished download in the OwnCloud listener and every error reported below.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    JobCardManager.this.listener.onJobCardError("FTP time Out", mId);
                }
            }, 60000);

            if(url.contains("cloud")){
                // The fully qualified name is needed because the simple name Methods already
                // refers to the imported co.quanetro.apputils class.
                mUploadOption = com.quanetro.procedures.utilities.Methods.getUploadOption("OwnCloud");
                if(mUploadOption != null) {
                    ownCloudJobcardDownload(url);
                }
                else {
                    // The timeout is cleared first so that this error is not followed by a second
                    // error call 60 seconds later.
                    handler.removeCallbacksAndMessages(null);
                    this.listener.onJobCardError("No upload option details provided", mId);
                }
            }
            else if(url.contains("ftp://")){
                mUploadOption = com.quanetro.procedures.utilities.Methods.getUploadOption("FTP");
                if(mUploadOption != null) {
                    // mUploadOption must be assigned before this line, because the task's field
                    // initializers copy the server and credentials while it is being constructed.
                    FTPDownloadAsyncFile task = new FTPDownloadAsyncFile();
                    // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks
                    // instead of queueing behind them on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path});
                }
                else {
                    handler.removeCallbacksAndMessages(null);
                    this.listener.onJobCardError("No upload option details provided", mId);
                }
            }
            else{
                // A url with neither marker gets the same string-resource error as the missing
                // upload flag, after the timeout has been cleared.
                handler.removeCallbacksAndMessages(null);
                listener.onJobCardError(context.getString(R.string.no_details_provided), mId);
            }
        }
    }

    /**
     * Fetches the remote file named in params[0] and returns the parsed JobCard, or null on any
     * failure. As an inner class it reads the outer mContext, handler, listener and mId when it
     * reports.
     */
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, JobCard> {
        /**
         * These three are fixed when the task is created, so later changes to mUploadOption do not
         * affect a task that is already running.
         */
        String SERVER = mUploadOption.server;
        String USERNAME = mUploadOption.username;
        String PASSWORD = mUploadOption.password;
        /**
         * Stays null unless parsing succeeds, and is returned as is when any exception is caught.
         */
        JobCard jobCard = null;
        String resp = null;

        @Override
        protected JobCard doInBackground(String... params) {
            try {
                FTPClient ftp = new FTPClient();
                ftp.connect(SERVER);
                ftp.login(USERNAME, PASSWORD);

                // getReplyCode gives the reply to the last command sent, which is the login. A
                // rejected login therefore skips the transfer and the task returns null.
                if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    // Binary mode transfers the bytes unchanged, and local passive mode makes the
                    // client open the data connection.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.enterLocalPassiveMode();
                    OutputStream output = null;
                    boolean success;
                    String pathOnServer = params[0];

                    try {
                        // The same "MyTemplate" file is used by the OwnCloud path.
                        // FileOutputStream truncates it, so each download replaces the previous
                        // template.
                        File file = new File(mContext.getFilesDir(), "MyTemplate");
                        output = new BufferedOutputStream(new FileOutputStream(file));
                        success = ftp.retrieveFile(pathOnServer, output);
                    } finally {
                        if (output != null)
                            output.close();
                    }
                    ftp.logout();
                    ftp.disconnect();

                    // When retrieveFile returns false, resp stays null and the method returns
                    // null, which onPostExecute reports as an error.
                    if (success) {
                        resp = com.quanetro.procedures.utilities.Methods.readFromFile(mContext, "MyTemplate");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return jobCard;
            }

            // Parsing runs here on the worker thread, so only the ready JobCard reaches the main
            // thread. An empty file also yields null.
            if (resp != null && !resp.isEmpty())
                jobCard = parseJobcardDebug(resp);

            return jobCard;
        }

        /**
         * This runs on the main thread. The pending timeout is cancelled before success or error
         * is reported.
         */
        @Override
        protected void onPostExecute(JobCard jobCard) {
            // A null result covers a connect or login failure, a failed transfer, an empty file
            // and text that is not a JSON object.
            if(jobCard != null) {
                handler.removeCallbacksAndMessages(null);
                listener.onJobCardSuccess(jobCard, mId);
            }
            else{
                handler.removeCallbacksAndMessages(null);
                listener.onJobCardError(null, mId);
            }
        }
    }

    /**
     * Downloads the remote path with the OwnCloud library and then parses the local "MyTemplate"
     * file. It relies on getJobCardFtp having already set mUploadOption and handler and scheduled
     * the timeout.
     */
    private void ownCloudJobcardDownload(String path) {
        //Create the client
        mClient = OwnCloudClientManager.getOwnCloudClient(mContext, mUploadOption);

        if(mClient != null) {
            File file = new File(mContext.getFilesDir(), "MyTemplate");

            // Finished operations of any other type are ignored and leave the timeout pending.
            // Only a download result clears it and reports.
            OnRemoteOperationListener onRemoteOperationListener = new OnRemoteOperationListener() {
                @Override
                public void onRemoteOperationFinish(RemoteOperation remoteOperation, RemoteOperationResult remoteOperationResult) {
                    if(remoteOperation instanceof DownloadRemoteFileOperation){
                        // The timeout is cleared before any outcome is reported, so a download
                        // that finishes inside the 60 seconds produces a single callback.
                        handler.removeCallbacksAndMessages(null);
                        if(remoteOperationResult.isSuccess()){
                            // Reads the same file name the FTP task writes. An empty or missing
                            // result is reported as an error, the same as a failed download.
                            String resp = com.quanetro.procedures.utilities.Methods.readFromFile(mContext, "MyTemplate");

                            if(resp != null && !resp.isEmpty()) {
                                JobCard jobCard = parseJobcardDebug(resp);
                                if (jobCard != null) {
                                    listener.onJobCardSuccess(jobCard, mId);
                                } else {
                                    listener.onJobCardError(null, mId);
                                }
                            }
                            else listener.onJobCardError(null, mId);
                        }
                        else listener.onJobCardError(null, mId);
                    }
                }
            };

            DownloadRemoteFileOperation downloadOperation = new DownloadRemoteFileOperation(
                    path, file.getAbsolutePath());

            // The Handler is created on the thread that called getJobCardFtp, so the operation can
            // post its finish callback back to that thread's looper.
            downloadOperation.execute(mClient, onRemoteOperationListener, new Handler());
        }else{
            // Without a client nothing is downloaded, so the timeout is cleared and the error is
            // reported at once.
            handler.removeCallbacksAndMessages(null);
            listener.onJobCardError(null, mId);
        }
    }

    /**
     * Parses template text the caller already holds, with no network call. The listener is called
     * before this method returns. Null or empty text gives an error.
     */
    public void getDebugJobCard(Context context, Listener listener, String template, int requestId){
        this.listener = listener;
        this.mContext = context;
        this.mId = requestId;

        if(template != null && !template.isEmpty()){

            JobCard jobCard = parseJobcardDebug(template);

            if (jobCard != null) {
                this.listener.onJobCardSuccess(jobCard, mId);
            } else {
                this.listener.onJobCardError(null, mId);
            }
        }

        else{
            this.listener.onJobCardError(null, mId);
        }
    }

    /**
     * Builds RoleJobs from a response shaped {"ResultCode":..., "Data":{"AssignedJobs":[...],
     * "AvailableJobs":[...]}}. It returns null for any shape it does not handle, and all
     * exceptions are swallowed after printing their stack trace.
     */
    private RoleJobs parseRoleJobs(String serverResponse) {
        RoleJobs roleJobs = null;
        try {
            // nextValue only checks the top-level type. An array, a string or a number skips all
            // parsing and gives null, and malformed text throws into the catch. The object is then
            // parsed a second time from the same text.
            Object json = new JSONTokener(serverResponse).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(serverResponse);

                // A missing or JSON-null ResultCode gives null with no dialog.
                if (!obj.isNull("ResultCode")) {
                    String result = obj.getString("ResultCode");
                    if ("200".equalsIgnoreCase(result)) {

                        // With ResultCode "200" but no Data object, the result is still null, so
                        // the caller reports an error.
                        if (!obj.isNull("Data") && obj.get("Data") instanceof JSONObject) {

                            JSONObject rolesJobInfo = obj.getJSONObject("Data");

                            // From here on a RoleJobs is returned even if nothing else is read. An
                            // exception after this point returns the object with only the lists
                            // set before the failure.
                            roleJobs = new RoleJobs();

                            // A missing, null or empty AssignedJobs array leaves the reference
                            // list unset instead of setting an empty list.
                            if (!rolesJobInfo.isNull("AssignedJobs") && rolesJobInfo.get("AssignedJobs") instanceof JSONArray) {
                                JSONArray assignedJobs = rolesJobInfo.getJSONArray("AssignedJobs");
                                if (assignedJobs != null && assignedJobs.length() > 0) {
                                    JSONObject assignedJob;
                                    List<JobCardReference> assignedJobCardList = new ArrayList<>();
                                    // The loop runs from the last element to the first, so the
                                    // list comes out reversed: a server order A, B, C becomes C,
                                    // B, A.
                                    for (int i = assignedJobs.length() - 1; i >= 0; i--) {
                                        // An element that is not an object makes getJSONObject
                                        // throw, which ends the whole parse and leaves this list
                                        // unset.
                                        assignedJob = assignedJobs.getJSONObject(i);
                                        if (assignedJob != null) {
                                            JobCardReference jobCardReference = new JobCardReference();
                                            if (!assignedJob.isNull("Id")) {
                                                // Each key is optional. getInt also accepts a
                                                // numeric string but throws on other text, which
                                                // ends the whole parse.
                                                jobCardReference.setId(assignedJob.getInt("Id"));
                                            }
                                            if (!assignedJob.isNull("ReferenceId")) {
                                                jobCardReference.setReferenceId(assignedJob.getInt("ReferenceId"));
                                            }
                                            if (!assignedJob.isNull("Name")) {
                                                jobCardReference.setName(assignedJob.getString("Name"));
                                            }
                                            if (!assignedJob.isNull("Image")) {
                                                jobCardReference.setImage(assignedJob.getString("Image"));
                                            }
                                            if (!assignedJob.isNull("Description")) {
                                                jobCardReference.setDescription(assignedJob.getString("Description"));
                                            }
                                            if (!assignedJob.isNull("Url")) {
                                                jobCardReference.setUrl(assignedJob.getString("Url"));
                                            }
                                            if (!assignedJob.isNull("TemplateUrl")) {
                                                jobCardReference.setTemplateUrl(assignedJob.getString("TemplateUrl"));
                                            }
                                            if (!assignedJob.isNull("RoleId")) {
                                                jobCardReference.setRoleId(assignedJob.getInt("RoleId"));
                                            }
                                            if (!assignedJob.isNull("DateAssigned")) {
                                                // DateAssigned is read as a long and stored through
                                                // setDateTime.
                                                jobCardReference.setDateTime(assignedJob.getLong("DateAssigned"));
                                            }
                                            if (!assignedJob.isNull("ModuleId")) {
                                                jobCardReference.setModuleId(assignedJob.getInt("ModuleId"));
                                            }
                                            if (!assignedJob.isNull("StationId")) {
                                                jobCardReference.setStationId(assignedJob.getInt("StationId"));
                                            }
                                            assignedJobCardList.add(jobCardReference);
                                        }
                                    }

                                    // The list is attached only after every element has been read,
                                    // so a failure partway through loses the whole list.
                                    roleJobs.setJobCardReferenceList(assignedJobCardList);
                                }

                            }

                            // AvailableJobs follows the same rules as AssignedJobs: it is
                            // optional, it is skipped when empty, and it is read in reverse.
                            if (!rolesJobInfo.isNull("AvailableJobs") && rolesJobInfo.get("AvailableJobs") instanceof JSONArray) {
                                JSONArray availablejobs = rolesJobInfo.getJSONArray("AvailableJobs");
                                if (availablejobs != null && availablejobs.length() > 0) {
                                    JSONObject availablejob;
                                    List<JobCardTemplate> availableJobCardList = new ArrayList<>();
                                    // Reversed order again: template elements X, Y become Y, X.
                                    for (int i = availablejobs.length() - 1; i >= 0; i--) {
                                        availablejob = availablejobs.getJSONObject(i);
                                        if (availablejob != null) {
                                            JobCardTemplate jobCardTemplate = new JobCardTemplate();
                                            {
                                                if (!availablejob.isNull("Id")) {
                                                    jobCardTemplate.setId(availablejob.getInt("Id"));
                                                }
                                                if (!availablejob.isNull("Name")) {
                                                    jobCardTemplate.setName(availablejob.getString("Name"));
                                                }
                                                if (!availablejob.isNull("Image")) {
                                                    jobCardTemplate.setImage(availablejob.getString("Image"));
                                                }
                                                if (!availablejob.isNull("Description")) {
                                                    jobCardTemplate.setDescription(availablejob.getString("Description"));
                                                }
                                                if (!availablejob.isNull("ModuleId")) {
                                                    jobCardTemplate.setModuleId(availablejob.getInt("ModuleId"));
                                                }
                                                if (!availablejob.isNull("StationId")) {
                                                    jobCardTemplate.setStationId(availablejob.getInt("StationId"));
                                                }
                                                availableJobCardList.add(jobCardTemplate);
                                            }
                                        }

                                    }
                                    // As with the assigned list, this is attached only after the
                                    // loop completes.
                                    roleJobs.setJobCardTemplateList(availableJobCardList);
                                }
                            }
                        }

                    } else if ("300".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        // The dialog uses mContext from the latest request, since this method
                        // reads the field rather than a parameter.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleJobs;
    }

    /**
     * Returns the ReportURL text from a JSON object. It returns null when the key is missing or
     * JSON null, when the text is not an object, or when parsing fails. It does not throw.
     */
    public static String parseReportFromJobCard(String serverResponse) {
        String reportUrl = null;
        try {
            // Same top-level type check as the other parsers. An array or a bare string gives
            // null.
            Object json = new JSONTokener(serverResponse).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(serverResponse);
                if (!obj.isNull("ReportURL")) {
                    reportUrl = obj.getString("ReportURL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportUrl;
    }

    /**
     * Unlike the other parsers, this throws JSONException to the caller when the text is not a
     * JSON object. Every key is optional and becomes null when it is absent or JSON null.
     */
    public static UploadOption parseUploadOption(String serverResponse) throws JSONException {
        JSONObject obj = new JSONObject(serverResponse);
        String uploadType = null;
        if (!obj.isNull("uploadType")) uploadType = obj.getString("uploadType");
        String accessToken = null;
        if (!obj.isNull("accessToken")) accessToken = obj.getString("accessToken");
        String server = null;
        if (!obj.isNull("server")) server = obj.getString("server");
        String username = null;
        if (!obj.isNull("username")) username = obj.getString("username");
        String password = null;
        if (!obj.isNull("password")) password = obj.getString("password");
        String root = null;
        if (!obj.isNull("root")) root = obj.getString("root");
        String directory = null;
        if (!obj.isNull("directory")) directory = obj.getString("directory");
        String id = null;
        if (!obj.isNull("id")) id = obj.getString("id");
        String region = null;
        // Keys are case-sensitive. The region comes from "Region" with a capital R, while every
        // other key here starts in lower case.
        if (!obj.isNull("Region")) region = obj.getString("Region");
        String bucketName = null;
        if (!obj.isNull("bucketName")) bucketName = obj.getString("bucketName");

        // All ten arguments are Strings, so their order must match the UploadOption constructor's
        // parameter order by hand. A swap would still compile.
        return new UploadOption(uploadType, accessToken, server, username, password, root, directory, id, region, bucketName);
    }

    /**
     * Builds a JobCard from template JSON text. It returns null only when the text is not a JSON
     * object or fails before the object is created. A later exception returns a partly filled
     * card.
     */
    public static JobCard parseJobcardDebug(String serverResponse) {
        JobCard jobCard = null;
        try {
            Object json = new JSONTokener(serverResponse).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(serverResponse);

                // From here on the card is returned non-null, even if a later field throws.
                jobCard = new JobCard();
                if (!obj.isNull("Id")) {
                    jobCard.setId(obj.getInt("Id"));
                }
                if (!obj.isNull("ReferenceId")) {
                    jobCard.setReferenceId(obj.getInt("ReferenceId"));
                }
                if (!obj.isNull("RoleId")) {
                    // The RoleId value is stored through setUserId. Every procedure builder below
                    // maps RoleId the same way.
                    jobCard.setUserId(obj.getInt("RoleId"));
                }
                if (!obj.isNull("DateTime")) {
                    // DateTime is read as a long, and getLong also accepts a numeric string.
                    jobCard.setDateTime(obj.getLong("DateTime"));
                }
                if (!obj.isNull("Type")) {
                    jobCard.setType(obj.getString("Type"));
                }
                if (!obj.isNull("Title")) {
                    jobCard.setTitle(obj.getString("Title"));
                }
                if (!obj.isNull("Description")) {
                    jobCard.setDescription(obj.getString("Description"));
                }
                if (!obj.isNull("ModuleId")) {
                    jobCard.setModuleId(obj.getInt("ModuleId"));
                }
                if (!obj.isNull("StationId")) {
                    jobCard.setStationId(obj.getInt("StationId"));
                }
                if (!obj.isNull("ImageUrl")) {
                    jobCard.setImageUrl(obj.getString("ImageUrl"));
                }
                if (!obj.isNull("Lat")) {
                    // Lat and Long use getDouble, which accepts a number or a numeric string and
                    // throws on other text, which ends the parse.
                    jobCard.setLat(obj.getDouble("Lat"));
                }
                if (!obj.isNull("Long")) {
                    jobCard.setLong(obj.getDouble("Long"));
                }
                if (!obj.isNull("ReportURL")) {
                    jobCard.setReportURL(obj.getString("ReportURL"));
                }


                // A Customer is attached only when the key holds an object. Any other value leaves
                // the card without a customer.
                if (!obj.isNull("Customer") && obj.get("Customer") instanceof JSONObject) {
                    JSONObject customer_ = obj.getJSONObject("Customer");

                    Customer customer = new Customer();

                    if (!customer_.isNull("FirstName")) {
                        customer.setFirstName(customer_.getString("FirstName"));
                    }
                    if (!customer_.isNull("LastName")) {
                        customer.setLastName(customer_.getString("LastName"));
                    }
                    if (!customer_.isNull("Email")) {
                        customer.setEmail(customer_.getString("Email"));
                    }
                    if (!customer_.isNull("Phone")) {
                        customer.setPhone(customer_.getString("Phone"));
                    }
                    if (!customer_.isNull("Phone")) {
                        customer.setPhone(customer_.getString("Phone"));
                    }
                    if (!customer_.isNull("RefId")) {
                        // RefId is read as an int, unlike the string fields around it.
                        customer.setRefId(customer_.getInt("RefId"));
                    }
                    if (!customer_.isNull("Notes")) {
                        customer.setNotes(customer_.getString("Notes"));
                    }
                    if (!customer_.isNull("Address")) {
                        customer.setAddress(customer_.getString("Address"));
                    }
                    jobCard.setCustomer(customer);
                }


                {
                    // Procedures start as null and stay null if the key is absent, is not an array
                    // or is empty, or if any element fails, because the list is attached only
                    // after the loop.
                    jobCard.setProcedures(null);
                    if (!obj.isNull("Procedures") && obj.get("Procedures") instanceof JSONArray) {
                        JSONArray procedures_ = obj.getJSONArray("Procedures");
                        if (procedures_.length() > 0) {
                            List<BaseClass> procedures = new ArrayList<>();
                            // Unlike parseRoleJobs, this loop runs forward, so procedures keep
                            // their server order.
                            for (int i = 0; i < procedures_.length(); i++) {
                                // An element that is not an object throws, which ends the whole
                                // parse with procedures still null.
                                JSONObject procedure = procedures_.getJSONObject(i);

                                // An element without a Type, or with a JSON-null Type, is skipped
                                // and not added.
                                if (!procedure.isNull("Type")) {
                                    // The match is exact and case-sensitive. A code not listed
                                    // here, such as "img", is dropped silently, so Types "IMG",
                                    // "XYZ", "TXT" yield two procedures. No builder returns null,
                                    // so the list never holds nulls.
                                    switch (procedure.getString("Type")) {
                                        case "IMG":
                                            procedures.add(getImage(procedure));
                                            break;

                                        case "IMGS":
                                            procedures.add(getMultipleImages(procedure));
                                            break;


                                        case "BC":
                                            procedures.add(getBarcode(procedure));
                                            break;


                                        case "VDO":
                                            procedures.add(getVideo(procedure));
                                            break;

                                        case "LOC":
                                            procedures.add(getLocation(procedure));
                                            break;

                                        case "TXT":
                                            procedures.add(getText(procedure));
                                            break;

                                        case "NUM":
                                            procedures.add(getNumber(procedure));
                                            break;

                                        case "DATE":
                                            procedures.add(getDate(procedure));
                                            break;

                                        case "SSR":
                                            procedures.add(getSingleSelect(procedure));
                                            break;

                                        case "MSC":
                                            procedures.add(getMultiSelect(procedure));
                                            break;

                                        case "MSG":
                                            procedures.add(getMessage(procedure));
                                            break;

                                        case "RGX":
                                            procedures.add(getRegex(procedure));
                                            break;
                                    }
                                }
                            }

                            jobCard.setProcedures(procedures);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobCard;
    }


    /**
     * Fills a MultipleImages from one "IMGS" procedure. Absent or JSON-null keys are left unset. A
     * bad value stops filling at that key, and the object is still returned.
     */
    public static MultipleImages getMultipleImages(JSONObject jsonObject) {
        MultipleImages multipleImages = new MultipleImages();

        try {
            if (!jsonObject.isNull("Id")) {
                multipleImages.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                multipleImages.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                multipleImages.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                multipleImages.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                multipleImages.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                multipleImages.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                multipleImages.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                multipleImages.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                multipleImages.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                multipleImages.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

           // The Images array is read only when it is an array. An empty array leaves the list
           // unset.
           if (!jsonObject.isNull("Images") && jsonObject.get("Images") instanceof JSONArray) {
               JSONArray images = jsonObject.getJSONArray("Images");
                if (images.length() > 0) {
                    List<ImageItems> imageItems = new ArrayList<>();

                    for (int j = 0; j < images.length(); j++) {
                        // An item that is not an object throws here, which also leaves the whole
                        // item list unset. Each item may carry a URL, inline data and a
                        // description, all optional.
                        JSONObject image = images.getJSONObject(j);
                        ImageItems imageItem = new ImageItems();

                        if (!image.isNull("ImageUrl")) {
                            imageItem.setImageUrl(image.getString("ImageUrl"));
                        }

                        if (!image.isNull("ImageData")) {
                            imageItem.setImageData(image.getString("ImageData"));
                        }
                        if (!image.isNull("Description")) {
                            imageItem.setDescription(image.getString("Description"));
                        }
                        imageItems.add(imageItem);
                    }

                    // Attached only after every item has been read.
                    multipleImages.setImageItemsList(imageItems);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return multipleImages;
    }

    /**
     * Fills an Image from one "IMG" procedure. The image may come as an ImageUrl, as ImageData
     * text, or both. A conversion error skips the keys after it, and the object is returned
     * anyway.
     */
    public static Image getImage(JSONObject jsonObject) {
        Image image = new Image();

        try {
            if (!jsonObject.isNull("Id")) {
                image.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                image.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                image.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                image.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                image.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                image.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                image.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                image.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                image.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("ImageUrl")) {
                image.setImageUrl(jsonObject.getString("ImageUrl"));
            }
            if (!jsonObject.isNull("ImageData")) {
                image.setImageData(jsonObject.getString("ImageData"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                image.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }


    /**
     * Fills a Location from one "LOC" procedure. Lat and Long hold the coordinates, and the two
     * address lines are optional text.
     */
    public static Location getLocation(JSONObject jsonObject) {
        Location location = new Location();

        try {
            if (!jsonObject.isNull("Id")) {
                location.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                location.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                location.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                location.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                location.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                location.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                location.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                location.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                location.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("AddressLine1")) {
                location.setAddressLine1(jsonObject.getString("AddressLine1"));
            }
            if (!jsonObject.isNull("AddressLine2")) {
                location.setAddressLine2(jsonObject.getString("AddressLine2"));
            }
            // This key starts in lower case, unlike the others, and lookups are case-sensitive.
            if (!jsonObject.isNull("isManuallyPicked")) {
                location.setManuallyPicked(jsonObject.getBoolean("isManuallyPicked"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                location.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }


    /**
     * Fills a BarCode from one "BC" procedure. The scanned value is in Barcode, with optional
     * image URL and image data next to it. Like every builder here, it returns the object even
     * after a conversion error.
     */
    public static BarCode getBarcode(JSONObject jsonObject) {
        BarCode barCode = new BarCode();

        try {
            if (!jsonObject.isNull("Id")) {
                barCode.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                barCode.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                barCode.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                barCode.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                barCode.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                barCode.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                barCode.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                barCode.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                barCode.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Barcode")) {
                barCode.setBarcode(jsonObject.getString("Barcode"));
            }
            if (!jsonObject.isNull("ImageUrl")) {
                barCode.setImageUrl(jsonObject.getString("ImageUrl"));
            }
            if (!jsonObject.isNull("ImageData")) {
                barCode.setImageData(jsonObject.getString("ImageData"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                barCode.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return barCode;
    }

    /**
     * Fills a VideoAbility from one "VDO" procedure. Duration is read as an int. A fractional
     * number is truncated by getInt, and non-numeric text throws, which leaves NeedLOC unset.
     */
    public static VideoAbility getVideo(JSONObject jsonObject) {
        VideoAbility videoAbility = new VideoAbility();

        try {
            if (!jsonObject.isNull("Id")) {
                videoAbility.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                videoAbility.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                videoAbility.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                videoAbility.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                videoAbility.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                videoAbility.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                videoAbility.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                videoAbility.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                videoAbility.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("VideoUrl")) {
                videoAbility.setVideoUrl(jsonObject.getString("VideoUrl"));
            }
            if (!jsonObject.isNull("VideoData")) {
                videoAbility.setVideoData(jsonObject.getString("VideoData"));
            }
            if (!jsonObject.isNull("Duration")) {
                videoAbility.setDuration(jsonObject.getInt("Duration"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                videoAbility.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoAbility;
    }


    /**
     * Fills a Text from one "TXT" procedure. The entered value is in the Text key, and the common
     * keys are handled as in the other builders.
     */
    public static Text getText(JSONObject jsonObject) {
        Text text = new Text();

        try {
            if (!jsonObject.isNull("Id")) {
                text.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                text.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                text.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                text.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                text.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                text.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                text.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                text.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                text.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Text")) {
                text.setText(jsonObject.getString("Text"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                text.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * The fully qualified name is needed because a bare Number would mean java.lang.Number. This
     * fills one "NUM" procedure.
     */
    public static com.quanetro.procedures.models.Number getNumber(JSONObject jsonObject) {
        com.quanetro.procedures.models.Number number = new com.quanetro.procedures.models.Number();

        try {
            if (!jsonObject.isNull("Id")) {
                number.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                number.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                number.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                number.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                number.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                number.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                number.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                number.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                number.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Number")) {
                // The value is read as a double, so a numeric string such as "12.5" is also
                // accepted, and is then wrapped in a BigDecimal.
                number.setNumber(new BigDecimal(jsonObject.getDouble("Number")));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                number.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Date here is the imported model class, not java.util.Date. SelectedDate is read as a long.
     */
    public static Date getDate(JSONObject jsonObject) {
        Date date = new Date();

        try {
            if (!jsonObject.isNull("Id")) {
                date.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                date.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                date.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                date.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                date.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                date.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                date.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                date.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                date.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("SelectedDate")) {
                date.setSelectedDate(jsonObject.getLong("SelectedDate"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                date.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Fills a SingleSelect from one "SSR" procedure: the chosen id and value, a short description
     * and the option list.
     */
    public static SingleSelect getSingleSelect(JSONObject jsonObject) {
        SingleSelect singleSelect = new SingleSelect();

        try {
            if (!jsonObject.isNull("Id")) {
                singleSelect.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                singleSelect.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                singleSelect.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                singleSelect.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                singleSelect.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                singleSelect.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                singleSelect.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                singleSelect.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                singleSelect.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("SelectedId")) {
                singleSelect.setSelectedId(jsonObject.getInt("SelectedId"));
            }
            if (!jsonObject.isNull("SelectedValue")) {
                singleSelect.setSelectedValue(jsonObject.getString("SelectedValue"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                singleSelect.setShortDescription(jsonObject.getString("ShortDescription"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                singleSelect.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

            // Options keep their server order. An empty array leaves the option list unset, and an
            // element that is not an object throws, which leaves it unset too.
            if (!jsonObject.isNull("OptionList") && jsonObject.get("OptionList") instanceof JSONArray) {
                JSONArray optionListArray = jsonObject.getJSONArray("OptionList");
                if (optionListArray.length() > 0) {
                    List<Options> optionList = new ArrayList<>();

                    for (int k = 0; k < optionListArray.length(); k++) {
                        JSONObject optionObj = optionListArray.getJSONObject(k);
                        Options option = new Options();

                        if (!optionObj.isNull("OptionId")) {
                            option.setOptionId(optionObj.getInt("OptionId"));
                        }

                        if (!optionObj.isNull("OptionText")) {
                            option.setOptionText(optionObj.getString("OptionText"));
                        }
                        optionList.add(option);
                    }

                    singleSelect.setOptionList(optionList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return singleSelect;
    }

    /**
     * Fills a MultiSelect from one "MSC" procedure. It holds parallel arrays of selected ids and
     * values plus the option list, each set only when non-empty.
     */
    public static MultiSelect getMultiSelect(JSONObject jsonObject) {
        MultiSelect multiSelect = new MultiSelect();

        try {
            if (!jsonObject.isNull("Id")) {
                multiSelect.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                multiSelect.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                multiSelect.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                multiSelect.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                multiSelect.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                multiSelect.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                multiSelect.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                multiSelect.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                multiSelect.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                multiSelect.setShortDescription(jsonObject.getString("ShortDescription"));
            }

             // SelectedIds are stored through setSelectedIndices.
             if (!jsonObject.isNull("SelectedIds") && jsonObject.get("SelectedIds") instanceof JSONArray) {
                JSONArray selectedIds = jsonObject.getJSONArray("SelectedIds");
                if (selectedIds.length() > 0) {
                    List<Integer> selectedIdsList = new ArrayList<>();

                    for (int i = 0; i < selectedIds.length(); i++) {
                        // getInt accepts numbers or numeric strings. Other text throws, which
                        // skips SelectedValues, NeedLOC and OptionList.
                        selectedIdsList.add(selectedIds.getInt(i));
                    }

                    multiSelect.setSelectedIndices(selectedIdsList);
                }
            }

           if (!jsonObject.isNull("SelectedValues") && jsonObject.get("SelectedValues") instanceof JSONArray) {
                JSONArray selectedValues = jsonObject.getJSONArray("SelectedValues");
                if (selectedValues.length() > 0) {
                    List<String> selectedValuesList = new ArrayList<>();

                    for (int i = 0; i < selectedValues.length(); i++) {
                        // getString also turns non-string elements into text, so a value 5 becomes
                        // "5".
                        selectedValuesList.add(selectedValues.getString(i));
                    }

                    multiSelect.setSelectedValues(selectedValuesList);
                }
            }

            if (!jsonObject.isNull("NeedLOC")) {
                multiSelect.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

             // Same option parsing as getSingleSelect. It runs last, so any earlier failure leaves
             // the options unset.
             if (!jsonObject.isNull("OptionList") && jsonObject.get("OptionList") instanceof JSONArray) {
                JSONArray optionListArray = jsonObject.getJSONArray("OptionList");
                if (optionListArray.length() > 0) {
                    List<Options> optionList = new ArrayList<>();

                    for (int k = 0; k < optionListArray.length(); k++) {
                        JSONObject optionObj = optionListArray.getJSONObject(k);
                        Options option = new Options();

                        if (!optionObj.isNull("OptionId")) {
                            option.setOptionId(optionObj.getInt("OptionId"));
                        }

                        if (!optionObj.isNull("OptionText")) {
                            option.setOptionText(optionObj.getString("OptionText"));
                        }

                        optionList.add(option);
                    }

                    multiSelect.setOptionList(optionList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return multiSelect;
    }


    /**
     * Fills a Message from one "MSG" procedure. DelayTime is read as a long, and IsHTML is a
     * boolean flag for the body text.
     */
    public static Message getMessage(JSONObject jsonObject) {
        Message message = new Message();

        try {
            if (!jsonObject.isNull("Id")) {
                message.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                message.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                message.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                message.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                message.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                message.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                message.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                message.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                message.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("DelayTime")) {
                message.setDelayTime(jsonObject.getLong("DelayTime"));
            }
            if (!jsonObject.isNull("MessageBody")) {
                message.setMessageBody(jsonObject.getString("MessageBody"));
            }
            if (!jsonObject.isNull("IsHTML")) {
                message.setIsHTML(jsonObject.getBoolean("IsHTML"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                message.setShortDescription(jsonObject.getString("ShortDescription"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                message.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Fills a Regex from one "RGX" procedure. The pattern, the hint text and the current value are
     * stored as plain strings, and the pattern is not compiled here.
     */
    public static Regex getRegex(JSONObject jsonObject) {
        Regex regex = new Regex();

        try {
            if (!jsonObject.isNull("Id")) {
                regex.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                regex.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                regex.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                regex.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                regex.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                regex.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                regex.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                regex.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                regex.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Regex")) {
                regex.setRegex(jsonObject.getString("Regex"));
            }
            if (!jsonObject.isNull("HintText")) {
                regex.setHintText(jsonObject.getString("HintText"));
            }
            if (!jsonObject.isNull("Value")) {
                regex.setValue(jsonObject.getString("Value"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                regex.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return regex;
    }
}
