/*
 * Picks one stored job card whose images are not yet uploaded, loads its contents, marks its row
 * as syncing, then hands the card to a background WorkManager job that uploads the images. Control
 * runs getJobCardWithImage → GetUploadAsync (database query off the main thread) → uploadImages →
 * JobCardManager, which calls back into onJobCardSuccess or onJobCardError →
 * DBUpdateImageUploadStart → enqueue. Each step leaves its result in a field (mContext, listener,
 * mUploadOption, mJobCards, jobCard) that later steps read, so getJobCardWithImage must run first.
 * An FTP task and a success task can write the uploaded URL back into the card, mark the row
 * uploaded and rewrite the card file.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.services.workers.Constants;
import com.quanetro.procedures.services.workers.ImageUploadForeGroundWorker;
import com.quanetro.procedures.services.workers.JobCardViewModel;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;
import com.orm.query.Select;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Registers itself as JobCardManager.Listener so the parsed card comes back through
 * onJobCardSuccess or onJobCardError. Every failure branch ends in listener.imageUploadError.
 */
public class UploadImageManager implements JobCardManager.Listener {
    private Context mContext;
    private MyJobCards mJobCards;
    private UploadOption mUploadOption;
    /**
     * Procedure index that FTPUploadAsyncImage replaces with the uploaded Image.
     */
    private int mPosition1;
    /**
     * Procedure index that FTPUploadAsyncImage replaces with the uploaded BarCode.
     */
    private int mPosition2;
    private JobCard jobCard;
    private  Image image;
    private  BarCode barCode;
    private Listener listener;

    public interface Listener {
        void imageUploadComplete();

        void imageUploadError();
    }

    /**
     * Stores the context and listener before any check, because the async steps read both fields.
     * The error is reported synchronously when uploads are off or no "OwnCloud" option exists.
     * Otherwise the result arrives later from a background step.
     */
    public void getJobCardWithImage(Context context, Listener listener) {
        mContext = context;
        this.listener = listener;
        if (Preferences.getHasUpload(mContext)) {
            mUploadOption = Methods.getUploadOption("OwnCloud");
            if (mUploadOption != null) {
                GetUploadAsync getUploadAsync = new GetUploadAsync();
                getUploadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                listener.imageUploadError();
            }
        } else {
            listener.imageUploadError();
        }
    }

    /**
     * Gives names of the form "IMG_<time>_android_<versionName>.jpg", where time is whatever
     * Methods.fromMilliTo returns for the current instant.
     */
    private static String getImageNameFTP(Context mContext) {
        String appVersion = Preferences.getVersionName(mContext);
        String time = String.valueOf(Methods.fromMilliTo(System.currentTimeMillis()));
        return "IMG_" + time + "_android_" + appVersion + ".jpg";
    }

    /**
     * Gives "IMG_" plus an 8-digit date, an underscore and a 6-digit time, with no extension.
     * Locale.US keeps the digits ASCII on any device locale.
     */
    private static String getImageNameAWS() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        return "IMG_" + timeStamp;
    }

    private class GetUploadAsync extends AsyncTask<Void, Void, List<MyJobCards>> {

        @Override
        protected List<MyJobCards> doInBackground(Void... args) {
            // A null result here and an empty list are both treated as an error in onPostExecute.
            if (Preferences.getJobCardDb(mContext)) {
                // Rows not yet syncing are tried first, oldest date_Updated first.
                List<MyJobCards> jobCards = Select.from(MyJobCards.class)
                        .where("is_Active = 0 and is_Images_Uploaded = 0 and is_Synced = 0 and is_Syncing = 0 and is_Saved = 0")
                        .orderBy("date_Updated").list();
                if (jobCards != null && jobCards.size() > 0) {
                    return jobCards;
                } else {
                    // Only when no idle row matches are rows already flagged is_Syncing = 1 taken.
                    // DBUpdateImageUploadStart sets that flag, so such rows fall into this second
                    // query on later runs. This list may be empty.
                    jobCards = Select.from(MyJobCards.class)
                            .where("is_Active = 0 and is_Images_Uploaded = 0 and is_Synced = 0 and is_Syncing = 1 and is_Saved = 0")
                            .orderBy("date_Updated").list();
                    return jobCards;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<MyJobCards> jobCards) {
            if (jobCards != null && jobCards.size() > 0) {
                // The upper bound is exclusive, so with 3 rows this yields 0, 1 or 2.
                int randomNum = ThreadLocalRandom.current().nextInt(0, jobCards.size() - 1 + 1);
                if (randomNum < jobCards.size()) {
                    // The chosen row is kept in a field because uploadImages, both DB tasks and
                    // the FTP task read it.
                    mJobCards = jobCards.get(randomNum);
                    uploadImages();
                } else {
                    listener.imageUploadError();
                }
            } else {
                listener.imageUploadError();
            }
        }
    }

    private void uploadImages() {
        try {
            // Reads the card's stored content by its file name. A read failure or any exception
            // thrown by getDebugJobCard is logged and reported as an error.
            String jobC = Methods.readFromFile(mContext, mJobCards.fileName);
            JobCardManager jobCardManager = new JobCardManager();

            jobCardManager.getDebugJobCard(mContext, this, jobC,10);
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
            listener.imageUploadError();
            e.printStackTrace();
        }
    }

    @Override
    public void onJobCardSuccess(JobCard jobCard, int position) {
        // A card must have at least one procedure. It is kept in a field because
        // DBUpdateImageUploadStart builds the worker input from it.
        if (jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > 0) {
            this.jobCard = jobCard;
            DBUpdateImageUploadStart dbUpdateImageUploadStart=new DBUpdateImageUploadStart();
            // The row is passed only so doInBackground can null-check it. The update itself goes
            // through the mJobCards field.
            dbUpdateImageUploadStart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mJobCards);

        } else {
            listener.imageUploadError();
        }
    }
    private class DBUpdateImageUploadStart extends AsyncTask<MyJobCards, Void, Boolean> {

        @Override
        protected Boolean doInBackground(MyJobCards... args) {
            // Setting isSyncing and clearing isError before scheduling moves this row from the
            // first query in GetUploadAsync to the fallback query.
            if (Preferences.getJobCardDb(mContext) && args[0] != null) {
                mJobCards.isSyncing = true;
                mJobCards.isError = false;
                mJobCards.save();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.e("ownCloudWorker","upload called from start");
            // only enqueue when no upload work is already scheduled
            if (!Constants.isWorkScheduled(mContext, "ImageUploadForeGroundWorker")) {
                //create a work manager request
                WorkManager workManager = WorkManager.getInstance(mContext);
                // The worker input carries the card parsed in onJobCardSuccess and the OwnCloud
                // option chosen in getJobCardWithImage.
                OneTimeWorkRequest imageUploadVideoWorkRequest = new OneTimeWorkRequest.Builder(ImageUploadForeGroundWorker.class)
                        .addTag("ImageUploadForeGroundWorker")
                        .setInputData(JobCardViewModel.createInputDataImage(jobCard, mUploadOption))
                        .setConstraints(JobCardViewModel.constraintsAll())
                        .build();

                // KEEP together with the scheduled check keeps at most one image worker queued;
                // the worker's "image_upload_complete" broadcast is the completion that callers
                // listen for. A second call while one is pending reports an error, so the caller
                // tries again later.
                workManager.enqueueUniqueWork("ImageUploadForeGroundWorker",
                        ExistingWorkPolicy
                                .KEEP,
                        imageUploadVideoWorkRequest);
            } else {
                // Another image worker is already scheduled, so this card is not queued now.
                listener.imageUploadError();
            }
        }



    }

    /**
     * Any load failure from JobCardManager ends this upload attempt.
     */
    @Override
    public void onJobCardError(String result, int status) {
        listener.imageUploadError();
    }

    /**
     * List results are not used by this manager.
     */
    @Override
    public void onJobCardListSuccess(RoleJobs result, int status) {
    }



    private class FTPUploadAsyncImage extends AsyncTask<String, Void, String> {
        String SERVER, USERNAME, PASSWORD, DIR, fileName, module, station, name;

        public FTPUploadAsyncImage() {
            SERVER = mUploadOption.server;
            USERNAME = mUploadOption.username;

            PASSWORD = mUploadOption.password;
            DIR = mUploadOption.directory;

            fileName = mJobCards.fileName;
            module = mJobCards.moduleId;

            station = mJobCards.stationId;
            name = getImageNameFTP(mContext);
        }

        @Override
        protected String doInBackground(String... path) {
            try {
                FTPClient con = new FTPClient();
                con.connect(SERVER);
                con.login(USERNAME, PASSWORD);

                String photoFolderImagesDir = null;

                // A configured directory that is empty or the literal text "null" is ignored.
                if (DIR != null && !DIR.isEmpty() && !DIR.equalsIgnoreCase("null")) {
                    photoFolderImagesDir = DIR;
                }

                // A module, station or file name equal to "0" is left out of the path. For
                // example, DIR "photos", module "5", station "0" and fileName "card1" give
                // "photos/5/card1/Images".
                if (module != null && !module.equalsIgnoreCase("0")) {
                    if (photoFolderImagesDir != null && !photoFolderImagesDir.isEmpty() && !photoFolderImagesDir.equalsIgnoreCase("null")) {
                        photoFolderImagesDir += "/" + module;
                    } else {
                        photoFolderImagesDir = module;
                    }
                }

                if (station != null && !station.equalsIgnoreCase("0")) {
                    photoFolderImagesDir += "/" + station;
                }

                if (fileName != null && !fileName.equalsIgnoreCase("0")) {
                    photoFolderImagesDir += "/" + fileName;
                }
                photoFolderImagesDir += "/Images";

                // The reply code read here is the one left by the login.
                if (FTPReply.isPositiveCompletion(con.getReplyCode())) {
                    if (Methods.makeDirectories(con, photoFolderImagesDir)) {
                        con.setFileType(FTP.BINARY_FILE_TYPE);
                        // path[0] is the local path of the file to upload.
                        String filePath = path[0];

                        File lastFile = FileHandler.getFile(filePath);
                        FileInputStream inputStream = new FileInputStream(lastFile);
                        // Passive mode is set before storeFile, so the data connection is opened
                        // from the device side.
                        con.enterLocalPassiveMode();

                        // The stream is closed and the session ended before the result is checked,
                        // so a failed store still disconnects.
                        Boolean result = con.storeFile(name, inputStream);
                        inputStream.close();
                        con.logout();
                        con.disconnect();

                        if (result) {
                            return "ftp://" + SERVER + "/" + photoFolderImagesDir + "/" + name;
                        }
                    } else {
                        con.logout();
                        con.disconnect();
                    }
                }
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // An Image result takes priority over a BarCode result. The card must not be
                // active, the target index must be within the procedure list, and the URL must be
                // non-null. The procedure is replaced in place, then a webhook message is posted
                // with the new URL.
                if (image != null && !mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mPosition1 && s != null) {
                    image.setImageUrl(s);
                    jobCard.getProcedures().set(mPosition1, image);
                    WebHookManager.sendMessageToWebhook( " userID "+jobCard.getUserId()+" jobcardid "+jobCard.getId()+" customer "+jobCard.getCustomer()+" imageUrl "+image.getImageUrl()+" report Url "+jobCard.getReportURL()+" date "+ jobCard.getDateTime(), "Image upload  ", Preferences.getUserName(mContext),image.getImageUrl(),jobCard.getId().toString(),jobCard.getReportURL());
                }else if(barCode!=null&&!mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mPosition2 && s != null){
                    barCode.setImageUrl(s);
                    jobCard.getProcedures().set(mPosition2, barCode);
                    WebHookManager.sendMessageToWebhook( " userID "+jobCard.getUserId()+" jobcardid "+jobCard.getId()+" customer "+jobCard.getCustomer()+" imageUrl "+barCode.getImageUrl()+" report Url "+jobCard.getReportURL()+" date "+ jobCard.getDateTime(), "Scanned image upload  ", Preferences.getUserName(mContext),barCode.getImageUrl(),jobCard.getId().toString(),jobCard.getReportURL());
                }

            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }
        }
    }
    /**
     * Marks the row as uploaded, rewrites the card file with the updated procedures, then reports
     * completion. With is_Images_Uploaded set, the row no longer matches either query in
     * GetUploadAsync.
     */
    private class DBUpdateImageUploadSuccess extends AsyncTask<MyJobCards, Void, Boolean> {

        @Override
        protected Boolean doInBackground(MyJobCards... args) {
            if (Preferences.getJobCardDb(mContext) && args[0] != null) {
                mJobCards.isSyncing = false;
                mJobCards.isImagesUploaded = true;
                mJobCards.isError = false;
                mJobCards.save();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs whether or not the row was saved, because the returned flag is not checked
            // here.
            Methods.writeToFile(mContext, mJobCards.fileName, jobCard);
            listener.imageUploadComplete();
        }
    }
}
