/*
 * Uploads a job card's JSON file to an ownCloud server, creates a public share link for it and
 * records the outcome on the matching MyJobCards row. onStartCommand reads three intent extras and
 * runs a database lookup off the main thread. onPostExecute then chains remote operations on the
 * main looper: an existence check, a folder create if needed, the upload, then the share. Every
 * step reports back to one listener, which picks the next step by operation type. Every path after
 * a row is found ends in uploadJobcardPath, which saves the row, posts an RxBus event and stops
 * the service.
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

import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.managers.WebHookManager;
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
import com.owncloud.android.lib.resources.shares.ShareParserResult;
import com.owncloud.android.lib.resources.shares.ShareType;

import java.io.File;

public class JobcardJsonUploadForegroundService extends Service {

    /**
     * Comes from the "jobcard" extra and is matched against the file_Name column to find the
     * database row.
     */
    private String jobCardName;
    private UploadOption mUploadOption = null;
    private MyJobCards mJobCards = null;
    /**
     * The same client is also held by OwnCloudClientManager; onDestroy clears both.
     */
    private OwnCloudClient mClient = null;
    private File jobCardFile = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        jobCardName = (String) intent.getSerializableExtra("jobcard");
        mUploadOption = (UploadOption) intent.getSerializableExtra("uploadOption");
        jobCardFile = (File) intent.getSerializableExtra("jobcard_file");

        // Called before the extras are checked, so the notification is posted even when the
        // service stops at once; the report upload service uses the same id 8901.
        startForeground(8901, Methods.getForegroundNotification(this));

        // If any extra is missing, the service stops without touching the database.
        if (jobCardFile == null || jobCardName == null || mUploadOption == null)
            stopSelf();
        else {
            // Using the thread pool executor lets the query run alongside other AsyncTasks instead
            // of waiting on the default serial executor.
            new GetJobcardFromDbAndStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // If the process is killed, the service is not restarted, so an interrupted upload leaves
        // the row as it was.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the shared client so the next start builds a fresh one from its UploadOption.
        OwnCloudClientManager.setClientNull();
        mClient = null;
        super.onDestroy();
    }

    /**
     * Runs the row query on a background thread; onPostExecute runs on the main thread and starts
     * the remote chain from there.
     */
    private class GetJobcardFromDbAndStart extends AsyncTask<Void, Void, MyJobCards> {

        @Override
        protected MyJobCards doInBackground(Void... params) {
            // Matches on the file name passed in and takes the first row ordered by date_Updated,
            // so with duplicates the earliest-updated row is used. If no row matches,
            // onPostExecute stops the service without writing anything.
            return Select.from(MyJobCards.class)
                    .where("file_Name = ?", new String[]{jobCardName})
                    .orderBy("date_Updated")
                    .first();
        }

        @Override
        protected void onPostExecute(MyJobCards jobCards) {
            super.onPostExecute(jobCards);
            if (jobCards != null) {
                mJobCards = jobCards;

                final File file = jobCardFile;

                String directory = mUploadOption.directory;
                String fileName = mJobCards.fileName;
                String moduleName = mJobCards.moduleId;
                String station = mJobCards.stationId;

                String path = "Multitool/Jobcard/";

                mClient = OwnCloudClientManager.getOwnCloudClient(JobcardJsonUploadForegroundService.this, mUploadOption);

                if (mClient != null) {

                    // Example: with directory "site", moduleId "12", stationId "3" and fileName
                    // "abc", path becomes "Multitool/Jobcard/site", then the folder becomes
                    // "Multitool/Jobcard/site/12/3/abc".
                    if (directory != null && !directory.isEmpty() && !directory.equalsIgnoreCase("null")) {
                        path += directory;
                    }

                    // A module id of null or "0" means no module folder, so the folder starts from
                    // the base path alone; stations and file names equal to "0" are skipped the
                    // same way.
                    if (moduleName == null || "0".equalsIgnoreCase(moduleName))
                        moduleName = path;
                    else if (!path.isEmpty() && !path.equalsIgnoreCase("null"))
                        moduleName = path + "/" + moduleName;

                    if (station != null && !"0".equalsIgnoreCase(station))
                        moduleName = moduleName + "/" + station;

                    if (fileName != null && !"0".equalsIgnoreCase(fileName))
                        moduleName = moduleName + "/" + fileName;

                    // A final copy is needed so the anonymous listener can capture the folder
                    // path.
                    final String uploadDirectory = moduleName;


                    // With false as the second argument, success means the folder already exists.
                    ExistenceCheckRemoteOperation op = new ExistenceCheckRemoteOperation(moduleName, false);

                    // The listener passes itself as the callback for each follow-up operation, so
                    // the instanceof branches below act as the steps of one sequence.
                    op.execute(mClient, new OnRemoteOperationListener() {

                        @Override
                        public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {

                            // onDestroy may have cleared mClient while an operation was in flight,
                            // so the client is fetched again before the next step runs.
                            if (mClient == null)
                                mClient = OwnCloudClientManager.getOwnCloudClient(JobcardJsonUploadForegroundService.this, mUploadOption);

                            if (operation instanceof ExistenceCheckRemoteOperation) {

                                if (result.isSuccess()) {

                                    // The remote file name repeats the file name inside its own
                                    // folder, e.g. ".../12/3/abc/abc.json".
                                    RemoteOperation uploadOperation = new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + mJobCards.fileName + ".json", "application/json", "");

                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    // The true flag makes the server create any missing parent
                                    // folders along the path as well.
                                    RemoteOperation createFolderOperation = new CreateRemoteFolderOperation(uploadDirectory, true);
                                    createFolderOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                }
                            } else if (operation instanceof CreateRemoteFolderOperation) {

                                if (result.isSuccess()) {
                                    RemoteOperation uploadOperation = new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + mJobCards.fileName + ".json", "application/json", "");
                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    // A failed folder create ends the chain and marks the row as
                                    // an error.
                                    uploadJobcardPath(null);
                                }
                            } else if (operation instanceof UploadRemoteFileOperation) {

                                if (result.isSuccess()) {

                                    // Requests a public link share on the file that was just
                                    // uploaded.
                                    RemoteOperation shareOperation = new CreateRemoteShareOperation(uploadDirectory + "/" + mJobCards.fileName + ".json", ShareType.PUBLIC_LINK, "", false, "", 1);

                                    shareOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    uploadJobcardPath(null);
                                }

                            } else if (operation instanceof CreateRemoteShareOperation) {

                                if (result.isSuccess()) {
                                    ShareParserResult shareResult = (ShareParserResult) result.getData();

                                    // Only the first returned share is used for the link.
                                    String url = shareResult.getShares().get(0).getShareLink();

                                    String downloadUrl = url + "/download";

                                    uploadJobcardPath(downloadUrl);

                                } else {
                                    uploadJobcardPath(null);
                                }

                            }
                        }
                    }, new Handler(Looper.getMainLooper()));


                } else {
                    // Without a client, the row is marked as an error and no remote call is made.
                    uploadJobcardPath(null);
                }
            } else {
                // With no matching row, the service stops without posting the RxBus event that the
                // other outcomes send.
                stopSelf();
            }
        }
    }

    /**
     * Writes the final state for the row: a non-null url means the share succeeded, while null
     * covers any failed step.
     */
    private void uploadJobcardPath(String url) {
        if (url != null) {

            mJobCards.url = url;
            mJobCards.isSynced = true;
            mJobCards.isSyncing = true;
            mJobCards.isError = false;
            // The row is saved before the webhook call, so the stored state does not depend on
            // that call.
            mJobCards.save();

            WebHookManager.sendMessageToWebhook(" jobcardid " + mJobCards.fileName + " module id " + mJobCards.moduleId + " hasJobdone " + mJobCards.hasJobDone + "  Url " + mJobCards.url + " imageUploaded " + mJobCards.isImagesUploaded + " videoUploaded " + mJobCards.isVideoUploaded + " isError " + mJobCards.isError + " isActive" + mJobCards.isActive + " isSaved" + mJobCards.isSaved + " date " + mJobCards.dateUpdated, "jobcard json  upload  ", Preferences.getUserName(this), mJobCards.url, mJobCards.fileName, "");

        } else {
            mJobCards.isSyncing = false;
            mJobCards.isError = true;
            mJobCards.save();
        }

        // This event is sent on both success and failure, and is followed by stopping the service.
        RxBus.send("com.quanetro.gnrgymultitoolapp.jc_json_check_repeat");
        stopSelf();
    }
}
