/*
 * Drives background sync of locally stored job cards through three self-rescheduling loops plus a
 * periodic fetch, staggered from onCreate: images after 4.3 s, the status loop after 7.1 s, URLs
 * after 9.1 s and the fetch after 6 s. Each loop posts a delayed task on a main-thread Handler,
 * queries MyJobCards on the AsyncTask pool and hands one card to a manager. The manager's Listener
 * callback, implemented here, saves the card and posts the next pass, sooner after success and
 * after 30 s on error or when nothing qualifies. RxBus events can also trigger passes, and
 * destruction or task removal is broadcast to BackgroundBroadcastReceiver.
 */
package com.quanetro.procedures.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.procedures.managers.OfflineJobcardManager;
import com.quanetro.procedures.managers.UploadHtmlManager;
import com.quanetro.procedures.managers.UploadImageManager;
import com.quanetro.procedures.managers.UploadJobCardManager;
import com.quanetro.procedures.managers.UploadVideoManager;
import com.quanetro.procedures.managers.WebHookManager;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.RxBus;
import com.orm.query.Select;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BackgroundService extends Service implements UploadJobCardManager.Listener, UploadImageManager.Listener, UploadHtmlManager.Listener, UploadVideoManager.Listener
{

	/**
	 * Event names matched case-insensitively against String events on RxBus; image completion
	 * restarts the image loop, the other three restart the status loop.
	 */
	public static final String ACTION_IMAGE_UPLOAD_COMPLETE = "com.quanetro.gnrgymultitoolapp.image_upload_complete";
	public static final String ACTION_VIDEO_UPLOAD_COMPLETE = "com.quanetro.gnrgymultitoolapp.video_upload_complete";
	public static final String ACTION_REPEAT_JC_JSON_CHECK = "com.quanetro.gnrgymultitoolapp.jc_json_check_repeat";
	public static final String ACTION_REPEAT_HTML_CHECK = "com.quanetro.gnrgymultitoolapp.html_check_repeat";
	public static final long TIME_FIVE_MIN = 60 * 1000;
	/**
	 * Delays in milliseconds before the next pass after a success; the distinct values also
	 * stagger the first runs from onCreate.
	 */
	public static final long TIME_THREE_SUCCESS = 9100;
	public static final long TIME_TWO_SUCCESS = 7100;
	public static final long TIME_ONE_SUCCESS = 4300;
	public static final long TIME_30_SECS = 30 * 1000;
	public static final long TIME_TWO_SECS = 2 * 1000;
	private BackgroundService instance;



	//Events

	private Subscription subscribe;

	private ScheduledExecutorService scheduler;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MyBackground Service", "start command");
		instance = this;
		initializeEventBus();
		startImageUpload(TIME_ONE_SUCCESS);
		markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS);
		markSentUrlToServerAfterDelay(TIME_THREE_SUCCESS);
		getAssignedobcards(TIME_TWO_SECS);
		// Clearing the loading flag lets BackgroundBroadcastReceiver act on the next task-removed
		// broadcast, since it only calls afterBoot while this flag is false.
		Preferences.setIsLoading(BackgroundService.this, false);
	}

	private void getAssignedobcards(final long mills) {
		try {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// First run after 6 seconds, then every 150000 ms (2.5 minutes) on the executor's
			// single thread, so runs never overlap.
			scheduler.scheduleAtFixedRate
					(new Runnable() {
						@Override
						public void run() {
							Log.i("MyBackground Service", "Running inside scheduler");
							final boolean featureDb = Preferences.getFeatureDb(BackgroundService.this);
							if (featureDb) {
								boolean networkEnabled = Network.isNetworkEnabled(BackgroundService.this);
								boolean networkAvailable = Network.isNetworkAvailable(BackgroundService.this);
								if (networkEnabled && networkAvailable) {
									final boolean isOngoing = Preferences.isOngoing(BackgroundService.this);
									if (!isOngoing) {
										Preferences.setIsGoingCounter(BackgroundService.this, 0);
										new OfflineJobcardManager().getOfflineJobcards(BackgroundService.this);
									} else {
										// While a fetch is marked ongoing, a counter at 5 or more
										// clears the flag so a later run can start a fresh fetch.
										int count = Preferences.getIsCheckCounter(BackgroundService.this);
										if (count >= 5) {
											Preferences.setIsOngoing(BackgroundService.this, false);
										} else {
											count = count + 1;
											Preferences.setIsGoingCounter(BackgroundService.this, count);
										}
									}

								}

							}
						}
					}, 6*1000, 150000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// If scheduling throws, the ongoing flag is cleared and the whole setup is retried
			// after 2 seconds on a Handler tied to the calling thread's Looper, the main thread
			// when reached from onCreate.
			Preferences.setIsOngoing(BackgroundService.this, false);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("MyBackground Service", "Running from handler after exeption");
					getAssignedobcards(TIME_TWO_SECS);
				}
			}, TIME_TWO_SECS);
		}
	}

	@Override
	public void onDestroy()
	{
		if (subscribe != null)
		{
			subscribe.unsubscribe();
			subscribe = null;
		}
		if (scheduler != null)
		{
			scheduler.shutdownNow();
			scheduler = null;
		}
		Log.i("MyBackground Service", "On destroy called");
		broadcastOnDestroy();
		super.onDestroy();
	}

	void broadcastOnDestroy()
	{
		Intent broadcastIntent = new Intent("com.quanetro.gnrgymultitoolapp.ondestroy");
		// Setting the class makes the broadcast explicit, so only BackgroundBroadcastReceiver gets
		// it, and it answers by calling afterBoot.
		broadcastIntent.setClass(this, BackgroundBroadcastReceiver.class);
		this.sendBroadcast(broadcastIntent);
	}

	void broadcastOnTask()
	{
		Intent broadcastIntent = new Intent("com.quanetro.gnrgymultitoolapp.ontask");
		broadcastIntent.setClass(this, BackgroundBroadcastReceiver.class);
		this.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MyBackground Service", "On Start command");
		// START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
		// without guaranteeing another onStartCommand; all loops start in onCreate, not here.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.i("MyBackground Service", "On task removed called");
		broadcastOnTask();
	}

	/**
	 * One pass of the status loop: after mills ms GetUploadAsync looks for a card ready for its
	 * next upload step. The caller needs a Looper, since the Handler binds to its thread.
	 */
	void markSentStatusToServerAfterDelay(final long mills) {
		Log.i("MyBackground Service", "Before Running");
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("MyBackground Service", "Running");
				GetUploadAsync getUploadAsync = new GetUploadAsync();
				// THREAD_POOL_EXECUTOR runs this alongside the other tasks instead of queuing it
				// on the serial default executor.
				getUploadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, mills);
	}

	void markSentUrlToServerAfterDelay(final long mills)
	{
		Log.i("MyBackground Service", "Before Running");
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("MyBackground Service", "Running");
				GetUploadUrlAsync getUploadUrlAsync = new GetUploadUrlAsync();
				getUploadUrlAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, mills);
	}

	/**
	 * Card post and HTML results, success or error, all go through DBUpdate, which saves the card
	 * as the manager left it and restarts the status loop after 7.1 s.
	 */
	@Override
	public void onPostCardSuccess(MyJobCards jobCard) {

		DBUpdate dbUpdate = new DBUpdate();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCard);
	}

	@Override
	public void onPostCardError(MyJobCards jobCard) {
		DBUpdate dbUpdate = new DBUpdate();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCard);
	}

	@Override
	public void onHtmlError(MyJobCards jobCard) {
		DBUpdate dbUpdate = new DBUpdate();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCard);
	}

	@Override
	public void onHtmlSuccess(MyJobCards jobCard) {
		DBUpdate dbUpdate = new DBUpdate();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCard);
	}

	@Override
	public void videoUploadComplete() {
		markSentStatusToServerAfterDelay(TIME_ONE_SUCCESS);
	}

	@Override
	public void videoUploadError(MyJobCards myJobCard) {
		// Clearing isSyncing makes the card match GetUploadAsync's query again, so the video step
		// is retried on a later pass.
		myJobCard.isSyncing = false;
		myJobCard.isError = true;
		DBUpdate dbUpdate = new DBUpdate();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myJobCard);
	}

	@Override
	public void onPostCardUrlSuccess(MyJobCards jobCard) {
		DBUpdateIsSaved dbUpdate = new DBUpdateIsSaved();
		dbUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCard);
	}

	@Override
	public void onPostCardUrlError() {
		markSentUrlToServerAfterDelay(TIME_30_SECS);
	}

	@Override
	public void imageUploadComplete() {
		// Image loop: the next pass comes 4.3 s after a completed upload and 30 s after an error.
		startImageUpload(TIME_ONE_SUCCESS);
	}

	@Override
	public void imageUploadError() {
		startImageUpload(TIME_30_SECS);
	}

	public void startImageUpload(final long mills)
	{
		Log.i("MyBackground Service", "Before Running");
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("MyBackground Service", "Running");
				UploadImageManager imageManager = new UploadImageManager();
				imageManager.getJobCardWithImage(BackgroundService.this, BackgroundService.this);
			}
		}, mills);
	}

	private void initializeEventBus() {
		// Work subscribes on an io thread but events arrive on the main thread, so the Handlers
		// created by the loop methods attach to the main Looper.
		subscribe = RxBus.toObserverable()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Object>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(Object event) {
						if (event instanceof String) {
							String eventName = (String) event;
							if (eventName.equalsIgnoreCase(ACTION_IMAGE_UPLOAD_COMPLETE)) {
								startImageUpload(TIME_ONE_SUCCESS);
							} else if (eventName.equalsIgnoreCase(ACTION_REPEAT_HTML_CHECK) || eventName.equalsIgnoreCase(ACTION_REPEAT_JC_JSON_CHECK) || eventName.equalsIgnoreCase(ACTION_VIDEO_UPLOAD_COMPLETE)) {
								markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS);
							}
						}

					}
				});
	}

	private class DBUpdate extends AsyncTask<MyJobCards, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(MyJobCards... params)
		{
			final boolean jobCardDb = Preferences.getJobCardDb(BackgroundService.this);
			if (jobCardDb) {
				MyJobCards myJobCard = params[0];
				if (myJobCard != null) {

					myJobCard.save();
					return true;

				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			// The status loop restarts after 7.1 s whatever doInBackground returned, so it keeps
			// running even when the flag is off or the card is null.
			markSentStatusToServerAfterDelay(TIME_TWO_SUCCESS);
		}
	}

	private class DBUpdateIsSaved extends AsyncTask<MyJobCards, Void, Boolean>
	{

		/**
		 * Set in doInBackground and read in onPostExecute; it stays null when nothing was saved,
		 * which skips the webhook message.
		 */
		MyJobCards myJobCard;

		@Override
		protected Boolean doInBackground(MyJobCards... params)
		{
			final boolean jobCardDb = Preferences.getJobCardDb(BackgroundService.this);
			if (jobCardDb) {
				MyJobCards myJobCard = params[0];
				if (myJobCard != null) {
					this.myJobCard = myJobCard;
					myJobCard.isSaved = true;
					myJobCard.save();
					// After marking the card saved, removes the SynchingIds row whose m_Id equals
					// the card's fileName, if one exists.
					SynchingIds ids = Select.from(SynchingIds.class)
							.where("m_Id = ?", new String[]{String.valueOf(myJobCard.fileName)}).first();
					if (ids != null) {
						ids.delete();
					}
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean)
		{
			if (myJobCard != null) {
				WebHookManager.sendMessageToWebhook(" jobcardid " + myJobCard.fileName
						+ " module id " + myJobCard.moduleId
						+ " hasJobdone " + myJobCard.hasJobDone
						+ "  Url "+ myJobCard.url
						+ " imageUploaded " + myJobCard.isImagesUploaded
						+ " videoUploaded " + myJobCard.isVideoUploaded
						+ " isError " + myJobCard.isError
						+ " isActive" + myJobCard.isActive
						+ " isSaved" + myJobCard.isSaved
						+ " date " + myJobCard.dateUpdated, "jobcard url " +" upload " +" ",
						Preferences.getUserName(BackgroundService.this),myJobCard.url,myJobCard.fileName,"");
			}
			markSentUrlToServerAfterDelay(TIME_THREE_SUCCESS);
		}
	}

	private class GetUploadUrlAsync extends AsyncTask<Void, Void, MyJobCards> {

		@Override
		protected MyJobCards doInBackground(Void... params) {
			final boolean jobCardDb = Preferences.getJobCardDb(BackgroundService.this);
			if (jobCardDb) {
				// Finished, synced cards whose URL is not yet saved, oldest update first; one is
				// then picked at random.
				List<MyJobCards> offlineJobCardList = Select.from(MyJobCards.class)
						.where("is_Active = 0 and is_Synced = 1 and is_Saved = 0")
						.orderBy("date_Updated").list();
				if (offlineJobCardList != null && offlineJobCardList.size() > 0) {
					ThreadLocalRandom random = ThreadLocalRandom.current();
					// nextInt excludes its upper bound, so for 3 rows the index is 0, 1 or 2.
					int index = random.nextInt(0, offlineJobCardList.size() - 1 + 1);
					if (index < offlineJobCardList.size()) {
						return offlineJobCardList.get(index);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(MyJobCards myJobCard) {
			if (myJobCard != null) {
				boolean networkEnabled = Network.isNetworkEnabled(BackgroundService.this);
				boolean networkAvailable = Network.isNetworkAvailable(BackgroundService.this);
				// With network the URL is posted and its listener callback schedules the next
				// pass; otherwise, or when no card qualifies, the loop retries after 30 s.
				if (networkEnabled && networkAvailable) {
					UploadJobCardManager postJobCardManager = new UploadJobCardManager();
					postJobCardManager.postJobCardUrl(BackgroundService.this, BackgroundService.this, myJobCard);
				} else {
					markSentUrlToServerAfterDelay(TIME_30_SECS);
				}
			} else {
				markSentUrlToServerAfterDelay(TIME_30_SECS);
			}
		}
	}

	public class GetUploadAsync extends AsyncTask<Void, Void, File>
	{
		MyJobCards mJobCard;

		@Override
		protected File doInBackground(Void... params)
		{
			final boolean jobCardDb = Preferences.getJobCardDb(BackgroundService.this);
			if (jobCardDb) {
				// Candidates are inactive, unsynced cards whose images are uploaded and that are
				// not already syncing.
				List<MyJobCards> offlineJobCardList = Select.from(MyJobCards.class)
						.where("is_Active = 0 and is_Synced = 0" +
								" and is_Images_Uploaded = 1 and is_Syncing = 0")
						.orderBy("date_Updated").list();
				if (offlineJobCardList != null && offlineJobCardList.size() > 0) {
					ThreadLocalRandom random = ThreadLocalRandom.current();
					int index = random.nextInt(0, offlineJobCardList.size() - 1 + 1);
					if (index < offlineJobCardList.size()) {
						mJobCard = offlineJobCardList.get(index);
						File file = Methods.getFile(BackgroundService.this, mJobCard.fileName);
						if (mJobCard != null)
							return file;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(File aFile)
		{
			if (aFile != null && mJobCard != null) {
				boolean networkon = Network.isNetworkEnabled(BackgroundService.this);
				boolean netAvailable = Network.isNetworkAvailable(BackgroundService.this);
				if (networkon && netAvailable) {
					// Steps run in a fixed order: video, then HTML, then the job card with its
					// file, and each pass starts only the first one not done. For example, a card
					// with video uploaded but no HTML goes to UploadHtmlManager.
					if (mJobCard.isImagesUploaded) {
						if (mJobCard.isVideoUploaded) {
							if (mJobCard.isHtmlUploaded) {
								// isSyncing is saved before the hand-off, so the card drops out of
								// the query until a callback saves it again.
								mJobCard.isSyncing = true;
								mJobCard.isError = false;
								mJobCard.save();
								UploadJobCardManager postJobCardManager = new UploadJobCardManager();
								postJobCardManager.postJobCard(BackgroundService.this, BackgroundService.this, mJobCard, aFile);
							} else {
								mJobCard.isSyncing = true;
								mJobCard.isError = false;
								mJobCard.save();
								UploadHtmlManager htmlManager = new UploadHtmlManager();
								htmlManager.getJobCardForHtml(BackgroundService.this, BackgroundService.this, mJobCard);
							}
						} else {
							mJobCard.isSyncing = true;
							mJobCard.isError = false;
							mJobCard.save();
							UploadVideoManager videoManager = new UploadVideoManager();
							videoManager.uploadVideoToServer(BackgroundService.this, mJobCard, BackgroundService.this);
						}


					} else {
						markSentStatusToServerAfterDelay(TIME_ONE_SUCCESS);
					}
				} else {
					// No network: try again in 30 s, the same delay used below when no card or
					// file was found.
					markSentStatusToServerAfterDelay(TIME_30_SECS);
				}
			} else {

				markSentStatusToServerAfterDelay(TIME_30_SECS);
			}
		}
	}
}
