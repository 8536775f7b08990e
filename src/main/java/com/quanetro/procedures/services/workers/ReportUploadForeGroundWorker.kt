/*
 * Uploads a job card's HTML report to an ownCloud server from a foreground worker, then records
 * the resulting public link on the job card. doWork reads the job card, upload option and report
 * file name from its input data. It starts a background lookup of the matching MyJobCards row,
 * then polls for up to about 150 seconds while publishing progress. The lookup drives a chain of
 * callbacks: an existence check, an optional folder creation, the file upload, then a public
 * share, with each result starting the next step. Each failure, and the final share, ends in
 * uploadReportPath, which saves the outcome, broadcasts it and sets isReportUploaded, the flag the
 * polling loop watches.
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

import com.quanetro.dbmodule.dbmodels.MyJobCards
import com.quanetro.dbmodule.dbmodels.UploadOption
import com.quanetro.procedures.managers.JobCardManager
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.procedures.models.JobCard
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
 * Worker that uploads HTML reports to Owncloud
 */
class ReportUploadForeGroundWorker(var appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    /**
     * Built from the upload option in uploadReportToOwncloud, and passed again to every chained
     * operation that the listener starts.
     */
    var mClient: OwnCloudClient? = null



    /**
     * Written only at the end of uploadReportPath's coroutine and read by doWork once per tick, so
     * it is the only signal doWork gets from the upload chain.
     */
    var isReportUploaded = false
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Coroutines launched here run outside doWork's own coroutine, so doWork learns of their
     * outcome only through isReportUploaded.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Parsed from the input data; it supplies the target directory and is handed to
     * OwnCloudClientManager to build the client.
     */
    private var mUploadOption: UploadOption? = null
    var jobCard: JobCard? = null
    /**
     * The database row that matches the job card. When no row is found it stays null, and the safe
     * calls in uploadReportPath then skip the save.
     */
    var mJobCards: MyJobCards? = null
    /**
     * doWork checks this for null before the lookup starts, which the non-null assertion in
     * uploadReportToOwncloud depends on.
     */
    private var jobCardReportFile: File? = null

    companion object {
        const val TAG = "ReportUploadWorker"
        /**
         * Polling interval. With 101 iterations the worker waits at most about 101 × 1.5 s = 151.5
         * s.
         */
        private const val DELAY_DURATION: Long = 1500
    }

    override suspend fun doWork(): Result {

        Log.d(TAG, "Start job")
        val jobCardJson = inputData.getString("KEY_JOB_CARD")
        val mUploadOptionJson = inputData.getString("KEY_UPLOAD_OPTION")
        val jobCardReportFileName = inputData.getString("KEY_JOB_CARD_FILE_NAME")
        jobCardReportFile = FileHandler.getFile(jobCardReportFileName)
        jobCard = JobCardManager.parseJobcardDebug(jobCardJson)
        mUploadOption = JobCardManager.parseUploadOption(mUploadOptionJson)
        // Missing or unparsable input ends the work with success rather than failure, so
        // WorkManager does not retry it.
        if (jobCard == null || mUploadOption == null || jobCardReportFile == null) {
            Log.d(TAG, "Finish job")
            return Result.success()
        }

        // Returns at once, so the lookup and upload run while doWork promotes itself to foreground
        // and starts polling.
        getJobcardFromDbAndStart()

        // showProgress uses the same notification id, so each update replaces this notification
        // instead of adding another.
        setForeground(
            ForegroundInfo(
                8901,
                Methods.getForegroundNotification(appContext)
            )
        )

        // The progress value counts elapsed ticks, not uploaded bytes: after 20 ticks it reads 20
        // and about 30 seconds have passed.
        for (i in 0..100) {

            val data = workDataOf("JobcardUpload" to i)
            setProgress(data)
            showProgress(i)
            // The delay is a suspension point, so cancelling the worker takes effect here between
            // ticks.
            delay(DELAY_DURATION)

            //isReportUploaded is a flag that indicates whether the report has been uploaded or not
            if (isReportUploaded)
                // uploadReportPath sets the flag on failure as well, so success is returned
                // whatever the outcome.
                return Result.success()
        }

        // Reached only after all 101 ticks pass without the flag, and still reported as success.
        Log.d(TAG, "Finish job")
// Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    /**
     * Show progress in the foreground notification
     */
    private suspend fun showProgress(progress: Int) {
        //Update the notification
        setForeground(
            ForegroundInfo(
                8901,
                Methods.getForegroundNotification(appContext)
            )
        )
    }

    /**
     * Get the Jobcard Data from db and start the upload
     */
    private fun getJobcardFromDbAndStart() {
        defaultScope.launch {
            // Takes the first row whose file_Name equals the job card id, ordered by date_Updated
            // ascending, so among duplicates the oldest update wins.
            val existingJobCard: MyJobCards? = Select.from(MyJobCards::class.java)
                .where("file_Name = ${jobCard?.id}").orderBy("date_Updated").first()

            if (existingJobCard != null) {
                this@ReportUploadForeGroundWorker.mJobCards = existingJobCard
                uploadReportToOwncloud()
            }
            else
            {
                // With no matching row, mJobCards stays null, so only the broadcast and the flag
                // take effect.
                uploadReportPath(null)
            }

        }
    }

    /**
     * Upload HTML report to Owncloud
     */
    private fun uploadReportToOwncloud() {
        //html file
        val htmlFile = jobCardReportFile!!
        val directory = mUploadOption?.directory

        val fileName = mJobCards?.fileName
        val moduleId = mJobCards?.moduleId
        val stationId = mJobCards?.stationId
        // Segments are appended in order: directory, module, station, then file name. For example,
        // directory "A", module "7", station "3" and file "jc1" give
        // "Multitool/Jobcard/A/7/3/jc1", and the report is uploaded as ".../jc1/jc1.html".
        var remotePath = "Multitool/Jobcard/"
        mClient = OwnCloudClientManager.getOwnCloudClient(appContext, mUploadOption)
        // With no client the chain never starts, so this is recorded as a failure right away.
        if (mClient != null) {

            // Treats the literal text "null" the same as a missing directory.
            if (directory != null && directory.isNotEmpty() && !directory.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                remotePath = "Multitool/Jobcard/$directory"
            }


            // Here, and for station and file name, the value "0" counts as absent and adds no
            // segment.
            if (moduleId != null && "0" != moduleId) {
                if (remotePath.isNotEmpty() && !remotePath.equals("null", ignoreCase = true))
                    remotePath = "$remotePath/${moduleId}"
                else
                    remotePath = moduleId
            }

            //folder
            if (stationId != null && "0" != stationId) {
                remotePath = "$remotePath/${stationId}"
            }
            //file Name
            if (fileName != null && "0" != fileName) {
                remotePath = "$remotePath/${fileName}"
            }

            //Check existence of the folder
            ExistenceCheckRemoteOperation(remotePath, false).execute(
                mClient,
                object : OnRemoteOperationListener {
                    // Every chained operation passes this same listener, so all results come back
                    // here and are told apart by the type of the caller.
                    override fun onRemoteOperationFinish(
                        caller: RemoteOperation<*>?,
                        result: RemoteOperationResult<*>
                    ) {
                        if (caller is ExistenceCheckRemoteOperation) {
                            // Success means the remote folder already exists, so the upload can go
                            // ahead without creating it.
                            if (result.isSuccess) {
                                // Folder exists
                                // Upload Html file
                                val uploadOperation =
                                    UploadRemoteFileOperation(
                                        htmlFile.absolutePath, "$remotePath/${mJobCards?.fileName}" + ".html",
                                        "text/html", ""
                                    )
                                // The main-looper handler means each callback, and therefore the
                                // next step of the chain, runs on the main thread.
                                uploadOperation.execute(
                                    mClient,
                                    this,
                                    Handler(Looper.getMainLooper())
                                )
                            } else {
                                //Folder doesn't exist
                                //create folder
                                val createFolderOperation =
                                    CreateRemoteFolderOperation(remotePath, true)
                                // If this creation fails, the CreateRemoteFolderOperation branch
                                // below records the failure and no upload is tried.
                                createFolderOperation.execute(
                                    mClient,
                                    this,
                                    Handler(Looper.getMainLooper())
                                )
                            }
                        } else if (caller is CreateRemoteFolderOperation) {
                            // The file name is read from mJobCards again when the upload path is
                            // built, so it matches the last segment of remotePath.
                            if (result.isSuccess) {
                                //Folder created
                                //Uploading Html file
                                val uploadRemoteFileOperation =
                                    UploadRemoteFileOperation(
                                        htmlFile.absolutePath, "$remotePath/${mJobCards?.fileName}" + ".html",
                                        "text/html", ""
                                    )
                                uploadRemoteFileOperation.execute(
                                    mClient,
                                    this,
                                    Handler(Looper.getMainLooper())
                                )
                            } else {
                                //Folder not created

                                uploadReportPath(null)
                            }
                        } else if (caller is UploadRemoteFileOperation) {
                            //HTML file uploaded
                            if (result.isSuccess) {
                                // Shares the exact remote path that was just uploaded, as a public
                                // link.
                                val createShareOp = CreateRemoteShareOperation(
                                    "$remotePath/${mJobCards?.fileName}" + ".html",
                                    ShareType.PUBLIC_LINK,
                                    "",
                                    false,
                                    "",
                                    1
                                )  // 1 = READ PERMISSION
                                createShareOp.execute(
                                    mClient,
                                    this,
                                    Handler(Looper.getMainLooper())
                                )
                            } else {
                                //HTML file not uploaded

                                uploadReportPath(null)
                            }
                        } else if (caller is CreateRemoteShareOperation) {
                            //HTML file shared
                            if (result.isSuccess) {
                                //HTML file shared
                                val shareResult = result.data as ShareParserResult

                                // Uses the first share in the result and appends "/download" to
                                // its link before recording it.
                                uploadReportPath("${(shareResult.shares[0] as OCShare).shareLink}/download")

                            } else {
                                //HTML file not shared

                                uploadReportPath(null)
                            }
                        }
                    }
                },
                Handler(Looper.getMainLooper())
            )

        } else {
            uploadReportPath(null)
        }
    }

    /**
     * Record the uploaded report url and report it to the webhook
     * @param remoteUrl remote url, or null if the upload failed
     */
    fun uploadReportPath(remoteUrl: String?) {
        // Launched on defaultScope, so the file write, the webhook call and the database save run
        // off the main thread where the listener callbacks arrive.
        defaultScope.launch {
            if (remoteUrl != null) {
                // The URL is set on the job card before it is written to a file named by its id,
                // so the saved copy includes the link.
                jobCard?.reportURL = remoteUrl
                com.quanetro.procedures.utilities.Methods.writeToFile(appContext, "${jobCard?.id}", jobCard)
                val reportUrlNotification =
                    " Html Uploaded to owncloud userID ${jobCard?.userId} jobcardid ${jobCard?.id} customer ${jobCard?.customer} report Url ${jobCard?.reportURL} date ${jobCard?.dateTime}"
                val senderName = Preferences.getUserName(appContext)
                val url = jobCard?.reportURL
                val jobcardid = "${jobCard?.id}"
                val imageUrl = jobCard?.reportURL
                // The report URL is passed both as the link and as the image URL of the webhook
                // message.
                WebHookManager.sendMessageToWebhook(
                    reportUrlNotification,
                    "Report upload  ",
                    senderName,
                    url,
                    jobcardid,
                    imageUrl
                )
                // Marks the row uploaded and clears the syncing and error flags together, so
                // subscribers that read the row see one consistent state.
                mJobCards?.isHtmlUploaded = true
                mJobCards?.isSyncing = false
                mJobCards?.isError = false
                mJobCards?.save()
            } else {
                //remote url is null
                mJobCards?.isSyncing = false
                // On failure isHtmlUploaded is left as it was; only the syncing and error flags
                // change.
                mJobCards?.isError = true
                mJobCards?.save()
            }
            // Sent for both outcomes, so listeners re-check the row whether the upload succeeded
            // or not.
            RxBus.send("com.quanetro.gnrgymultitoolapp.html_check_repeat")
            // Set last, after the save and the broadcast calls return, so doWork finishes only
            // once the outcome has been recorded.
            isReportUploaded = true
        }
    }
}
