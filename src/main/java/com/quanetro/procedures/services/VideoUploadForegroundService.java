/*
 * Uploads a job card's recorded videos, one at a time, to an OwnCloud server while running as a
 * foreground service, then marks the matching database row as uploaded. The start intent supplies
 * the job card and upload option. A background task loads the matching MyJobCards row, and the
 * main thread then scans the card's procedures for the first video item that still holds local
 * data. That file goes through a chain of remote operations (folder check, optional folder
 * creation, upload, public share), and a single listener hands the share link or null to
 * updateVideoPath. updateVideoPath stores the link and schedules a rescan five seconds later, so
 * the loop runs until no item holds data, the upload type is not OwnCloud, or the database row is
 * active.
 */
package com.quanetro.procedures.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.managers.WebHookManager;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.OwnCloudClientManager;
import com.quanetro.procedures.utilities.RxBus;
import com.orm.query.Select;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.ExistenceCheckRemoteOperation;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;
import com.owncloud.android.lib.resources.shares.CreateRemoteShareOperation;
import com.owncloud.android.lib.resources.shares.OCShare;
import com.owncloud.android.lib.resources.shares.ShareParserResult;
import com.owncloud.android.lib.resources.shares.ShareType;

import java.io.File;
import java.util.List;

public class VideoUploadForegroundService extends Service {
    /**
     * Job card from the start intent; its procedures list is changed in place as each video gets a
     * URL, and the whole card is written to file at the end.
     */
    private JobCard jobCard = null;
    /**
     * The video item currently being uploaded, shared between the scan and updateVideoPath. The
     * scan resets it for each list entry, so it is only meaningful right after a match.
     */
    private VideoAbility videoAbility;
    private UploadOption mUploadOption = null;
    private MyJobCards mJobCards = null;
    /**
     * Index in jobCard's procedures of the item held in videoAbility; updateVideoPath uses it to
     * put the updated item back.
     */
    private int mPosition;
    private OwnCloudClient mClient = null;
    /**
     * Parent directory of the last uploaded video file; DBUpdateVideoUploadSuccess deletes it once
     * every video is done.
     */
    private String videoparentFolder = null;


    public VideoUploadForegroundService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        jobCard = (JobCard) intent.getSerializableExtra("jobcard");
        mUploadOption = (UploadOption) intent.getSerializableExtra("uploadOption");
        // Goes foreground before the extras are checked, so even the path that stops at once has
        // entered the foreground state.
        startForeground(8901, Methods.getForegroundNotification(this));
        if (jobCard != null && mUploadOption != null) {
            new GetJobcardFromDbAndStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            stopSelf();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // interrupted upload resumes only when the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by throwing, so this service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class GetJobcardFromDbAndStart extends AsyncTask<Void, Void, MyJobCards> {
        @Override
        protected MyJobCards doInBackground(Void... voids) {
            // Loads the database row whose file_Name column equals the job card id. If several
            // rows match, the first by date_Updated in ascending SQL order is used; if none match,
            // null is returned and the service stops.
            return Select.from(MyJobCards.class).where("file_Name = " + jobCard.getId()).orderBy("date_Updated").first();
        }

        @Override
        protected void onPostExecute(MyJobCards myJobCards) {
            super.onPostExecute(myJobCards);
            if (myJobCards != null) {
                mJobCards = myJobCards;
                // Runs on the main thread, so the scan and the upload chain it starts are driven
                // from the main looper.
                getVideoAndUpload(jobCard.getProcedures());
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Finds the first video item with data and starts its upload, or finishes the job when none is
     * left. For example, with procedures [text, VDO without data, VDO with a path], index 2 is
     * chosen and mPosition becomes 2.
     */
    private void getVideoAndUpload(List<BaseClass> mList) {

        boolean needToUpload = false;
        for (int i = 0; i < mList.size(); i++) {
            videoAbility = null;
            // Switching on a null String would throw a NullPointerException, so items without a
            // type are skipped.
            if (mList.get(i).getType() != null) {
                switch (mList.get(i).getType()) {
                    case "VDO":
                        videoAbility = (VideoAbility) mList.get(i);
                        // A null path, or one of five characters or fewer, counts as nothing to
                        // upload. Because a successful upload sets the data to null, that item is
                        // skipped on every later scan.
                        if (videoAbility.getVideoData() != null && videoAbility.getVideoData().length() > 5) {
                            needToUpload = true;
                            mPosition = i;
                            // Other upload types start no upload, so the service is stopped.
                            if (mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
                                // Only used as a check that local storage is usable; the file that
                                // is uploaded comes from the item's video data, not from this
                                // directory.
                                File mCaptureLocation = FileHandler.createVideoDirectory(this, "/MultiTool" + "/" + mJobCards.getId() + "/" + "videos", ".mp4");
                                if (mCaptureLocation != null) {
                                    uploadVideos(videoAbility.getVideoData());
                                } else {
                                    // When the capture directory cannot be made, this is treated
                                    // as a failed upload and the scan is retried after a delay.
                                    updateVideoPath(null);
                                }
                            } else {
                                stopSelf();
                            }
                        }
                        break;
                }
            }
            // Stops at the first match so only one upload chain is in flight; the next item is
            // reached through the delayed rescan in updateVideoPath.
            if (needToUpload) {
                break;
            }

        }

        // Reached when no video item still holds data, including a card with no video items at
        // all, so the final database update runs and then the service stops.
        if (!needToUpload) {
            new DBUpdateVideoUploadSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mJobCards);
        }

    }

    /**
     * Builds the remote folder from the upload option and the database row, then starts the
     * operation chain. For example, directory "site", moduleId "3", stationId "0" and fileName
     * "42" give "Multitool/Jobcard/site/3/42", because values of "0" are left out.
     */
    private void uploadVideos(String videoPath) {
        String folderKey = mUploadOption.directory;
        String imageName = getImageNameFTP();
        final String fileName = mJobCards.fileName;
        String moduleId = mJobCards.moduleId;
        String stationId = mJobCards.stationId;

        try {
            File videoFile = FileHandler.getFile(videoPath);
            videoparentFolder = videoFile.getParent();
            mClient = OwnCloudClientManager.getOwnCloudClient(this, mUploadOption);
            if (mClient != null) {
                String folderName = "Multitool" + "/" + "Jobcard" + "/";
                // A directory stored as the text "null" is treated like a missing one.
                if (folderKey != null && !folderKey.isEmpty() && !folderKey.equalsIgnoreCase("null"))
                    folderName = folderName + folderKey;

                if (moduleId != null && !moduleId.equalsIgnoreCase("0")) {
                    if (!folderName.isEmpty() && !folderName.equalsIgnoreCase("null"))
                        folderName = folderName + "/" + moduleId;
                }

                if (stationId != null && !stationId.equalsIgnoreCase("0"))
                    folderName = folderName + "/" + stationId;

                if (fileName != null && !fileName.equalsIgnoreCase("0"))
                    folderName = folderName + "/" + fileName;

                final File file = videoFile;
                final String name = imageName;
                final String dir = folderName;
                // The same listener instance is passed to every later operation in the chain and
                // tells the steps apart with instanceof, so each result is dispatched to the next
                // step from one place. Callbacks are posted to the main looper.
                new ExistenceCheckRemoteOperation(dir, false).execute(mClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {

                        // Step 1 Check whether the directory exists
                        // if directory exists then step 2(a)
                        if (operation instanceof ExistenceCheckRemoteOperation) {
                            if (result.isSuccess()) {
                                // Step 2 (a) Directory Exists Upload File
                                if (file != null && mClient != null) {
                                    // The remote path is the folder plus the generated name, e.g.
                                    // "Multitool/Jobcard/site/3/42/VID_..._android_1.2.mp4"; the
                                    // share step below must use the same path.
                                    new UploadRemoteFileOperation(file.getAbsolutePath(), dir + "/" + name, "image/jpeg", "")
                                            .execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    updateVideoPath(null);
                                }

                            } else {
                                // Step 2 (b) Directory missing, create it and then Upload File
                                new CreateRemoteFolderOperation(dir, true)
                                        .execute(mClient, this, new Handler(Looper.getMainLooper()));
                            }
                        }
                        // Step 3 Upload File after creating folder
                        // if folder is created then step 4(a)
                        else if (operation instanceof CreateRemoteFolderOperation) {
                            if (result.isSuccess()) {
                                // Step 4 (a) Folder created, upload file
                                if (file != null && mClient != null) {
                                    new UploadRemoteFileOperation(file.getAbsolutePath(), dir + "/" + name, "image/jpeg", "")
                                            .execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    updateVideoPath(null);
                                }
                            } else {
                                updateVideoPath(null);
                            }
                        }
                        // Step 5 Create Share Link after uploading file
                        // if Link is created then step 6(a)
                        else if (operation instanceof UploadRemoteFileOperation) {
                            if (result.isSuccess()) {
                                // File uploaded, create a public share link for it
                                if (mClient != null) {
                                    new CreateRemoteShareOperation(dir + "/" + name, ShareType.PUBLIC_LINK,
                                            "", false, "", 1)
                                            .execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    updateVideoPath(null);
                                }
                            } else {

                                updateVideoPath(null);
                            }
                        } else if (operation instanceof CreateRemoteShareOperation) {
                            if (result.isSuccess()) {
                                // Step 6 (a) get link from Share Success result and return to Model class
                                ShareParserResult shareResponse = (ShareParserResult) result.getData();
                                // Takes the first returned share and appends "/download" to its
                                // link, and that result becomes the item's video URL.
                                updateVideoPath(((OCShare) shareResponse.getShares().get(0)).getShareLink() + "/download");
                            } else {
                                // Step 6 (b) share link creation failed return null to model class
                                updateVideoPath(null);
                            }
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                updateVideoPath(null);
            }
        } catch (Exception e) {
            // Any exception while preparing the upload is logged and reported as a failed upload,
            // so the delayed rescan still runs.
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            updateVideoPath(null);
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of one upload: a link on success, null on failure.
     */
    private void updateVideoPath(String url) {
        try {


            // The update is applied only when the link is non-null, the database row is inactive
            // and the stored index still lies inside the procedures list. Otherwise the item keeps
            // its data and is picked up again by the next scan.
            if (videoAbility != null && !mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mPosition && url != null) {
                videoAbility.setVideoUrl(url);
                // Clearing the data is what makes the next scan move past this item.
                videoAbility.setVideoData(null);
                jobCard.getProcedures().set(mPosition, videoAbility);
                WebHookManager.sendMessageToWebhook(" userID " + jobCard.getUserId() + " jobcardid " + jobCard.getId() + " videoUrl "+videoAbility.getVideoUrl() + " report Url " + jobCard.getReportURL() + " date " + jobCard.getDateTime(), "Video upload  ", Preferences.getUserName(this),  videoAbility.getVideoUrl(), jobCard.getId().toString(),jobCard.getReportURL());
            }

        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the next video is scanned 5 seconds later.
            // Because a failure keeps the video data, a card whose upload keeps failing is retried
            // every 5 seconds until it succeeds or the service is stopped; an active db job card
            // stops the service.
            if (mJobCards.isActive) {
                stopSelf();
            } else if (jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > 0) {
                // Handler() binds to the calling thread's looper; every call here comes from the
                // main thread (the upload callbacks or the scan in onPostExecute), so the rescan
                // also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getVideoAndUpload(jobCard.getProcedures());
                    }
                }, 5000);
            }
        }

    }

    /**
     * Final step once no video remains. It deletes the local folder of the last uploaded video
     * and, when the job card database preference is on, saves the row as uploaded without error
     * and not syncing.
     */
    private class DBUpdateVideoUploadSuccess extends AsyncTask<MyJobCards, Void, Boolean> {
        @Override
        protected Boolean doInBackground(MyJobCards... myJobCards) {
            boolean result = false;
            if (videoparentFolder != null)
                FileHandler.deleteFolder(VideoUploadForegroundService.this, videoparentFolder);
            if (Preferences.getJobCardDb(VideoUploadForegroundService.this)) {
                if (myJobCards[0] != null) {
                    mJobCards.isSyncing = false;
                    mJobCards.isVideoUploaded = true;
                    mJobCards.isError = false;
                    mJobCards.save();
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs whatever the background result was: the updated card, now holding video URLs,
            // is written to a file named after the row's fileName. Listeners are then notified
            // through RxBus before the service stops.
            com.quanetro.procedures.utilities.Methods.writeToFile(VideoUploadForegroundService.this, mJobCards.fileName, jobCard);
            RxBus.send("com.quanetro.gnrgymultitoolapp.video_upload_complete");
            stopSelf();
        }

    }

    /**
     * Produces "VID_" plus the value from fromMilliTo for the current time, then "_android_" and
     * the app version name, with an ".mp4" extension; the same name is used for the upload and the
     * share.
     */
    private String getImageNameFTP() {
        String name;
        String appVersion = Preferences.getVersionName(this);

        String imageName = String.valueOf(com.quanetro.procedures.utilities.Methods.fromMilliTo(System.currentTimeMillis()));
        name = "VID_" + imageName + "_android_" + appVersion + ".mp4";
        return name;
    }

    @Override
    public void onDestroy() {
        // Clears the client cached by OwnCloudClientManager as well as this service's reference,
        // so the next start gets a fresh client.
        OwnCloudClientManager.setClientNull();
        mClient = null;
        super.onDestroy();
    }

}
