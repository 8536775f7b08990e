/*
 * Uploads a job card's pending procedure images to an OwnCloud server, one at a time, from a
 * foreground service, and replaces each image's embedded data with a public download link. On
 * start it loads the matching stored job card record off the main thread, then scans the
 * procedures for the first image, barcode or multi-image item that still carries data. For that
 * item it runs an asynchronous chain: folder existence check, folder creation if needed, upload,
 * then public share. Each chain ends in updateImagePath, which records the link, reports it to a
 * webhook and schedules a rescan five seconds later, so items are handled in sequence through
 * shared fields that hold the current procedure and its position. When a scan finds nothing left,
 * the stored record is marked uploaded, the job card is written to file, a completion event is
 * sent and the service stops.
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
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.MultipleImages;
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
import java.util.ArrayList;
import java.util.List;

public class ImageUploadForeGroundService extends Service {

    /**
     * Client for the current upload chain; onDestroy clears it, and the operation listener fetches
     * it again if it is null when a callback arrives.
     */
    private OwnCloudClient mClient = null;

    /**
     * Job card taken from the start intent; its procedure list is changed in place as links
     * replace image data, and that same object is written to file at the end.
     */
    private JobCard jobCard = null;
    /**
     * Only one of these three holds a value after a scan, the procedure picked for upload, because
     * uploadImages resets all three on every loop pass; updateImagePath uses whichever one is set
     * to choose its branch.
     */
    private MultipleImages multipleImages;
    private Image image;
    private BarCode barCode;
    /**
     * Indexes of the picked procedure in the procedure list by kind, plus the picked item inside a
     * multi-image list; updateImagePath uses them to put the updated object back in the same slot.
     */
    private int mMiPosition, mPosition1, mPosition2, mImageItemPosition;
    private UploadOption mUploadOption = null;
    /**
     * Stored record matched to the job card; it supplies the folder path parts and the isActive
     * flag that stops the upload loop, so it must be set before any upload starts.
     */
    private MyJobCards mJobCards = null;
    private List<ImageItems> imageItemsList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        jobCard = (JobCard) intent.getSerializableExtra("jobcard");
        mUploadOption = (UploadOption) intent.getSerializableExtra("uploadOption");
        // The service enters the foreground before the extras are checked, so this happens even
        // when it then stops at once.
        startForeground(8901, Methods.getForegroundNotification(this));
        if (jobCard != null && mUploadOption != null) {
            // Get MyJobCards info from database by current jobcard id
            new GetJobcardFromDbAndStart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            stopSelf();
        }

        // The service is not restarted after the process is killed, so an interrupted upload loop
        // waits for a new start command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private void uploadImages(List<BaseClass> procedures) {

        boolean isImg = false;
        // Control returns here after each finished chain through the delayed rescan, so each pass
        // restarts at index 0 and relies on uploaded items no longer having image data.
        for (int i = 0; i < procedures.size(); i++) {

            // Resetting on each pass means a procedure of the right type with no pending data
            // leaves nothing behind for updateImagePath to act on.
            image = null;
            barCode = null;
            multipleImages = null;
            imageItemsList = new ArrayList<>();

            String type = null;

            if (procedures.get(i).getType() != null)
                type = procedures.get(i).getType();

            // Procedures with a null type or a type other than these three are skipped; the match
            // is case sensitive.
            if (type != null)
                switch (type) {
                    case "IMGS":
                        multipleImages = (MultipleImages) procedures.get(i);
                        imageItemsList = multipleImages.getImageItemsList();
                        if (imageItemsList != null && imageItemsList.size() > 0) {
                            // Takes only the first pending item of the multi-image list; the
                            // others wait for later rescans.
                            ImageItems imageItems = CheckAndGetUploadData(imageItemsList);
                            if (imageItems != null) {
                                isImg = true;
                                mMiPosition = i;
                                // For any upload type other than "OwnCloud", isImg is still set
                                // but no upload is started. Nothing then calls updateImagePath, so
                                // the chain stops here and the service is stopped after the scan.
                                if (mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
                                    uploadImages(imageItems.getImageData());
                                }
                            }
                        }
                        break;
                    case "IMG":
                        image = (Image) procedures.get(i);
                        // An image counts as pending only if its data is longer than 5 characters,
                        // so a 5-character value is skipped here, though the barcode check below
                        // would accept it.
                        if (image.getImageData() != null && image.getImageData().length() > 5) {
                            mPosition1 = i;
                            isImg = true;
                            if (mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
                                uploadImages(image.getImageData());
                            }
                        }
                        break;
                    case "BC":
                        barCode = (BarCode) procedures.get(i);
                        if (barCode.getImageData() != null && barCode.getImageData().length() > 4) {
                            mPosition2 = i;
                            isImg = true;
                            if (mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
                                uploadImages(barCode.getImageData());
                            }
                        }
                        break;
                }

            // Stop at the first pending procedure, because only one upload chain may run at a time
            // over the shared fields.
            if (isImg)
                break;
        }
        if (!isImg) {
            // Nothing left to upload, either at first start or after the last item's link was
            // recorded, so the stored record is marked as done.
            new DBUpdateImageUploadSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mJobCards);
        } else if (!mUploadOption.uploadType.equalsIgnoreCase("OwnCloud")) {
            stopSelf();
        }
    }

    /**
     * Returns the first item whose data is longer than 5 characters and records its index, or
     * returns null and leaves the index unchanged when none qualifies.
     */
    private ImageItems CheckAndGetUploadData(List<ImageItems> imageItemsList) {
        ImageItems imageItems = null;
        for (int i = 0; i < imageItemsList.size(); i++) {
            if (imageItemsList.get(i).getImageData() != null && imageItemsList.get(i).getImageData().length() > 5) {
                imageItems = imageItemsList.get(i);
                mImageItemPosition = i;
                break;
            }
        }
        return imageItems;
    }

    private void uploadImages(String imageData) {

        String folderName = mUploadOption.directory;
        final String fileCretatedTime = mJobCards.fileName;
        final String mJcNumberInFileName = mJobCards.moduleId;
        final String combinedFtpStationIdInFileName = mJobCards.stationId;
        // The name is built once, so the upload and the share request that follows use the same
        // remote path.
        final String fileName = getImageNameFTP();

        try {
            final File file = FileHandler.getFile(imageData);
            mClient = OwnCloudClientManager.getOwnCloudClient(this, mUploadOption);

            if (mClient != null) {

                //Created Root directory Like Multitool/Jobcard/Example/
                String rootDirectory = "Multitool/Jobcard/";
                // The text "null" is treated like a missing directory, so only the base folder is
                // used.
                if (folderName == null || folderName.isEmpty() || folderName.equalsIgnoreCase("null")) {
                    rootDirectory = rootDirectory;
                } else {
                    rootDirectory = rootDirectory + folderName;
                }

                //Create folder based on moduleid
                if (mJcNumberInFileName == null || "0".equalsIgnoreCase(mJcNumberInFileName))
                    rootDirectory = rootDirectory;
                else if (rootDirectory.isEmpty() || rootDirectory.equalsIgnoreCase("null"))
                    rootDirectory = rootDirectory;
                else
                    rootDirectory = rootDirectory + "/" + mJcNumberInFileName;

                //Create folder based on stationid
                if (combinedFtpStationIdInFileName == null || "0".equalsIgnoreCase(combinedFtpStationIdInFileName))
                    rootDirectory = rootDirectory;
                else
                    rootDirectory = rootDirectory + "/" + combinedFtpStationIdInFileName;

                //Create folder based on file name
                if (fileCretatedTime == null || "0".equalsIgnoreCase(fileCretatedTime))
                    rootDirectory = rootDirectory;
                else
                    rootDirectory = rootDirectory + "/" + fileCretatedTime;

                // A final copy is needed because the anonymous listener below reads the path.
                final String targetDirectory = rootDirectory;

                ExistenceCheckRemoteOperation existenceCheckRemoteOperation =
                        new ExistenceCheckRemoteOperation(targetDirectory, false);
                // The same listener object is passed to every later operation in the chain, so
                // this one callback runs each step and tells them apart by the operation's class;
                // the main-looper handler delivers every callback on the main thread, where the
                // start task's onPostExecute also runs.
                existenceCheckRemoteOperation.execute(mClient, new OnRemoteOperationListener() {
                    @Override
                    public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {
                        // onDestroy may have cleared the client while an operation was running.
                        if (mClient == null) {
                            mClient = OwnCloudClientManager.getOwnCloudClient(ImageUploadForeGroundService.this, mUploadOption);
                        }
                        //We will upload it if the folder is exist or we need to create folder for the file.
                        if (operation instanceof ExistenceCheckRemoteOperation) {
                            if (result.isSuccess()) {
                                if (file != null) {
                                    final UploadRemoteFileOperation uploadOperation =
                                            new UploadRemoteFileOperation(file.getAbsolutePath(), targetDirectory + "/" + fileName,
                                                    "image/jpeg", "");

                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    //If the image file is not available, we will update CallBack with
                                    // null value.
                                    updateImagePath(null);
                                }
                            } else {
                                //We can create folder directory for current Jobcard.
                                CreateRemoteFolderOperation createRemoteFolderOperation =
                                        new CreateRemoteFolderOperation(targetDirectory, true);
                                // Created with full-path creation, so missing parent folders of
                                // the nested path are made too, and the callback then goes to the
                                // CreateRemoteFolderOperation branch.
                                createRemoteFolderOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                            }
                        } else if (operation instanceof CreateRemoteFolderOperation) {
                            //If current jobcard directory is created, we can
                            // proceed with image upload.
                            if (result.isSuccess()) {
                                if (file != null) {
                                    UploadRemoteFileOperation uploadOperation =
                                            new UploadRemoteFileOperation(file.getAbsolutePath(), targetDirectory + "/" + fileName, "image/jpeg", "");
                                    uploadOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                                } else {
                                    //If the image file is not available, we will update CallBack with
                                    // null value.
                                    updateImagePath(null);
                                }
                            } else {
                                //If current jobcard directory creation failed, we will update CallBack with
                                // null value.
                                updateImagePath(null);
                            }
                        } else if (operation instanceof UploadRemoteFileOperation) {

                            if (result.isSuccess()) {

                                //Create a public share link for the uploaded image.
                                CreateRemoteShareOperation createRemoteShareOperation = new CreateRemoteShareOperation(targetDirectory + "/" + fileName, ShareType.PUBLIC_LINK, "", false, "", 1);
                                // A successful upload goes on to a share for the same remote path,
                                // and its result comes back to this listener as the last step.
                                createRemoteShareOperation.execute(mClient, this, new Handler(Looper.getMainLooper()));
                            } else {
                                //If image upload failed, we will update CallBack with
                                // null value.
                                updateImagePath(null);
                            }
                        } else if (operation instanceof CreateRemoteShareOperation) {
                            if (result.isSuccess()) {
                                // Only the first share returned is used for the link.
                                ShareParserResult shareParserResult = (ShareParserResult) result.getData();
                                //Downloadable link is the share link followed by /download
                                OCShare ocShare = (OCShare) shareParserResult.getShares().get(0);
                                updateImagePath(ocShare.getShareLink() + "/download");
                            } else {
                                //If share link creation failed for current jobcard, we will update CallBack with
                                // null value.
                                updateImagePath(null);
                            }
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                //If client is not found for current ownclud details, we will update CallBack with
                // null value.
                updateImagePath(null);
            }
        } catch (Exception e) {
            // Exceptions from file lookup, client setup or starting the check end the chain with a
            // null URL, so the finally block in updateImagePath still schedules the next scan.
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            //If error occurred in uploading image to owncloud, we will update CallBack with
            // null value.
            updateImagePath(null);
            e.printStackTrace();
        }
    }

    /**
     * Ends one upload chain; with a non-null url and an inactive stored record it puts the link on
     * the picked procedure, clears its data so later scans skip it, puts it back in the list and
     * reports it to the webhook.
     */
    private void updateImagePath(String url) {
        JobCard jobCard2 = null;
        try {
            // The checks go image, then barcode, then multi-image, but only one of those fields is
            // set after a scan; the size check keeps set() from going out of range if the list has
            // shrunk.
            if (image != null && !mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mPosition1 && url != null) {
                image.setImageUrl(url);
                // Clearing the data is what moves the loop on; if the data were kept, the same
                // item would be picked again on the next scan.
                image.setImageData(null);
                jobCard.getProcedures().set(mPosition1, image);
                jobCard2 = jobCard;
                WebHookManager.sendMessageToWebhook(" userID " + jobCard2.getUserId() + " jobcardid " + jobCard2.getId() + " customer " + jobCard2.getCustomer() + " imageUrl " + image.getImageUrl() + " report Url " + jobCard2.getReportURL() + " date " + jobCard2.getDateTime(), "Image upload  ", Preferences.getUserName(this), image.getImageUrl(), jobCard2.getId().toString(), jobCard2.getReportURL());
            } else if (barCode != null && !mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mPosition2 && url != null) {
                barCode.setImageUrl(url);
                barCode.setImageData(null);
                jobCard.getProcedures().set(mPosition2, barCode);
                jobCard2 = jobCard;
                WebHookManager.sendMessageToWebhook(" userID " + jobCard2.getUserId() + " jobcardid " + jobCard2.getId() + " customer " + jobCard2.getCustomer() + " imageUrl " + barCode.getImageUrl() + " report Url " + jobCard2.getReportURL() + " date " + jobCard2.getDateTime(), "Scanned image upload  ", Preferences.getUserName(this), barCode.getImageUrl(), jobCard2.getId().toString(), jobCard2.getReportURL());
            } else if (multipleImages != null && !mJobCards.isActive && jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > mMiPosition && url != null) {
                // Guards the item index, which CheckAndGetUploadData set for this same list object
                // during the scan.
                if (imageItemsList != null && imageItemsList.size() > 0 && mImageItemPosition < imageItemsList.size()) {
                    imageItemsList.get(mImageItemPosition).setImageUrl(url);
                    imageItemsList.get(mImageItemPosition).setImageData(null);
                    multipleImages.setImageItemsList(imageItemsList);
                    jobCard.getProcedures().set(mMiPosition, multipleImages);
                    jobCard2 = jobCard;
                    WebHookManager.sendMessageToWebhook(" userID " + jobCard2.getUserId() + " jobcardid " + jobCard2.getId() + " customer " + jobCard2.getCustomer() + " imageUrl " + imageItemsList.get(mImageItemPosition).getImageUrl() + " report Url " + jobCard2.getReportURL() + " date " + jobCard2.getDateTime(), "Multiple image upload  ", Preferences.getUserName(this), imageItemsList.get(mImageItemPosition).getImageUrl(), jobCard2.getId().toString(), jobCard2.getReportURL());
                }
            }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        } finally {
            // The rescan runs in finally, so it follows success, failure and exceptions alike. The
            // loop ends when uploadImages finds nothing left with image data, or when the stored
            // job card is active. Because a
            // failed item keeps its data, a persistent failure makes it retry every five seconds.
            if (mJobCards.isActive) {
                // When the stored record is active, the url is not written and the service stops
                // here without the completion steps.
                stopSelf();
            } else if (jobCard != null && jobCard.getProcedures() != null && jobCard.getProcedures().size() > 0) {
                // The handler binds to the calling thread's looper; every call of this method
                // comes from the main thread, through onPostExecute or the main-looper operation
                // callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadImages(jobCard.getProcedures());
                    }
                }, 5 * 1000);
            }
        }
    }

    /**
     * Builds the remote file name from the formatted current time and the stored app version name,
     * with a .jpg extension.
     */
    private String getImageNameFTP() {
        String versionName = Preferences.getVersionName(this);
        return "IMG_" + com.quanetro.procedures.utilities.Methods.fromMilliTo(System.currentTimeMillis()) + "_android_" + versionName + ".jpg";
    }


    @Override
    public void onDestroy() {
        // Clears the client shared through OwnCloudClientManager as well as the local field, so
        // the next service start gets a fresh client.
        OwnCloudClientManager.setClientNull();
        mClient = null;
        super.onDestroy();
    }

    /**
     * Marks the stored record as synced with images uploaded and no error, then finishes the
     * service.
     */
    private class DBUpdateImageUploadSuccess extends AsyncTask<MyJobCards, Void, Boolean> {

        @Override
        protected Boolean doInBackground(MyJobCards... params) {
            // The record is saved only when the job card database preference is on; the field
            // mJobCards is changed, which is the same object passed as params[0].
            if (Preferences.getJobCardDb(ImageUploadForeGroundService.this) && params[0] != null) {
                mJobCards.isSyncing = false;
                mJobCards.isImagesUploaded = true;
                mJobCards.isError = false;
                mJobCards.save();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSyncedSuccessfully) {
            // Runs whether or not the record was saved, so the file and the completion event are
            // written and sent even when the database step is skipped.
            com.quanetro.procedures.utilities.Methods.writeToFile(ImageUploadForeGroundService.this, mJobCards.fileName, jobCard);
            RxBus.send("com.quanetro.gnrgymultitoolapp.image_upload_complete");
            stopSelf();
        }
    }

    /**
     * Loads the stored record whose file name equals the job card id, then starts the first scan
     * on the main thread.
     */
    private class GetJobcardFromDbAndStart extends AsyncTask<Void, Void, MyJobCards> {

        @Override
        protected MyJobCards doInBackground(Void... params) {
            // Takes the first matching row in date_Updated order; no match returns null, which
            // stops the service.
            MyJobCards mJobCards = Select.from(MyJobCards.class).where("file_Name = " + jobCard.getId())
                    .orderBy("date_Updated").first();
            return mJobCards;
        }

        @Override
        protected void onPostExecute(MyJobCards myJobCards) {
            super.onPostExecute(myJobCards);
            if (myJobCards != null) {
                // The field must be set before the scan, because the upload path and the isActive
                // checks read it.
                mJobCards = myJobCards;
                uploadImages(jobCard.getProcedures());
            } else {
                stopSelf();
            }
        }
    }
}
