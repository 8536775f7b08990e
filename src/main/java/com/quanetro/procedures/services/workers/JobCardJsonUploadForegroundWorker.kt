/*
 * Uploads one job card JSON file to an ownCloud server, turns it into a public link, and stores
 * that link on the matching job card database row. doWork reads the input, starts the upload on a
 * detached coroutine and then polls the shared isJsonUploaded flag every 1.5 seconds while keeping
 * the worker in the foreground. The upload runs as a chain of remote operations that all report to
 * one listener, which starts the next step. Each outcome of that chain ends in uploadJobcardPath,
 * which updates the row, broadcasts on RxBus, raises the flag and clears the client.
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

import com.quanetro.dbmodule.dbmodels.MyJobCards
import com.quanetro.dbmodule.dbmodels.UploadOption
import com.quanetro.procedures.managers.JobCardManager
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.procedures.utilities.Methods
import com.quanetro.procedures.utilities.OwnCloudClientManager
import com.quanetro.procedures.utilities.RxBus
import co.quanetro.apputils.Preferences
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

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JobCardJsonUploadForegroundWorker(
    var appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Coroutines launched here belong to a standalone scope, so they keep running if WorkManager
     * stops or cancels this worker.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    private var jobCardFile: File? = null
    private var jobCardName: String? = null
    internal var mUploadOption: UploadOption? = null
    internal var mClient: OwnCloudClient? = null
    internal var mJobCards: MyJobCards? = null
    /**
     * Written only by uploadJobcardPath, on a Default-dispatcher coroutine, and read by the doWork
     * polling loop.
     */
    internal var isJsonUploaded: Boolean = false

    override suspend fun doWork(): Result {
        Log.d(TAG, "Start job")

        // If the name, the file or the parsed upload option is missing, the worker returns success
        // without uploading anything, so the work is not retried.
        val upload = inputData.getString("KEY_UPLOAD_OPTION")
        jobCardName = inputData.getString("KEY_JOB_CARD_NAME")
        jobCardFile = Methods.getFile(appContext, jobCardName)
        mUploadOption = JobCardManager.parseUploadOption(upload)

        co.quanetro.apputils.Methods.getForegroundNotification(appContext)

        if (jobCardFile == null || jobCardName == null || mUploadOption == null) {
            Log.d(TAG, "Finish job")
            return Result.success()
        } else {
            // Returns at once: the lookup and upload continue in defaultScope while the loop below
            // waits for them.
            GetJobcardFromDbAndStart()
            var i = 0
            // showProgress uses the same notification id 8901, so each tick replaces this
            // foreground notification instead of adding a new one.
            val info = ForegroundInfo(
                8901,
                co.quanetro.apputils.Methods.getForegroundNotification(appContext)
            )
            setForeground(info)
            // Runs at most 101 ticks of 1500 ms each, about 151.5 seconds, before giving up and
            // still reporting success.
            while (i <= 100) {
                // The value is the tick counter from 0 to 100, not the number of bytes uploaded.
                val data = Data.Builder().put("JobcardUpload", i).build()
                setProgress(data)
                showProgress(i)
                delay(DELAY_DURATION)
                // The flag is checked after each delay, so a finished upload is noticed up to 1.5
                // seconds late.
                if (isJsonUploaded == true) {
                    return Result.success()
                }
                i++
            }
            Log.d(TAG, "Finish job")
            return Result.success()
        }
    }

    /**
     * Re-posts the foreground info on every tick so the worker stays a foreground service while it
     * waits.
     */
    private suspend fun showProgress(progress: Int) {
        val info = ForegroundInfo(
            8901,
            co.quanetro.apputils.Methods.getForegroundNotification(appContext)
        )
        setForeground(info)
    }

    /**
     * Called at the end of uploadJobcardPath, so the shared ownCloud client is released after
     * every upload attempt, whether it succeeded or failed.
     */
    fun onDestroy() {
        OwnCloudClientManager.setClientNull()
        mClient = null
    }

    /**
     * Picks the first row matching the file name in date_Updated order. If no row matches, nothing
     * is uploaded, the flag is never set, and doWork waits until its tick limit.
     */
    private fun GetJobcardFromDbAndStart() {
        defaultScope.launch {
            val item =
                Select.from(MyJobCards::class.java).where("file_Name = ?", arrayOf(jobCardName))
                    .orderBy("date_Updated").first()
            if (item != null) {
                mJobCards = item
                // The non-null assertion holds because doWork launches this method only after
                // checking that jobCardFile is set.
                val myFile = jobCardFile!!
                val remoteFolder = mUploadOption?.directory
                val jobcardName = mJobCards?.fileName
                val moduleId = mJobCards?.moduleId
                val stationId = mJobCards?.stationId
                // Example: directory "siteA", moduleId "M1", stationId "S2" and fileName "JC7"
                // give "Multitool/Jobcard/siteA/M1/S2/JC7", and the file goes to
                // ".../JC7/JC7.json". An id equal to "0" is skipped, like a null one.
                var uploadPath = "Multitool/Jobcard/"

                mClient = OwnCloudClientManager.getOwnCloudClient(appContext, mUploadOption)

                if (mClient != null) {
                    if (remoteFolder == null || remoteFolder.isEmpty() || remoteFolder.equals(
                            "null",
                            ignoreCase = true
                        )
                    ) {
                        // remote folder is not defined
                    } else {
                        uploadPath = "Multitool/Jobcard/" + remoteFolder
                    }
                    if (moduleId != null && !"0".equals(moduleId, ignoreCase = true)) {
                        if (uploadPath.isEmpty() || uploadPath.equals("null", ignoreCase = true)) {
                            uploadPath = moduleId
                        } else {
                            uploadPath += "/$moduleId"
                        }
                    }
                    if (stationId != null && !"0".equals(stationId, ignoreCase = true)) {
                        uploadPath += "/$stationId"
                    }
                    if (jobcardName != null && !"0".equals(jobcardName, ignoreCase = true)) {
                        uploadPath += "/$jobcardName"
                    }

                    // First step of the chain: the result decides whether the folder must be
                    // created before the upload starts.
                    val operation = ExistenceCheckRemoteOperation(uploadPath, false)
                    // Chains existence check -> folder creation -> upload -> public share
                    val listener = object : OnRemoteOperationListener {
                        override fun onRemoteOperationFinish(
                            remoteOperation: RemoteOperation<*>?,
                            result: RemoteOperationResult<*>
                        ) {
                            // onDestroy may have cleared the shared client, so it is fetched again
                            // before the next operation runs.
                            if (mClient == null) {
                                mClient =
                                    OwnCloudClientManager.getOwnCloudClient(appContext, mUploadOption)
                            }
                            // Each step passes this same listener and a main-looper handler to the
                            // next operation. Every callback therefore comes back here on the main
                            // thread and is routed by the type of the operation that finished.
                            if (remoteOperation is ExistenceCheckRemoteOperation) {
                                if (result.isSuccess) {
                                    val uploadOperation = UploadRemoteFileOperation(
                                        myFile.absolutePath, "$uploadPath/${mJobCards?.fileName}.json",
                                        "application/json", ""
                                    )
                                    uploadOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    // Runs only when the existence check fails. After the folder
                                    // is created, the upload continues in the
                                    // CreateRemoteFolderOperation branch.
                                    val cretaeFolderOperation =
                                        CreateRemoteFolderOperation(uploadPath, true)
                                    cretaeFolderOperation.execute(
                                        mClient, this,
                                        Handler(Looper.getMainLooper())
                                    )
                                }
                            } else if (remoteOperation is CreateRemoteFolderOperation) {
                                if (result.isSuccess) {
                                    val uploadOperation = UploadRemoteFileOperation(
                                        myFile.absolutePath, "$uploadPath/${mJobCards?.fileName}.json",
                                        "application/json", ""
                                    )
                                    uploadOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    // A failure at any step ends the chain through
                                    // uploadJobcardPath(null), which marks the row as an error.
                                    uploadJobcardPath(null)
                                }
                            } else if (remoteOperation is UploadRemoteFileOperation) {
                                if (result.isSuccess) {
                                    // Requests a public link share for the uploaded JSON path on
                                    // the server.
                                    val publicShareOperation = CreateRemoteShareOperation(
                                        "$uploadPath/${mJobCards?.fileName}.json", ShareType.PUBLIC_LINK,
                                        "", false, "", 1
                                    )
                                    publicShareOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                                } else {
                                    uploadJobcardPath(null)
                                }
                            } else if (remoteOperation is CreateRemoteShareOperation) {
                                if (result.isSuccess) {
                                    val poll = result.data as ShareParserResult
                                    // Takes the first returned share and adds "/download" to its
                                    // link. This is the value stored as the job card URL.
                                    val shareLink = poll.shares[0].shareLink + "/download"
                                    uploadJobcardPath(shareLink)
                                } else {
                                    uploadJobcardPath(null)
                                }
                            }
                        }
                    }
                    operation.execute(mClient, listener, Handler(Looper.getMainLooper()))
                } else {
                    // Something goes wrong
                    uploadJobcardPath(null)
                }
            }
        }
    }

    /**
     * A non-null result is the share link and marks the row synced. Null marks the row as an error
     * and stops its syncing state.
     */
    internal fun uploadJobcardPath(result: String?) {
        defaultScope.launch {
            if (result != null) {
                mJobCards?.url = result
                mJobCards?.isSynced = true
                mJobCards?.isSyncing = true
                mJobCards?.isError = false
                mJobCards?.save()

                // Builds a plain text status line from the row's fields for the webhook report.
                val message =
                    " jobcardid " + mJobCards?.fileName + " module id " + mJobCards?.moduleId + " hasJobdone " + mJobCards?.hasJobDone + "  Url " + mJobCards?.url + " imageUploaded " + mJobCards?.isImagesUploaded + " videoUploaded " + mJobCards?.isVideoUploaded + " isError " + mJobCards?.isError + " isActive" + mJobCards?.isActive + " isSaved" + mJobCards?.isSaved + " date " + mJobCards?.dateUpdated
                WebHookManager.sendMessageToWebhook(
                    message,
                    "jobcard json  upload  ",
                    Preferences.getUserName(appContext),
                    mJobCards?.url,
                    mJobCards?.fileName,
                    ""
                )
            } else {
                mJobCards?.isSyncing = false
                mJobCards?.isError = true
                mJobCards?.save()
            }
            // Sent on both success and failure, so listeners are notified after every attempt.
            RxBus.send("com.quanetro.gnrgymultitoolapp.jc_json_check_repeat")
            // Lets the doWork loop return on its next tick instead of waiting for the tick limit.
            isJsonUploaded = true
            onDestroy()
        }
    }

    companion object {
        const val TAG: String = "JobCardJsonUploadWorker"
        private const val DELAY_DURATION = 1500L
    }
}
