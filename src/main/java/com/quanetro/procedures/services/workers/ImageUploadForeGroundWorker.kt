/*
 * Uploads the pending images of one job card to an ownCloud server as a WorkManager foreground
 * job, one image per pass, and replaces each local image path with a public download link. doWork
 * parses the job card and upload option from input data, starts a background lookup of the stored
 * MyJobCards row, then publishes progress every 1.5 seconds while the upload chain runs in
 * main-looper callbacks. Each pass of uploadImages(list) picks the first item still holding local
 * image data, records it and its position in shared fields, and hands the path to
 * uploadImages(String), which checks or creates the remote folder, uploads, shares and calls
 * updateImagePath. updateImagePath writes the link back and schedules the next pass. When a pass
 * finds nothing left, DBUpdateImageUploadSuccess saves the row, writes the job card file and sets
 * the flag that lets doWork return.
 */
package com.quanetro.procedures.services.workers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import co.quanetro.apputils.Methods
import co.quanetro.apputils.Preferences
import com.quanetro.applogger.AppLogger
import com.quanetro.dbmodule.dbmodels.MyJobCards
import com.quanetro.dbmodule.dbmodels.UploadOption
import com.quanetro.procedures.managers.JobCardManager
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.procedures.models.BarCode
import com.quanetro.procedures.models.BaseClass
import com.quanetro.procedures.models.Image
import com.quanetro.procedures.models.ImageItems
import com.quanetro.procedures.models.JobCard
import com.quanetro.procedures.models.MultipleImages
import com.quanetro.procedures.utilities.FileHandler
import com.quanetro.procedures.utilities.OwnCloudClientManager
import com.quanetro.procedures.utilities.RxBus
import com.orm.query.Select
import com.owncloud.android.lib.common.OwnCloudClient
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener
import com.owncloud.android.lib.common.operations.RemoteOperation
import com.owncloud.android.lib.common.operations.RemoteOperationResult
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation
import com.owncloud.android.lib.resources.files.ExistenceCheckRemoteOperation
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation
import com.owncloud.android.lib.resources.shares.CreateRemoteShareOperation
import com.owncloud.android.lib.resources.shares.OCShare
import com.owncloud.android.lib.resources.shares.ShareParserResult
import com.owncloud.android.lib.resources.shares.ShareType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Its fields carry one run's state between doWork, coroutine blocks on defaultScope and ownCloud
 * callbacks on the main looper, so each pass relies on the previous one having ended.
 */
class ImageUploadForeGroundWorker(var appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params){
    companion object {
        const val TAG = "ImageUploadForeGround"
        /**
         * Pause between progress ticks; with 101 ticks in doWork, the worker waits at most 101 ×
         * 1500 ms = 151.5 seconds for the uploads.
         */
        private const val DELAY_DURATION = 1500L
    }
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Runs the database lookup and the final save; nothing here cancels this scope, so its blocks
     * are not tied to doWork returning.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    /**
     * Fetched again for every single-file upload and cleared by onDestroy, which is why the
     * callback fetches it again when it finds null.
     */
    private var mClient: OwnCloudClient? = null
    /**
     * Set by DBUpdateImageUploadSuccess once a pass finds nothing left; doWork polls it after each
     * tick so it can return early.
     */
    private var isImageUploaded = false
    /**
     * Set when doWork's tick loop runs out; the delayed retry in updateImagePath checks it, so no
     * new pass starts after that.
     */
    private var isWorkFinished = false
    override suspend fun doWork(): Result {
        Log.d(TAG, "Start job")
        val jobcardRaw = inputData.getString("KEY_JOB_CARD")
        val uploadString = inputData.getString("KEY_UPLOAD_OPTION")
        jobCard = JobCardManager.parseJobcardDebug(jobcardRaw)
        mUploadOption = JobCardManager.parseUploadOption(uploadString)

        // If either parse result is null, the job ends with success, so WorkManager does not run
        // it again.
        if(jobCard == null || mUploadOption == null) {
            Log.d(TAG, "Finish job")
            return Result.success()
        }
        // Launches the lookup and first pass on defaultScope without waiting, so the foreground
        // notification and tick loop below start while the database query may still be running.
        GetJobcardFromDbAndStart()


        //The Work being done
        val mForegroundInfo = ForegroundInfo(8901,Methods.getForegroundNotification(appContext))
        // The same id 8901 is reused in showProgress, so each tick replaces this notification
        // rather than adding one.
        setForeground(mForegroundInfo)

        // Progress here is time-based: i counts ticks from 0 to 100 and is published under
        // "JobcardUpload"; it is not the share of images uploaded. The loop only waits, while
        // uploads advance through callbacks and the 5-second retries.
        for (i in 0..100) {
            val data = Data.Builder().put("JobcardUpload", i).build()
            setProgress(data)
            showProgress(i)

            delay(DELAY_DURATION)
            // Returning here skips setting isWorkFinished, but no pass is pending then, because
            // the flag is only set after a pass found nothing to upload.
            if(isImageUploaded)
                return Result.success()
        }
        // An upload still in flight may still finish and write its link, but the delayed pass it
        // posts afterwards does nothing.
        isWorkFinished = true
        Log.d(TAG, "Finish job")
        return Result.success()
    }
    
    /**
     * The progress argument is not used; each call rebuilds the same notification under id 8901.
     */
    private suspend fun showProgress(progress: Int){
        setForeground(ForegroundInfo(8901,Methods.getForegroundNotification(appContext) ))
    }
    
    
    /**
     * One pass over the procedures. It stops at the first IMG, IMGS or BC item that still holds
     * local image data and starts an upload for that item alone; updateImagePath posts the next
     * pass once that upload ends. The upload only starts when uploadType equals "OwnCloud",
     * ignoring case, but the pass stops at the pending item either way.
     */
    private fun uploadImages(itemList: List<BaseClass>) {
        var imagePath: String? = ""
        var upLoadItem = false
        var baseClass: BaseClass?
        var imageItems: ImageItems?
        run foreach@{
            itemList.forEachIndexed { position, baseClassItem ->
                imagePath = ""
                // Reset at the start of each item so that, when the loop stops early, only the
                // field for the item in flight is set; updateImagePath picks its target by
                // checking image, then barCode, then multipleImages.
                image = null
                barCode = null
                multipleImages = null
                imageItemsList = mutableListOf()
                upLoadItem = false
                baseClass = baseClassItem
                when (baseClass!!.type) {
                    "IMG" -> {
                        //do Image uploading
                        image = baseClass as Image
                        // An image counts as pending only when its data has more than 5
                        // characters. After a successful upload, updateImagePath sets the data to
                        // null, so the next pass moves past this item.
                        if (image?.imageData != null && image?.imageData?.length!! > 5) {
                            upLoadItem = true
                            mPosition1 = position
                            imagePath = image?.imageData
                        }
                        if (upLoadItem) {
                            if (mUploadOption!!.uploadType.equals("OwnCloud", ignoreCase = true)) {
                                if (imagePath?.isNotEmpty() == true)
                                    // The String argument selects the single-file overload below.
                                    uploadImages(imagePath!!)
                            }
                            // Leaves the whole run block, not just this item, so at most one
                            // upload is started per pass.
                            return@foreach
                        }
                    }
                    "IMGS" -> {
                        //do Image uploading
                        multipleImages = baseClass as MultipleImages
                        imageItemsList = multipleImages?.imageItemsList
                        if (imageItemsList != null && imageItemsList!!.size > 0) {
                            // Gets the first sub-item with pending data and its index in
                            // mImageItemPosition; null means every sub-item is done, and the loop
                            // moves on to the next procedure.
                            imageItems = checkAndGetUploadData(imageItemsList!!)
                            if (imageItems != null) {
                                upLoadItem = true
                                mMiPosition = position
                                if("OwnCloud".equals(mUploadOption?.uploadType, ignoreCase = true)) {
                                    uploadImages(imageItems!!.imageData)
                                }
                                return@foreach
                            }
                        }
                    }
                    "BC" -> {
                        barCode = baseClass as BarCode
                        // Barcode images use a lower threshold than IMG items, more than 4
                        // characters. For example, data "a.jpg" (5 characters) is pending here but
                        // would not be for an IMG item.
                        if (barCode?.imageData != null && barCode?.imageData?.length!! > 4) {
                            upLoadItem = true
                            mPosition2 = position
                            imagePath = barCode?.imageData
                        }
                        if (upLoadItem) {
                            if ("OwnCloud".equals(mUploadOption?.uploadType, ignoreCase = true)) {
                                if (imagePath?.isNotEmpty() == true)
                                    uploadImages(imagePath!!)
                            }
                            return@foreach
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        // upLoadItem is true only when the loop stopped at a pending item. After a full run, or on
        // an empty list, it is false: no item holds image data over the thresholds, so the job
        // card is marked uploaded.
        if(!upLoadItem) {
            mJobCards?.let { DBUpdateImageUploadSuccess(it) }
        }
    }
    
    /**
     * Example: sub-items with data null, "abc" and "/sdcard/a.jpg" yield the third item and set
     * mImageItemPosition to 2, because "abc" has only 3 characters.
     */
    private fun checkAndGetUploadData(imageItemsList: List<ImageItems>): ImageItems? {
        var item: ImageItems
        var imageItems: ImageItems? = null
        run forLoop@ {
            imageItemsList.indices.forEach { i ->
                item = imageItemsList[i]
                if (item.imageData != null && item.imageData.length > 5) {
                    imageItems = item
                    mImageItemPosition = i
                    return@forLoop
                }
            }
        }
        return imageItems
        
    }

    /**
     * Loads the MyJobCards row whose file_Name equals the job card id, taking the first row after
     * an ascending sort on date_Updated, and starts the first pass. When no row matches, mJobCards
     * stays null, nothing is uploaded and doWork runs all its ticks.
     */
    private fun GetJobcardFromDbAndStart() {
        var jc: MyJobCards? = null

        defaultScope.launch {
            jc =
                Select.from(MyJobCards::class.java)
                    .where("file_Name = ${jobCard?.id}")
                    .orderBy("date_Updated").first() as MyJobCards?
            mJobCards = jc ?: return@launch

            // Null procedures also end the block without a pass, so DBUpdateImageUploadSuccess is
            // not reached.
            jobCard?.procedures?.let {
                uploadImages(it)
            }
        }

    }
    
    /**
     * Uploads one local file and turns it into a public link through a chain of ownCloud
     * operations: existence check, folder creation if needed, upload, then share. A successful
     * share calls updateImagePath with the link, and each failure branch calls it with null.
     */
    private fun uploadImages(imagePath: String) {
        val ftpPath = mUploadOption?.directory
        val jobId = mJobCards?.fileName
        val moduleId = mJobCards?.moduleId
        val stationId = mJobCards?.stationId

        val imagePathUrl = "Multitool/Jobcard/"
        var finalPath: String
        val ftpImageName: String
        var imageFile: File? = null
        // The name is fixed once here, so the upload and the share refer to the same remote file.
        ftpImageName = getImageNameFTP()
        try {
            imageFile = FileHandler.getFile(imagePath)
            mClient = OwnCloudClientManager.getOwnCloudClient(
                appContext,
                mUploadOption
            )
            if (mClient != null) {
                // Builds the remote folder from the upload option's directory, then the module,
                // station and job file name, skipping any that are null or "0". Example: directory
                // "site", moduleId "M1", stationId "0" and fileName "42" give
                // "Multitool/Jobcard/site/M1/42".
                finalPath = when {
                    // A directory stored as the text "null", in any case, counts as absent, which
                    // leaves the base path with its trailing slash.
                    !ftpPath.isNullOrEmpty() && "null".equals(ftpPath, ignoreCase = true).not() -> {
                        "$imagePathUrl$ftpPath"
                    }
                    else -> {
                        imagePathUrl
                    }
                }
                if (moduleId != null && !"0".equals(moduleId, ignoreCase = true)) {
                    finalPath = if (finalPath.isNotEmpty() && !"null".equals(finalPath, ignoreCase = true))
                        "$finalPath/$moduleId"
                    else
                        moduleId
                }
                if (stationId != null && !"0".equals(stationId, ignoreCase = true)) {
                    finalPath = "$finalPath/$stationId"
                }
                if (jobId != null && !"0".equals(jobId, ignoreCase = true)) {
                    finalPath = "$finalPath/$jobId"
                }

                // Copied into vals so the listener captures fixed values for this upload.
                val mImageFile = imageFile
                val uploadDirectory = finalPath
                // The same listener object is passed as this to every later step, so each step's
                // result comes back here and is told apart by the operation's type in the when
                // below. Each step is given a main-looper Handler for its callback.
                ExistenceCheckRemoteOperation(finalPath, false)
                    .execute(mClient, object : OnRemoteOperationListener {
                        override fun onRemoteOperationFinish(
                            remoteOperation: RemoteOperation<*>?,
                            remoteOperationResult: RemoteOperationResult<*>
                        ) {
                            // onDestroy can clear mClient between steps, so the client is fetched
                            // again before the next execute.
                            if(mClient == null)
                                mClient = OwnCloudClientManager.getOwnCloudClient(appContext, mUploadOption)
                            when (remoteOperation) {

                                is ExistenceCheckRemoteOperation -> {
                                    if (remoteOperationResult.isSuccess) {
                                        if (mImageFile != null)
                                            UploadRemoteFileOperation(
                                                mImageFile.absolutePath,
                                                "$uploadDirectory/$ftpImageName",
                                                "image/jpeg",
                                                ""
                                            ).execute(
                                                mClient,
                                                this,
                                                Handler(Looper.getMainLooper())
                                            )
                                        else
                                            updateImagePath(null)
                                    } else {
                                        // The true argument asks for parent folders to be created
                                        // as well, so a missing path such as site/M1/42 is made in
                                        // one call.
                                        CreateRemoteFolderOperation(uploadDirectory, true).execute(
                                            mClient,
                                            this,
                                            Handler(Looper.getMainLooper())
                                        )
                                    }
                                }

                                is CreateRemoteFolderOperation -> {
                                    if (remoteOperationResult.isSuccess) {
                                        if (mImageFile != null)
                                            UploadRemoteFileOperation(
                                                mImageFile.absolutePath,
                                                "$uploadDirectory/$ftpImageName",
                                                "image/jpeg",
                                                ""
                                            ).execute(
                                                mClient,
                                                this,
                                                Handler(Looper.getMainLooper())
                                            )
                                        else
                                            updateImagePath(null)
                                    } else {
                                        updateImagePath(null)
                                    }
                                }

                                is UploadRemoteFileOperation -> {
                                    if (remoteOperationResult.isSuccess) {
                                        // Shares the uploaded file, under the same remote path
                                        // used for the upload, as a public link.
                                        CreateRemoteShareOperation(
                                            "$uploadDirectory/$ftpImageName",
                                            ShareType.PUBLIC_LINK,
                                            "",
                                            false,
                                            "",
                                            1
                                        ).execute(mClient, this, Handler(Looper.getMainLooper()))
                                    } else {
                                        updateImagePath(null)
                                    }
                                }

                                is CreateRemoteShareOperation -> {
                                    if (remoteOperationResult.isSuccess) {
                                        // Only the first returned share is used; its link with
                                        // "/download" appended becomes the URL stored on the item.
                                        val result = remoteOperationResult.data as ShareParserResult
                                        val url =
                                            "${(result.shares[0] as OCShare).shareLink}/download"
                                        updateImagePath(url)
                                    } else {
                                        updateImagePath(null)
                                    }
                                }
                            }

                        }
                    }, Handler(Looper.getMainLooper()))

            } else {
                // Without a client, the item fails like any other error, and the retry scheduled
                // by updateImagePath tries it again.
                updateImagePath(null)
            }

        } catch (e: Exception) {
            // Exceptions raised before the asynchronous chain starts, such as from getFile or
            // client creation, are logged and reported as a failed upload.
            AppLogger.addLog(
                "CaughtException",
                Preferences.getUserId(appContext),
                Methods.getAppVersion(appContext),
                AppLogger.getExceptionDetails(e),
                ""
            )
            updateImagePath(null)
            e.printStackTrace()
        }
    }
        
    /**
     * Writes the share URL into whichever item was marked in flight, then posts a webhook message.
     * Nothing is written when the url is null, when the stored job card is active, or when the
     * stored position is past the end of the list. The finally block schedules another pass,
     * unless the job card is active, so a failed item is tried again every 5 seconds until it
     * succeeds or the worker ends.
     */
    private fun updateImagePath(url: String?) {
        // Copied to locals so Kotlin can smart-cast them to non-null in the branches below, which
        // it does not do for mutable properties.
        val mImage = image
        val mBarCode = barCode
        val mMultipleImages = multipleImages
        val mImageItemsList = imageItemsList
        try {
            // Only the first non-null of image, barCode and multipleImages is written, which
            // matches the single item the pass stopped at. The size check keeps the recorded index
            // inside the procedures list.
            if (mImage != null && !mJobCards!!.isActive && jobCard?.getProcedures() != null && jobCard?.getProcedures()!!.size > mPosition1 && url != null) {
                mImage.imageUrl = url
                // Clearing imageData is what makes the next pass skip this item and move to the
                // next pending one.
                mImage.imageData = null
                // Writes the object back at the index recorded by uploadImages, so the job card
                // later written to file carries the link.
                jobCard?.getProcedures()!![mPosition1] = mImage
                val message =
                    StringBuilder(" userID ").append(jobCard!!.userId).append(" jobcardid ")
                        .append(jobCard?.id).append(" customer ").append(jobCard?.customer)
                        .append(" imageUrl ").append(mImage.imageUrl).append(" report Url ")
                        .append(jobCard?.reportURL).append(" date ").append(jobCard?.dateTime)
                        .toString()
                // Sent once per uploaded item, with the card's ids, the share link and the report
                // URL.
                WebHookManager.sendMessageToWebhook(
                    message,
                    "Image upload  ",
                    Preferences.getUserName(appContext),
                    mImage.imageUrl,
                    "${jobCard!!.id}",
                    jobCard!!.reportURL
                )
            } else if (mBarCode != null && !mJobCards!!.isActive && jobCard?.getProcedures() != null && jobCard?.getProcedures()!!.size > mPosition2 && url != null) {
                mBarCode.imageUrl = url
                mBarCode.imageData = null
                jobCard?.getProcedures()!![mPosition2] = mBarCode
                val message =
                    StringBuilder(" userID ").append(jobCard!!.userId).append(" jobcardid ")
                        .append(jobCard!!.id).append(" customer ").append(jobCard!!.customer)
                        .append(" imageUrl ").append(mBarCode.imageUrl).append(" report Url ")
                        .append(jobCard!!.reportURL).append(" date ").append(jobCard!!.dateTime)
                        .toString()
                WebHookManager.sendMessageToWebhook(
                    message,
                    "Scanned image upload  ",
                    Preferences.getUserName(appContext),
                    mBarCode.imageUrl,
                    "${jobCard!!.id}",
                    jobCard!!.reportURL
                )
            } else if (mMultipleImages != null && !mJobCards!!.isActive && jobCard?.getProcedures() != null && jobCard?.getProcedures()!!.size > mMiPosition && url != null) {
                // Guards the sub-item index recorded by checkAndGetUploadData; if it is out of
                // range, nothing is written and the sub-item stays pending.
                if (mImageItemsList != null && mImageItemsList.size > 0 && mImageItemPosition < mImageItemsList.size) {
                    mImageItemsList[mImageItemPosition].imageUrl = url
                    mImageItemsList[mImageItemPosition].imageData = null
                    mMultipleImages.setImageItemsList(mImageItemsList)
                    jobCard?.getProcedures()!![mMiPosition] = mMultipleImages
                    val message =
                        StringBuilder(" userID ").append(jobCard!!.userId).append(" jobcardid ")
                            .append(jobCard!!.id).append(" customer ").append(jobCard!!.customer)
                            .append(" imageUrl ").append(mImageItemsList[mImageItemPosition].imageUrl)
                            .append(" report Url ").append(jobCard!!.reportURL).append(" date ")
                            .append(jobCard!!.dateTime).toString()
                    WebHookManager.sendMessageToWebhook(
                        message,
                        "Multiple image upload  ",
                        Preferences.getUserName(appContext),
                        mImageItemsList[mImageItemPosition].imageUrl,
                        "${jobCard!!.id}",
                        jobCard!!.reportURL
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.addLog(
                "CaughtException",
                Preferences.getUserId(appContext),
                Methods.getAppVersion(appContext),
                AppLogger.getExceptionDetails(e),
                ""
            )
            e.printStackTrace()
        } finally {
            // Retry the remaining uploads after a short pause; an active card is not written, so
            // its pass ends here instead of uploading the same item again
            if (mJobCards?.isActive == true)
                isWorkFinished = true
            else if (jobCard?.getProcedures() != null && jobCard?.getProcedures()!!.size > 0)
                // The check runs when the 5000 ms delay ends, so a worker that finished or was
                // stopped in the meantime starts no new pass.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if (!isWorkFinished && !isStopped)
                        uploadImages(jobCard?.getProcedures()!!)
                }, 5000)
        }
    }
        
    /**
     * Making new name for image
     *
     * @return Name
     */
    private fun getImageNameFTP(): String {
        // The name joins "IMG_", fromMilliTo of the current time, "_android_", the app version
        // name and ".jpg".
        return "IMG_" + com.quanetro.procedures.utilities.Methods.fromMilliTo(System.currentTimeMillis()) + "_android_" + Preferences.getVersionName(
            appContext
        ) + ".jpg"
    }

    
        
    /**
     * Runs once no item is pending. The row flags are saved only when the job-card database
     * preference is on and a row was passed, but the job card file is written and the completion
     * event sent in every case. Setting isImageUploaded lets doWork return at its next tick, at
     * most 1.5 seconds later, and onDestroy then drops the ownCloud client.
     */
    private fun DBUpdateImageUploadSuccess(myJobCards: MyJobCards?) {
        defaultScope.launch {
            if (Preferences.getJobCardDb(appContext)) {
                if (myJobCards != null) {
                    // The flags are set on mJobCards, which is the same object the only caller
                    // passes in.
                    mJobCards?.isSyncing = false
                    mJobCards?.isImagesUploaded = true
                    mJobCards?.isError = false
                    mJobCards?.save()
                }
            }
            com.quanetro.procedures.utilities.Methods.writeToFile(
                appContext,
                mJobCards?.fileName,
                jobCard
            )
            RxBus.send("com.quanetro.gnrgymultitoolapp.image_upload_complete")
            isImageUploaded = true
            onDestroy()
        }

    }
    
    
    /**
     * jobCard holds the procedures updated in memory as links come in; mJobCards is the stored row
     * found for it and gives the remote path parts.
     */
    private var jobCard: JobCard? = null
    private var mUploadOption: UploadOption? = null
    private var mJobCards: MyJobCards? = null
    private var image: Image? = null
    private var barCode: BarCode? = null
    private var multipleImages: MultipleImages? = null
    private var imageItemsList: List<ImageItems>? = null
    /**
     * Indexes recorded by uploadImages for the item in flight: mPosition1 for an IMG item,
     * mPosition2 for a BC item, mMiPosition for an IMGS item and mImageItemPosition for its
     * sub-item. updateImagePath writes back at these.
     */
    private var mMiPosition = 0
    private var mPosition1 = 0
    private var mPosition2 = 0
    private var mImageItemPosition = 0
    /**
     * Clears the shared client held by OwnCloudClientManager as well as this worker's reference; a
     * later upload step fetches a new one.
     */
    fun onDestroy() {
        OwnCloudClientManager.setClientNull()
        mClient = null
    }
    
    
}
