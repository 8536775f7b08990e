/*
 * Runs as a WorkManager foreground worker that uploads a job card's local videos to an ownCloud
 * server one at a time and stores the public share link of each. doWork parses the card and upload
 * option from the input data and looks up the matching MyJobCards row on a background scope. After
 * that it only ticks progress while the upload chain runs on its own. Each pass of
 * getVideoAndUpload picks the first video entry that still has a local path, uploadVideos chains
 * the remote calls through one listener, and updateVideoPath stores the link and schedules the
 * next pass. When no such entry remains, DBUpdateVideoUploadSuccess marks the row and sets
 * isVideoUploaded, which lets doWork return success; isWorkEnded stops any passes still pending.
 */
package com.quanetro.procedures.services.workers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import co.quanetro.apputils.Methods
import co.quanetro.apputils.Preferences
import com.quanetro.applogger.AppLogger
import com.quanetro.dbmodule.dbmodels.MyJobCards
import com.quanetro.dbmodule.dbmodels.UploadOption
import com.quanetro.procedures.managers.JobCardManager
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.procedures.models.BaseClass
import com.quanetro.procedures.models.JobCard
import com.quanetro.procedures.models.VideoAbility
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
import com.owncloud.android.lib.resources.shares.ShareParserResult
import com.owncloud.android.lib.resources.shares.ShareType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoUploadForegroundWorker (var appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Runs the database lookup and the final bookkeeping. Coroutines launched here are not
     * children of doWork, so they run independently of the worker's own coroutine.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    companion object {
        const val TAG = "VideoUploadWorker"
        private const val DELAY_DURATION = 1500L
    }

    /**
     * Parsed from KEY_JOB_CARD. Its procedures list is scanned for videos, updated with share
     * links, and written to file on completion.
     */
    private var jobCard: JobCard? = null
    private var mUploadOption: UploadOption? = null
    /**
     * Matched by file_Name against the job card id. It supplies the remote path segments and the
     * isActive flag that halts the scans.
     */
    private var mJobCards: MyJobCards? = null
    /**
     * Index in jobCard.procedures of the video being uploaded; updateVideoPath writes the updated
     * entry back at this index.
     */
    private var mPosition: Int = 0
    /**
     * Set on the background scope by DBUpdateVideoUploadSuccess and polled by the doWork loop
     * after each delay.
     */
    private var isVideoUploaded: Boolean = false
    /**
     * The entry currently being uploaded. It is reset at each scan iteration, so after a scan with
     * no pending video it holds null or the last VDO entry checked.
     */
    private var videoAbility: VideoAbility? = null
    /**
     * Obtained from OwnCloudClientManager for each upload and cleared by onDestroy.
     */
    var mClient: OwnCloudClient? = null
    /**
     * Parent directory of the most recently uploaded local file, deleted once all videos are done.
     */
    private var videoparentFolder: String? = null
    /**
     * Written by doWork and updateVideoPath and read by the delayed rescans on the main thread, so
     * it is volatile so that every thread sees the latest value.
     */
    @Volatile
    private var isWorkEnded: Boolean = false

    override suspend fun doWork(): Result {
            Log.d(TAG, "Start job")
            val jobCardString = inputData.getString("KEY_JOB_CARD")
            val uploadOptionString = inputData.getString("KEY_UPLOAD_OPTION")

            jobCard = JobCardManager.parseJobcardDebug(jobCardString)
            mUploadOption = JobCardManager.parseUploadOption(uploadOptionString)

            // Builds the notification once before the input check; the result is not used here.
            Methods.getForegroundNotification(appContext)

            // Returns success rather than retry, so WorkManager does not rerun work whose input
            // cannot be parsed.
            if (jobCard == null || mUploadOption == null) {
                Log.d(TAG, "Finish job")
                return Result.success()
            }

            // Starts the lookup and upload chain asynchronously and returns at once; the loop
            // below only waits on its outcome.
            GetJobcardFromDbAndStart()

            val foregroundNotification = Methods.getForegroundNotification(appContext)
            val foregroundInfo = ForegroundInfo(8901, foregroundNotification)

            // Promotes the worker to a foreground service with notification id 8901 for the long
            // wait below.
            setForeground(foregroundInfo)
            // Ticks every 1.5 s for at most 101 steps, about 150 seconds, while the upload chain
            // runs on other scopes; it returns early only when DBUpdateVideoUploadSuccess has set
            // isVideoUploaded, and otherwise ends the scan chain and asks for a retry when the
            // ticks run out.
            for (progress in 0..100) {

                // Publishes 0 to 100 under JobcardUpload for observers of the work. The value
                // counts elapsed ticks, not bytes uploaded.
                val data = workDataOf("JobcardUpload" to progress)
                setProgress(data)

                showProgress(progress)

                delay(DELAY_DURATION)
                if (isVideoUploaded) return Result.success()
            }
            // Stops any rescan still posted on the main thread before the retry reruns the whole
            // work.
            isWorkEnded = true
            Log.d(TAG, "Finish job")
            return Result.retry()
    }

    /**
     * Re-posts the foreground notification under the same id 8901 on each tick; the progress
     * argument is not passed into the notification.
     */
    private suspend fun showProgress(progress: Int) {
        val foregroundNotification = Methods.getForegroundNotification(appContext)
        val foregroundInfo = ForegroundInfo(8901, foregroundNotification)

        setForeground(foregroundInfo)
    }

    /**
     * If no row matches, nothing is started, so doWork runs until its ticks run out and then asks
     * for a retry.
     */
    private fun GetJobcardFromDbAndStart() {
        defaultScope.launch {
            // Sugar ORM query that takes the first row for this card id, ordered by date_Updated.
            val myJobCards = Select.from(MyJobCards::class.java)
                    .where("file_Name = " + jobCard?.id)
                    .orderBy("date_Updated").first()

            if (myJobCards != null) {
                mJobCards = myJobCards

                jobCard?.procedures?.let {
                    getVideoAndUpload(it)
                }
            }
        }
    }

    /**
     * Handles at most one entry per call: the first VDO entry whose videoData is longer than five
     * characters, then breaks. Later entries are reached only through the rescan that
     * updateVideoPath posts after this entry's chain ends. Only the upload type OwnCloud, in any
     * case, starts an upload. When no such entry is left, the job is finished through
     * DBUpdateVideoUploadSuccess.
     */
    private fun getVideoAndUpload(baseClasses: List<BaseClass>) {
        var flag = false
        val videoPoint = baseClasses.size
        for (i in 0 until videoPoint) {
            videoAbility = null
            if (baseClasses[i].type != null) {
                if (baseClasses[i].type == "VDO") {
                    // The cast relies on the VDO type tag alone.
                    videoAbility = baseClasses[i] as VideoAbility
                    if (videoAbility!!.videoData != null) {
                        if (videoAbility!!.videoData!!.length > 5) {
                            mPosition = i
                            if (mUploadOption?.uploadType.equals("OwnCloud", ignoreCase = true)) {
                                val refNo = mJobCards?.id
                                val path = "/MultiTool/$refNo/videos"
                                // Builds /MultiTool/<row id>/videos locally. Only a null result
                                // matters here; the returned directory is not used for the upload.
                                val videosFile = FileHandler.createVideoDirectory(appContext, path, ".mp4")
                                if (videosFile != null) {
                                    videoAbility?.videoData?.let { uploadVideos(it) }
                                } else {
                                    // Schedules the same scan again when the local video directory
                                    // cannot be created.
                                    updateVideoPath(null)
                                }
                            }
                            flag = true
                            break
                        }
                    }
                }
            }
        }

        // Reached only when the list had no pending video, including an empty list.
        if (!flag) {
            mJobCards?.let { DBUpdateVideoUploadSuccess(it) }
        }
    }

    /**
     * Builds the remote folder from the upload option and row fields, then chains asynchronous
     * ownCloud operations through one listener: existence check, folder creation when the folder
     * is missing, upload, and public share. Each callback runs on the main looper and dispatches
     * on the caller's type. A failed step reports null to updateVideoPath, which retries the same
     * video 5 s later.
     */
    private fun uploadVideos(imagePath: String) {
        val directory = mUploadOption?.directory
        val surveyId = mJobCards?.fileName
        val sapId = mJobCards?.moduleId
        val opNo = mJobCards?.stationId
        // Computed once, so the upload and the share both refer to the same remote file name.
        val imageName = getImageNameFTP()
        try {
            val file = FileHandler.getFile(imagePath)
            videoparentFolder = file?.parent

            mClient = OwnCloudClientManager.getOwnCloudClient(appContext, mUploadOption)
            if (mClient != null) {
                // With directory Site, sapId 12, opNo 3 and fileName abc, the path becomes
                // Multitool/Jobcard/Site/12/3/abc. A directory that is null, empty or the text
                // null is left out, and so is any other segment that is null or 0.
                var remotePath = "Multitool/Jobcard/"
                if (directory != null && directory.isNotEmpty() && !directory.equals("null", ignoreCase = true)) {
                    remotePath += directory
                }

                if (sapId != null && !"0".equals(sapId, ignoreCase = true)) {
                    if (remotePath.isNotEmpty() && !remotePath.equals("null", ignoreCase = true)) {
                        remotePath += "/"
                        remotePath += sapId
                    } else {
                        remotePath = sapId
                    }
                }

                if (opNo != null && !"0".equals(opNo, ignoreCase = true)) {
                    remotePath += "/"
                    remotePath += opNo
                }

                if (surveyId != null && !"0".equals(surveyId, ignoreCase = true)) {
                    remotePath += "/"
                    remotePath += surveyId
                }

                // A val copy of the var remotePath, so the listener can capture it.
                val finalRemotePath = remotePath
                val existenceCheckRemoteOperation = ExistenceCheckRemoteOperation(remotePath, false)
                existenceCheckRemoteOperation.execute(mClient, object : OnRemoteOperationListener {
                    override fun onRemoteOperationFinish(caller: RemoteOperation<*>?, result: RemoteOperationResult<*>) {
                        if (caller is ExistenceCheckRemoteOperation) {
                            if (result.isSuccess) {
                                if (file != null && mClient != null) {
                                    val uploadRemoteFileOperation = UploadRemoteFileOperation(
                                            file.absolutePath,
                                            "$finalRemotePath/$imageName", "image/jpeg", ""
                                    )
                                    // Passes the same listener, so the upload's result comes back
                                    // to this object and is routed by the
                                    // UploadRemoteFileOperation branch.
                                    uploadRemoteFileOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    updateVideoPath(null)
                                }
                            } else {
                                // The true flag asks the library to create missing parent folders
                                // as well.
                                val createRemoteFolderOperation = CreateRemoteFolderOperation(
                                        finalRemotePath, true)
                                createRemoteFolderOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                            }
                        } else if (caller is CreateRemoteFolderOperation) {
                            if (result.isSuccess) {
                                if (file != null && mClient != null) {
                                    val uploadRemoteFileOperation = UploadRemoteFileOperation(
                                            file.absolutePath, "$finalRemotePath/$imageName",
                                            "image/jpeg", ""
                                    )
                                    uploadRemoteFileOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    updateVideoPath(null)
                                }
                            } else {
                                updateVideoPath(null)
                            }
                        } else if (caller is UploadRemoteFileOperation) {
                            if (result.isSuccess) {
                                if (mClient != null) {
                                    val createRemoteShareOperation =
                                            CreateRemoteShareOperation("$finalRemotePath/$imageName", ShareType.PUBLIC_LINK,
                                                    "", false, "", 1
                                            )
                                    // Requests a public link for the uploaded file. The stored URL
                                    // is that link with /download appended.
                                    createRemoteShareOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    updateVideoPath(null)
                                }
                            } else {
                                updateVideoPath(null)
                            }
                        } else if (caller is CreateRemoteShareOperation) {
                            val shareResultUrl: String
                            if (result.isSuccess) {
                                val shareParserResult = result.data as ShareParserResult
                                // Only the first returned share is used.
                                shareResultUrl = shareParserResult.shares[0].shareLink
                                updateVideoPath("$shareResultUrl/download")
                            } else {
                                updateVideoPath(null)
                            }
                        }
                    }
                }, Handler(Looper.getMainLooper())
                )
            } else {
                updateVideoPath(null)
            }
        } catch (e: Exception) {
            AppLogger.addLog(
                    "CaughtException", Preferences.getUserId(appContext),
                    Methods.getAppVersion(appContext), AppLogger.getExceptionDetails(e), ""
            )
            updateVideoPath(null)
            e.printStackTrace()
        }
    }

    /**
     * On a URL, stores it on the current video ability and clears videoData, so the next scan
     * skips this entry. While the card row is active it stores nothing and ends the scans; a null
     * URL leaves videoData set, so the same video is tried again.
     */
    fun updateVideoPath(shareResultUrl: String?) {
        try {
            if (videoAbility != null) {
                val mJobCEditPause = mJobCards?.isActive
                // A null mJobCards throws here; the catch logs it, and the finally block still
                // runs and schedules a rescan.
                if (!mJobCEditPause!!) {
                    val mBackup: JobCard? = jobCard
                    val mScreenContents: List<BaseClass>? =
                            jobCard?.procedures

                    // The bounds check keeps the write-back at mPosition inside the list.
                    if (mBackup != null && mScreenContents != null && mScreenContents.size > mPosition) {
                        if (shareResultUrl != null) {
                            videoAbility?.videoUrl = shareResultUrl
                            // Clear the local video path once the upload link is stored
                            videoAbility?.videoData = null
                            // Puts the updated entry at mPosition in the list that the next scan
                            // reads.
                            mBackup.procedures[mPosition] = videoAbility
                            val userID = mBackup.userId.toString()
                            val jobcardId = mBackup.id.toString()
                            val videoURl: String? = videoAbility!!.videoUrl
                            val reportURL: String? = mBackup.reportURL
                            val message = " userID $userID jobcardid $jobcardId videoUrl $videoURl report Url $reportURL date ${mBackup.dateTime}"
                            val userName: String? = Preferences.getUserName(appContext)
                            val videoPath: String? = videoAbility?.videoUrl
                            val fileName: String = mBackup.id.toString()
                            val path: String? = mBackup.reportURL

                            // Reports each stored link with the user, card id, link, report URL
                            // and card date; this runs only for a non-null URL.
                            WebHookManager.sendMessageToWebhook(message, "Video upload  ", userName, videoPath, fileName, path)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
            AppLogger.addLog(
                    "CaughtException", Preferences.getUserId(appContext),
                    Methods.getAppVersion(appContext), AppLogger.getExceptionDetails(
                    ignored
            ), ""
            )
            ignored.printStackTrace()
        } finally {
            // Rescans 5 s later on the main thread, after success or failure. This step drives
            // the loop to the next video, and it ends when no video with a local path is left,
            // the work has ended or been stopped, or the card row is active (nothing is stored
            // then, so the same video would be uploaded again).
            if (mJobCards?.isActive == true) {
                isWorkEnded = true
            } else if (jobCard?.procedures != null && jobCard?.procedures!!.size > 0) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ if (!isWorkEnded && !isStopped) getVideoAndUpload(jobCard?.procedures!!) }, 5000)
            }
        }

    }

    /**
     * Runs when a scan finds no pending video. It deletes the local folder of the last upload and
     * flags the row as uploaded when the job card database preference is on. It then writes the
     * updated job card to a file named by the row's fileName and broadcasts completion on RxBus.
     * Only after all that does it set isVideoUploaded, so doWork returns success at its next tick.
     */
    private fun DBUpdateVideoUploadSuccess(myJobCards: MyJobCards) {

        defaultScope.launch {
            // Holds only the parent folder of the most recent upload in this run, and is null if
            // nothing was uploaded.
            if (videoparentFolder != null) FileHandler.deleteFolder(appContext, videoparentFolder)
            if (Preferences.getJobCardDb(appContext)) {
                myJobCards.isSyncing = false
                myJobCards.isVideoUploaded = true
                myJobCards.isError = false
                myJobCards.save()
            }

            com.quanetro.procedures.utilities.Methods.writeToFile(appContext, myJobCards.fileName, jobCard)
            RxBus.send("com.quanetro.gnrgymultitoolapp.video_upload_complete")
            isVideoUploaded = true
            // Releases the shared ownCloud client once the last video is done.
            onDestroy()
        }
    }

    /**
     * Produces VID_<fromMilliTo of the current time>_android_<version name>.mp4.
     */
    private fun getImageNameFTP(): String {
        val version = Preferences.getVersionName(appContext)
        return "VID_" + com.quanetro.procedures.utilities.Methods.fromMilliTo(System.currentTimeMillis()) + "_android_" +
                version + ".mp4"
    }

    /**
     * Clears both the manager's shared client and this worker's own reference.
     */
    fun onDestroy() {
        OwnCloudClientManager.setClientNull()
        mClient = null
    }

}
