/*
 * Uploads a job card's HTML report to an ownCloud server, creates a public download link and
 * stores that link on both the JobCard object and its MyJobCards row. The intent carries a
 * serialized JobCard, an UploadOption and the report file. The row is looked up by the job card id
 * off the main thread. The remote chain then runs on the main looper through a single listener:
 * check the folder, create it if missing, upload, share. Every outcome, including a missing row,
 * goes through uploadReportPath, which saves the state, posts an RxBus event and stops the
 * service.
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
import com.quanetro.procedures.models.JobCard;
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

public class ReportUploadForeGroundService extends Service {
    /**
     * Local HTML report to upload, taken from the "report_file" extra.
     */
    private File jobCardReportFile = null;
    /**
     * The deserialized job card; its id selects the database row and it receives the report URL on
     * success.
     */
    private JobCard jobCard = null;
    private UploadOption mUploadOption = null;
    private MyJobCards mJobCards = null;
    private OwnCloudClient mClient = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        jobCard = (JobCard) intent.getSerializableExtra("jobcard");
        mUploadOption = (UploadOption) intent.getSerializableExtra("uploadOption");
        jobCardReportFile = (File) intent.getSerializableExtra("report_file");

        // Posted before the extras are validated, so it appears even when the service stops
        // straight away.
        startForeground(8901, Methods.getForegroundNotification(this));

        // Missing extras stop the service before any query, and no RxBus event is sent.
        if (jobCard == null || mUploadOption == null || jobCardReportFile == null)
            stopSelf();
        else {
            new GetJobcardFromDbAndStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // START_NOT_STICKY means a killed upload is not retried by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the cached client held by OwnCloudClientManager as well as the local reference.
        OwnCloudClientManager.setClientNull();
        mClient = null;
        super.onDestroy();
    }

    /**
     * Looks up the row on a pool thread, then starts the remote operations on the main thread.
     */
    private class GetJobcardFromDbAndStart extends AsyncTask<Void, Void, MyJobCards> {

        @Override
        protected MyJobCards doInBackground(Void... params) {
            // The job card id, as a string, is compared with file_Name; with several matches, the
            // earliest date_Updated row wins.
            return Select.from(MyJobCards.class)
                    .where("file_Name = ?", new String[]{String.valueOf(jobCard.getId())})
                    .orderBy("date_Updated")
                    .first();
        }

        @Override
        protected void onPostExecute(MyJobCards jobCards) {
            super.onPostExecute(jobCards);
            if (jobCards != null) {
                mJobCards = jobCards;

                final File file = jobCardReportFile;

                String directory = mUploadOption.directory;
                String fileName = mJobCards.fileName;
                String moduleName = mJobCards.moduleId;
                String station = mJobCards.stationId;

                String path = "Multitool/Jobcard/";

                // The client is built on the main thread; if it is null the row is marked in error
                // and the service stops.
                mClient = OwnCloudClientManager.getOwnCloudClient(ReportUploadForeGroundService.this, mUploadOption);

                if (mClient != null) {

                    // The literal "null" is treated like an empty directory, so a stored string
                    // "null" adds nothing to the base path.
                    if (directory != null && !directory.isEmpty() && !directory.equalsIgnoreCase("null")) {
                        path += directory;
                    }

                    // Example: directory "site", moduleId "0", stationId "3" and fileName "abc"
                    // give "Multitool/Jobcard/site/3/abc", because a module id of "0" adds no
                    // module folder.
                    if (moduleName == null || "0".equalsIgnoreCase(moduleName))
                        moduleName = path;
                    else if (!path.isEmpty() && !path.equalsIgnoreCase("null"))
                        moduleName = path + "/" + moduleName;

                    if (station != null && !"0".equalsIgnoreCase(station))
                        moduleName = moduleName + "/" + station;

                    if (fileName != null && !"0".equalsIgnoreCase(fileName))
                        moduleName = moduleName + "/" + fileName;

                    final String uploadDirectory = moduleName;

                    // false here means the check succeeds only if the folder is present, which
                    // sends the chain straight to the upload.
                    ExistenceCheckRemoteOperation op = new ExistenceCheckRemoteOperation(moduleName, false);

                    // Each follow-up operation reports back to this same listener, which chooses
                    // the next step from the operation's type.
                    op.execute(mClient, new OnRemoteOperationListener() {
                        @Override
                        public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {

                            if (operation instanceof ExistenceCheckRemoteOperation) {
                                if (result.isSuccess()) {
                                    // The report is stored as "<folder>/<fileName>.html" with the
                                    // text/html content type.
                                    RemoteOperation uploadOperation = new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + mJobCards.fileName + ".html", "text/html", "");
                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    // Creates the folder and any missing parents, then returns to
                                    // this listener in the CreateRemoteFolderOperation branch.
                                    RemoteOperation createFolderOperation = new CreateRemoteFolderOperation(uploadDirectory, true);
                                    createFolderOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                }

                            } else if (operation instanceof CreateRemoteFolderOperation) {
                                if (result.isSuccess()) {
                                    RemoteOperation uploadOperation = new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + mJobCards.fileName + ".html", "text/html", "");
                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    // Each failure branch passes null, so the row is marked as an
                                    // error and the service stops.
                                    uploadReportPath(null);
                                }
                            } else if (operation instanceof UploadRemoteFileOperation) {
                                if (result.isSuccess()) {
                                    // Shares the uploaded HTML file as a public link.
                                    RemoteOperation shareOperation = new CreateRemoteShareOperation(uploadDirectory + "/" + mJobCards.fileName + ".html", ShareType.PUBLIC_LINK, "", false, "", 1);
                                    shareOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    uploadReportPath(null);
                                }

                            } else if (operation instanceof CreateRemoteShareOperation) {
                                if (result.isSuccess()) {

                                    ShareParserResult shareResult = (ShareParserResult) result.getData();
                                    // Takes the link of the first share in the result.
                                    String url = shareResult.getShares().get(0).getShareLink();
                                    // Appending "/download" turns the share page link into a
                                    // direct download link.
                                    String downloadUrl = url + "/download";
                                    uploadReportPath(downloadUrl);
                                } else {
                                    uploadReportPath(null);
                                }
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                } else {
                    uploadReportPath(null);
                }
            } else {
                // No row was found, so uploadReportPath runs with mJobCards still null; its
                // else-if guard skips the save but still sends the event.
                uploadReportPath(null);
            }
        }
    }


    /**
     * A non-null url means the whole chain succeeded; null covers every failed step, including a
     * missing row.
     */
    private void uploadReportPath(String url) {
        if (url != null) {
            jobCard.setReportURL(url);
            // Saves the updated job card, now holding the report URL, to a local file named after
            // its id.
            com.quanetro.procedures.utilities.Methods.writeToFile(ReportUploadForeGroundService.this, String.valueOf(jobCard.getId()), jobCard);
            // Posts the upload details and report URL to the webhook before the row flags are
            // saved.
            WebHookManager.sendMessageToWebhook(" Html Uploaded to owncloud userID " + jobCard.getUserId() + " jobcardid " + jobCard.getId() + " customer " + jobCard.getCustomer() + " report Url " + jobCard.getReportURL() + " date " + jobCard.getDateTime(), "Report upload  ", Preferences.getUserName(this), jobCard.getReportURL(), jobCard.getId().toString(), jobCard.getReportURL());

            // mJobCards cannot be null here, because a url is only produced after a row was found.
            mJobCards.isHtmlUploaded = true;
            mJobCards.isSyncing = false;
            mJobCards.isError = false;
            mJobCards.save();
        } else if (mJobCards != null) {
            mJobCards.isSyncing = false;
            mJobCards.isError = true;
            mJobCards.save();
        }

        // Sent on every path that reaches this method, so listeners can check whether another HTML
        // upload is needed.
        RxBus.send("com.quanetro.gnrgymultitoolapp.html_check_repeat");
        stopSelf();
    }
}
