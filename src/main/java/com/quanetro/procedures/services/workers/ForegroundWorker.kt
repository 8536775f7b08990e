/*
 * Runs as a WorkManager coroutine worker in the foreground and repeatedly uploads job cards stored
 * in a local database, along with their images, videos, HTML and URLs. doWork subscribes to an
 * event bus, posts delayed main-looper callbacks that start image upload, card posting and URL
 * posting, and starts a fixed-rate executor that fetches offline job cards. It then polls the
 * database every 3 seconds for up to 51 rounds and reports progress. Each upload step picks a
 * random eligible card and hands it to a manager with this worker as the listener. The listener
 * callbacks save the card and post the next round, so each chain keeps rescheduling itself. The
 * event subscription and the executor live in the companion, so a later run replaces those of an
 * earlier one.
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
import co.quanetro.apputils.Network
import co.quanetro.apputils.Preferences

import com.quanetro.dbmodule.dbmodels.MyJobCards
import com.quanetro.dbmodule.dbmodels.SynchingIds
import com.quanetro.procedures.managers.OfflineJobcardManager
import com.quanetro.procedures.managers.UploadHtmlManager
import com.quanetro.procedures.managers.UploadImageManager
import com.quanetro.procedures.managers.UploadJobCardManager
import com.quanetro.procedures.managers.UploadVideoManager
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.procedures.utilities.RxBus
import com.orm.query.Select

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Acts as the listener for all four upload managers, so every manager result comes back to this
 * instance and decides when the next round is posted.
 */
class ForegroundWorker(var appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params), UploadJobCardManager.Listener,
        UploadImageManager.Listener, UploadHtmlManager.Listener, UploadVideoManager.Listener {

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Coroutines launched here are not bound to the worker's lifetime, so database saves and
     * reschedules can still run after doWork returns.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private var isJobCardUploaded = false

    companion object {
        private const val DELAY_DURATION = 3000L  // 3 seconds
        const val TAG = "ForegroundWorker"

        const val TIME_TWO_SECS = 2000L
        const val TIME_30_SECS = 30000L
        const val TIME_FIVE_MIN = 60000L
        /**
         * Staggered first-run delays in milliseconds (4.3 s, 7.1 s, 9.1 s), so image upload, card
         * posting and URL posting start one after another.
         */
        const val TIME_ONE_SUCCESS = 4300L
        const val TIME_TWO_SUCCESS = 7100L
        const val TIME_THREE_SUCCESS = 9100L
        /**
         * Event strings posted on RxBus; initializeEventBus compares them ignoring case.
         */
        const val ACTION_IMAGE_UPLOAD_COMPLETE = "com.quanetro.gnrgymultitoolapp.image_upload_complete"
        const val ACTION_VIDEO_UPLOAD_COMPLETE = "com.quanetro.gnrgymultitoolapp.video_upload_complete"
        const val ACTION_REPEAT_JC_JSON_CHECK = "com.quanetro.gnrgymultitoolapp.jc_json_check_repeat"
        const val ACTION_REPEAT_HTML_CHECK = "com.quanetro.gnrgymultitoolapp.html_check_repeat"
        /**
         * Companion fields are shared by every worker instance in the process, which lets a new
         * run cancel the previous subscription and executor.
         */
        private var subscribe: Subscription? = null
        private var jobCardExecutor: ScheduledExecutorService? = null
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "Start job")

        // Initialize background tasks
        initializeEventBus()

        // Start specific background processes with delays
        startImageUpload(TIME_ONE_SUCCESS)
        // Each of these calls posts a callback to the main looper and returns at once, so doWork
        // goes on to the polling loop without waiting for them.
        markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS)
        markSentUrlToServerAfterDelay(TIME_THREE_SUCCESS)
        getAssignedJobCards(TIME_TWO_SECS)

        // Set loading state to false
        Preferences.setIsLoading(appContext, false)

        // The same id is passed on every setForeground call in this class, so each call refers to
        // the one foreground notification.
        val id:Int = 8901
        setForeground(ForegroundInfo(id, Methods.getForegroundNotification(appContext)))
        // At most 51 rounds with 3 s between them, about 150 s of polling plus query time.
        // Progress runs 0..50, and 100 is reported only when the pending list is empty.
        var i = 0
        while (i < 51) {
            setProgress(workDataOf("JobcardUpload" to i))
            val list = showNotification()
            // A null list means the job card database preference is off, so the loop does not stop
            // here. haveJobCards then returns false for the same preference and the worker ends.
            if (list != null && list.isEmpty()) {
                // Nothing left to upload
                setProgress(workDataOf("JobcardUpload" to 100))
                return Result.success()
            }
            // When the preference is on and the pending list is non-empty, the table is also
            // non-empty, so this only returns false when the preference is off.
            if (haveJobCards()) {
                delay(3000);
                i++
            } else return Result.success()
        }

        // Reached after 51 rounds while pending cards remain; the result is still success.
        Log.d(TAG, "Finish job")
        return Result.success()
    }

    /**
     * Refreshes the foreground notification and returns the cards that are neither saved nor in
     * error, oldest date_Updated first. Returns null when the job card database preference is off.
     */
    private suspend fun showNotification(): MutableList<MyJobCards>? {
            val id:Int = 8901
            setForeground(ForegroundInfo(id, Methods.getForegroundNotification(appContext)))
            var responseArray: MutableList<MyJobCards>? = null
            if (Preferences.getJobCardDb(appContext)) {
                // Load the pending job cards from the database
                responseArray = Select.from(MyJobCards::class.java).where("is_Saved = 0 and is_Error = 0").orderBy("date_Updated").list()
                if (responseArray == null || responseArray.isEmpty()) {
                }
            }
            return responseArray
    }

    /**
     * True when the preference is on and the table holds any row at all, whatever its flags.
     */
    private suspend fun haveJobCards(): Boolean {
        val id:Int = 8901
        setForeground(ForegroundInfo(id, Methods.getForegroundNotification(appContext)))
        if (Preferences.getJobCardDb(appContext)) {
            val MyJobCardsArrayList: List<MyJobCards>? = MyJobCards.listAll(MyJobCards::class.java)
            if (MyJobCardsArrayList != null && !MyJobCardsArrayList.isEmpty()) {
                return true
            }
        }
        return false
    }

    private fun getAssignedJobCards(triggerDelay: Long) {
        try {
            // Create a ScheduledExecutorService to schedule tasks. A later run replaces the
            // schedule of the earlier one, so only one keeps running.
            jobCardExecutor?.shutdownNow()
            val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
            jobCardExecutor = scheduledExecutorService

            // Configure the initial delay and interval period
            val initialDelay: Long = 6000 // 6 seconds
            val period: Long = 150000 // 2.5 minutes

            // Schedule a repeating task
            scheduledExecutorService.scheduleAtFixedRate({
                // Runs on the executor's single thread every 150 s after a 6 s start,
                // independently of the upload chains.
                Log.i(TAG, "Running inside scheduler")

                // Skipped on any tick where the feature preference is off or the network is not
                // enabled and available.
                if (Preferences.getFeatureDb(appContext) && Network.isNetworkEnabled(appContext) && Network.isNetworkAvailable(appContext)) {
                    // The ongoing flag acts as a guard against overlapping fetches. When it is
                    // clear, the counter is reset and a fetch starts.
                    if (!Preferences.isOngoing(appContext)) {
                        Preferences.setIsGoingCounter(appContext, 0)
                        OfflineJobcardManager().getOfflineJobcards(appContext)
                    } else {
                        // While a fetch is marked ongoing, each tick stores the read counter plus
                        // one. Once the read value reaches 5, the flag is cleared so a later tick
                        // can fetch again.
                        val counter = Preferences.getIsCheckCounter(appContext)
                        if (counter >= 5) {
                            Preferences.setIsOngoing(appContext, false)
                        } else {
                            val incrementedCounter = counter + 1
                            Preferences.setIsGoingCounter(appContext, incrementedCounter)
                        }
                    }
                }
            }, initialDelay, period, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // Handle any exception that may occur
            Preferences.setIsOngoing(appContext, false)

            // Schedule the task again after a delay
            Handler(Looper.getMainLooper()).postDelayed({
                // Only reached when setting up the executor throws; setup is retried 2 s later on
                // the main looper with the ongoing flag cleared.
                Log.i(TAG, "Running from handler after exeption")
                getAssignedJobCards(TIME_TWO_SECS)
            }, TIME_TWO_SECS)
        }
    }



    /**
     * Each call posts its own callback and none are removed, so several calls in a row lead to
     * several GetUploadAsync runs.
     */
    fun markSentStatusToServerAfterDelay(triggerDelay: Long) {
        Log.i(TAG, "Before Running")
        Handler(Looper.getMainLooper()).postDelayed({
            Log.i(TAG, "Running")
            GetUploadAsync()
        }, triggerDelay)
    }

    /**
     * Same pattern as above for the URL chain; GetUploadUrlAsync and its callbacks call this again
     * to keep that chain going.
     */
    fun markSentUrlToServerAfterDelay(triggerDelay: Long) {
        Log.i(TAG, "Before Running")
        Handler(Looper.getMainLooper()).postDelayed({
            Log.i(TAG, "Running")
            GetUploadUrlAsync()
        }, triggerDelay)
    }

    /**
     * UploadImageManager answers through imageUploadComplete or imageUploadError, and both call
     * this again (4.3 s or 30 s later), forming the image upload loop.
     */
    fun startImageUpload(triggerDelay: Long) {
        Log.i(TAG, "Before Running")
        Handler(Looper.getMainLooper()).postDelayed({
            Log.i(TAG, "Running")
            val getImagesService = UploadImageManager()
            getImagesService.getJobCardWithImage(appContext, this)
        }, triggerDelay)
    }

    private fun initializeEventBus() {
        // The subscription is kept in the companion, so each doWork drops the earlier one and
        // stores its own. Events are delivered on the main thread.
        subscribe?.unsubscribe()
        subscribe = RxBus.toObserverable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<Any?>() {
                // Only String events are acted on; any other object on the bus is ignored.
                override fun onNext(o: Any?) {
                    if (o is String) {
                        val message = o
                        if (message.equals(ACTION_IMAGE_UPLOAD_COMPLETE, ignoreCase = true)) {
                            startImageUpload(TIME_ONE_SUCCESS)
                        } else if (message.equals(ACTION_REPEAT_HTML_CHECK, ignoreCase = true) || message.equals(ACTION_REPEAT_JC_JSON_CHECK, ignoreCase = true) || message.equals(ACTION_VIDEO_UPLOAD_COMPLETE, ignoreCase = true)) {
                            // HTML check, JSON check and video-complete events all restart the
                            // card posting chain 7.1 s later.
                            markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS)
                        }
                    }
                }

                override fun onCompleted() {}
                // Under RxJava, the stream delivers nothing after an error, and nothing subscribes
                // again until the next doWork.
                override fun onError(e: Throwable) {}
            })
    }

    /**
     * All four card callbacks save whatever state the manager left on the card, then DBUpdate
     * posts the next status round.
     */
    override fun onPostCardSuccess(myJobCards: MyJobCards?) {
        DBUpdate(myJobCards)
    }

    override fun onPostCardError(myJobCards: MyJobCards?) {
        DBUpdate(myJobCards)
    }

    override fun onHtmlError(myJobCards: MyJobCards?) {
        DBUpdate(myJobCards)
    }

    override fun onHtmlSuccess(myJobCards: MyJobCards?) {
        DBUpdate(myJobCards)
    }

    /**
     * Schedules the next status round at 4.3 s, sooner than the 7.1 s that DBUpdate uses.
     */
    override fun videoUploadComplete() {
        markSentStatusToServerAfterDelay(TIME_ONE_SUCCESS)
    }

    /**
     * The card is flagged as errored and no longer syncing before it is saved, so the pending
     * query in showNotification skips it from then on.
     */
    override fun videoUploadError(myJobCards: MyJobCards) {
        defaultScope.launch {
            myJobCards.isSyncing = false
            myJobCards.isError = true
            DBUpdate(myJobCards)
        }
    }


    /**
     * Advances one card by one stage per run: video first, then HTML, then the card itself. Every
     * path either hands off to a manager or posts a retry, so the chain never stops silently.
     */
    private fun GetUploadAsync() {
        defaultScope.launch {
            var myFile: File? = null
            var myJobCard: MyJobCards? = null

            // Pick a random job card whose images are uploaded and that is not synced yet
            if (Preferences.getJobCardDb(appContext)) {
                // Candidates must have images uploaded and must be neither active, synced nor
                // currently syncing.
                val responseArray = Select.from(MyJobCards::class.java)
                    .where("is_Active = 0 and is_Synced = 0 and is_Images_Uploaded = 1 and is_Syncing = 0")
                    .orderBy("date_Updated")
                    .list()

                if (responseArray != null && responseArray.isNotEmpty()) {
                    // The upper bound is exclusive, so the index falls in 0..size-1. For example,
                    // size 3 gives 0, 1 or 2. The random pick spreads attempts across cards
                    // instead of always retrying the oldest one.
                    val intRandomRes = ThreadLocalRandom.current().nextInt(0, responseArray.size - 1 + 1)
                    val maxBoundLimit = responseArray.size
                    if (intRandomRes < maxBoundLimit) {
                            myJobCard = responseArray[intRandomRes]
                            val jobCardFile = com.quanetro.procedures.utilities.Methods.getFile(appContext, myJobCard?.fileName)

                        if (myJobCard != null) {
                            myFile = jobCardFile
                        }
                    }
                }
            }

            // If file or job card is null, retry after a delay
            if (myFile == null || myJobCard == null) {
                // Covers both an empty candidate list and a missing file; the next attempt is 30 s
                // later.
                markSentStatusToServerAfterDelay(TIME_30_SECS)
            } else {
                if (Network.isNetworkEnabled(appContext) && Network.isNetworkAvailable(appContext)) {
                    // Each stage below sets isSyncing and saves before the hand-off, so the query
                    // at 262 cannot pick the same card again while that stage is in flight.
                    if (myJobCard.isImagesUploaded!!) {
                        if (myJobCard.isVideoUploaded) {
                            if (myJobCard.isHtmlUploaded) {
                                // Mark as syncing and save to DB
                                myJobCard.isSyncing = true
                                myJobCard.isError = false
                                myJobCard.save()

                                // Post job card
                                val uploadJobCardService = UploadJobCardManager()
                                uploadJobCardService.postJobCard(appContext, this@ForegroundWorker, myJobCard, myFile)
                            } else {
                                // Handle case where HTML is not uploaded
                                myJobCard.isSyncing = true
                                myJobCard.isError = false
                                myJobCard.save()

                                val getHtmlDataService = UploadHtmlManager()
                                getHtmlDataService.getJobCardForHtml(appContext, this@ForegroundWorker, myJobCard)
                            }
                        } else {
                            // Handle case where video is not uploaded
                            myJobCard.isSyncing = true
                            myJobCard.isError = false
                            myJobCard.save()

                            val uploadVideoService = UploadVideoManager()
                            uploadVideoService.uploadVideoToServer(appContext, myJobCard, this@ForegroundWorker)
                        }
                    } else {
                        // Handle case where images are not uploaded
                        markSentStatusToServerAfterDelay(TIME_ONE_SUCCESS)
                    }
                } else {
                    // No network connection, retry after a delay
                    markSentStatusToServerAfterDelay(TIME_30_SECS)
                }
            }
        }
    }


    /**
     * Picks a random card that is synced but not yet saved and posts its URL. Success leads to
     * DBUpdateIsSaved; an error or empty result retries after 30 s.
     */
    private fun GetUploadUrlAsync() {

        defaultScope.launch {
            var myJobCard: MyJobCards? = null
            // Pick a random synced job card whose URL is not saved yet
            if (Preferences.getJobCardDb(appContext)) {
                val responseArray = Select.from(MyJobCards::class.java).where("is_Active = 0 and is_Synced = 1 and is_Saved = 0").orderBy("date_Updated").list()
                if (responseArray != null && !responseArray.isEmpty()) {
                    val intRandomRes = ThreadLocalRandom.current().nextInt(0, responseArray.size - 1 + 1)
                    val maxBoundLimit = responseArray.size
                    if (intRandomRes < maxBoundLimit) {
                            myJobCard = responseArray[intRandomRes]
                    }
                }
            }
                if (myJobCard == null) { // If no job card was picked, retry after a delay
                    markSentUrlToServerAfterDelay(TIME_30_SECS)
                } else {
                    if (Network.isNetworkEnabled(appContext) && Network.isNetworkAvailable(appContext)) {
                        val uploadJobCardService = UploadJobCardManager()
                        uploadJobCardService.postJobCardUrl(appContext, this@ForegroundWorker, myJobCard)
                    } else {
                        markSentUrlToServerAfterDelay(TIME_30_SECS)
                    }
                }

        }
    }

    override fun onPostCardUrlSuccess(myJobCards: MyJobCards?) {
        DBUpdateIsSaved(myJobCards)
    }

    /**
     * A failed URL post does not change the card, so the same card stays eligible for the next
     * random pick.
     */
    override fun onPostCardUrlError() {
        markSentUrlToServerAfterDelay(TIME_30_SECS)
    }

    override fun imageUploadComplete() {
        startImageUpload(TIME_ONE_SUCCESS)
    }

    override fun imageUploadError() {
        // After an image error, the next image attempt waits 30 s instead of 4.3 s.
        startImageUpload(TIME_30_SECS)
    }

    /**
     * Marks the card saved, deletes the SynchingIds row whose m_Id equals the card's fileName,
     * reports the card's state to the webhook, and schedules the next URL round 9.1 s later.
     */
    private fun DBUpdateIsSaved(myJobCard: MyJobCards?) {
        defaultScope.launch {
            if (Preferences.getJobCardDb(appContext) && myJobCard != null) {
                    myJobCard.isSaved = true
                    myJobCard.save()
                    isJobCardUploaded = true

                    val synchIds: SynchingIds? = myJobCard.fileName?.let {
                        Select.from(SynchingIds::class.java)
                            .where("m_Id = ?", arrayOf(it.toString()))
                            .first()
                    }
                    // No row is deleted when fileName is null or when no row matches.
                    synchIds?.delete()

            }
            // Runs outside the preference check, so the webhook is sent for any non-null card even
            // when the database preference is off.
            myJobCard?.let {
                val message = " jobcardid ${it.fileName} module id ${it.moduleId} hasJobdone ${it.hasJobDone}" +
                        "  Url ${it.url} imageUploaded ${it.isImagesUploaded} videoUploaded " +
                        "${it.isVideoUploaded} isError ${it.isError} isActive${it.isActive} isSaved" +
                        "${it.isSaved} date ${it.dateUpdated}"

                WebHookManager.sendMessageToWebhook(
                    message,
                    "jobcard url  upload  ",
                    Preferences.getUserName(appContext),
                    it.url,
                    it.fileName,
                    ""
                )
            }

            markSentUrlToServerAfterDelay(TIME_THREE_SUCCESS)
        }
    }

    /**
     * Saves the card only when the job card database preference is on, yet always schedules the
     * next status round. A null card therefore still keeps the chain running.
     */
    internal fun DBUpdate(myJobCards: MyJobCards?)
    {
        defaultScope.launch {
            if (Preferences.getJobCardDb(appContext))
            {
                myJobCards?.let {
                    it.save()
                }
            }
            markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS)
        }
    }
}
