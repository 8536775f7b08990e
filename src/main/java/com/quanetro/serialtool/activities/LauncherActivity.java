/*
 * Runs the app's start dashboard. It reads stored features from the local database, sorts them by
 * name, and draws one card, two cards or a two-column grid, each with a badge counting that
 * feature's assigned job cards. A background query, or a server call through a manager class,
 * fills the badge list, and every such path ends in loadDashBoard. While the screen is resumed, a
 * Handler polls every 4 seconds for half-done job cards and pending uploads. Feature taps route by
 * feature code through shared selection fields (myId, moduleCode, featureCode, stationCode,
 * chargerType), which the role-station lookup, station popup and permission tasks read in
 * sequence, so that order must hold.
 */
package com.quanetro.serialtool.activities;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.BannerStatus;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.Permissions;
import com.quanetro.dbmodule.dbmodels.RoleStationOffline;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.dbmodule.utilities.MyApplication;
import com.quanetro.procedures.activities.HalfJcActivity;
import com.quanetro.procedures.activities.RoleJobsActivity;
import com.quanetro.procedures.activities.SyncListActivity;
import com.quanetro.procedures.adapters.RoleStationAdapter;
import com.quanetro.procedures.managers.RoleJobManager;
import com.quanetro.procedures.managers.RoleStationManager;
import com.quanetro.procedures.managers.UploadJobCardManager;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.NetworkState;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.models.RoleStation;
import com.quanetro.procedures.services.NetworkSchedulerService;
import com.quanetro.procedures.services.workers.AppRunningService;
import com.quanetro.procedures.services.workers.Constants;
import com.quanetro.procedures.services.workers.ForegroundWorker;
import com.quanetro.procedures.services.workers.JobCardViewModel;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.RxBus;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.AvailableModuleManager;
import com.quanetro.serialtool.managers.BannerManager;
import com.quanetro.serialtool.managers.BluetoothManager;
import com.quanetro.serialtool.managers.EncryptedPasswordManager;
import com.quanetro.serialtool.managers.PasswordManager;
import com.quanetro.serialtool.managers.VersionManager;
import com.quanetro.serialtool.models.BadgeCounter;
import com.quanetro.serialtool.models.RoleStationCode;
import com.quanetro.serialtool.models.Version;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.jsonpostobject.BannerObject;
import com.quanetro.serialtool.restservices.jsonpostobject.PostVERSION;
import com.quanetro.serialtool.utilities.Utils;
import com.tortarex.aesencryption.main.activities.EncryptionActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.query.Select;

import dev.android.create_and_assign.activities.JobcardTypeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Each implemented listener receives results from one manager or helper class. Several callbacks
 * carry a request id that picks the follow-up step, so the same callback can serve different
 * flows. For example, a password result with request 101 opens the USB settings screen, while 302
 * only chains to the Bluetooth name fetch.
 */
public class LauncherActivity extends AppCompatActivity implements Methods.RetryListener, VersionManager.Listener, RoleStationManager.Listener, PasswordManager.Listener, AvailableModuleManager.Listener, EncryptedPasswordManager.Listener, BluetoothManager.Listener, BannerManager.Listener, ShowCaseView.Listener, Network.RetryListener, RoleJobManager.Listener
{
    LinearLayout layoutRight,layoutLeft ;
    LinearLayout syncLayout ;
    FrameLayout containerLayout ;
    GridView gridView ;
    String packageName;
    TextViewNormal textSync ;
    ImageView imageLeft,imageRight,imageRightSyncing,imageGifSynch ;
    private static final String TAG = "DashboardScreen";
    private TextViewNormal textHeading;
    Button contactAdmin;
    RelativeLayout emptyLayout ;
    RelativeLayout mcShadowLayout,moShadowLayout ;
    boolean expanded=false ;
    /**
     * Card size in pixels, set by MyFeatureAsyc to 190 dp when there are four or fewer features
     * and 175 dp otherwise. loadGridView uses it as the height of each grid row, and
     * GridViewAdapter uses it as each cell's height.
     */
    int width ;

    /**
     * Chooses what onClickRetry repeats after a failure popup. getModules sets it to 103 just
     * before it asks for the available modules, so a retry then calls getModules(true) again.
     */
    int apiId=100 ;
    String versionName,title;
    /**
     * True while a reset-password request is outstanding. resetPassword starts no second request
     * while it is set, and the reset and role-station callbacks clear it.
     */
    boolean callingRole =false;
    /**
     * Selected feature id and station id. onClickingItem sets the first and a tap in the station
     * popup sets the second; both go to RoleJobsActivity as ModuleId and StationId and are set
     * back to null once that navigation or the popup is done.
     */
    Integer myId= null,stnId=null ;
    /**
     * featureCode keeps the tapped feature's code after the selection is cleared, because
     * HasAccessTask reads it later to pick between the GCC and GST branches. moduleCode and
     * stationCode are reset with the ids.
     */
    String moduleCode=null,featureCode=null,stationCode=null;
    /**
     * Title passed to RoleJobsActivity. It starts as the feature name and becomes the station name
     * when a station is picked in the popup.
     */
    String jobCardTitle="";
    /**
     * password is the last value from onGetPasswordSuccess. chargerType is set by HasAccessTask to
     * the tapped station code and goes out as the TYPE extra on the charger screens.
     */
    String password ,chargerType;
    RelativeLayout layoutAvi;
    /**
     * Feature name for GST and GCC taps, used as the NAME extra on the charger and serial-tool
     * screens (with " MC" appended for the remote-support flow).
     */
    String mName="" ;
    /**
     * Lets the grid's global-layout listener start the showcase only on its first run in this
     * activity instance, even though the grid is rebuilt on every resume.
     */
    boolean isShown = false ;
    /**
     * Footer text set in onCreate and copied into each dashboard layout's version label.
     */
    String version ;
    DisplayMetrics dm ;
    RelativeLayout parentLayout ;
    /**
     * Main-thread handler that carries the two polling runnables. Each runnable posts itself
     * again, and onPause removes both.
     */
    private Handler checkHandler ;
    private Runnable halfDoneRunnble ;
    private Runnable keepCheckSyncRunnable ;
    /**
     * True while the station popup or the charger-options popup is open. CheckHalfDoneJobcard then
     * holds back its own popup so two bottom sheets do not stack.
     */
    private boolean isAnotherPopShowing ;
    /**
     * True while the half-done popup is up. checkForHalfDoneJobcard skips its database query while
     * it is set, and the popup's buttons and dismiss listener clear it.
     */
    private boolean isShowingAlert ;
    /**
     * Holds only the half-done popup. The other popup methods declare a local PopupWindow named pw
     * that hides this field, so dismissing the field here never closes those.
     */
    PopupWindow pw;
    /**
     * True when the feature list contains a GJB feature. MyFeatureAsyc sets it and does not reset
     * it, so it stays true for the rest of the activity's life once seen.
     */
    Boolean hasBuilderPermission =false ;
    private BannerObject mBanner;
    List<BadgeCounter> badgeCounterList = new ArrayList<>() ;
    /**
     * Job card references behind the badges, one entry per job card, counted per module id by
     * getConter. FilterRoleJobs fills it from the server list and CheckJCListFromDb fills it from
     * offline tables. Each redraw of the dashboard reads it.
     */
    List<JobCardReference> jobCardRefCounterList = new ArrayList<>() ;
    /**
     * Set once loadShowCase has run. The one- and two-card layouts check it, so redrawing them on
     * each resume does not restart the walkthrough.
     */
    private boolean isAlreadyShown = false ;
    private RelativeLayout layoutRestriction ;
    private RelativeLayout btnDismiss ;
    /**
     * True between onResume and onPause or onStop. The half-done popup opens only while it is set.
     */
    private boolean isActivityShowing ;
    /**
     * Stays false until the first non-empty feature list is loaded. Until then, NetworkState
     * events from RxBus do not reload badges, because there is no dashboard to redraw.
     */
    private boolean isRxShow = false ;
    private Subscription rxSubscription ;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by the half-done popup's "remind later" button to stop that popup from reopening.
     * onPause clears it, so the reminder returns after the user leaves and comes back.
     */
    private boolean isRemindLater;
    RelativeLayout shadowLayout ;
    /**
     * Features on the dashboard, sorted by name. loadGridView may append a padding entry with mid
     * -1, which onClickingItem ignores and the adapter draws as an empty cell.
     */
    List<Features> mList ;
    private int REQUEST_TAKE_GALLERY_VIDEO = 676;
    /**
     * Set by the first back press and cleared 3 seconds later. A second press inside that window
     * finishes the activity.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The setup below runs in stages. First come the views and listeners, then the feature
        // load is posted 500 ms later, then a silent password fetch. The feature load leads to the
        // badge and dashboard drawing, then the server module request, and later the showcase,
        // banners and version check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        setVersion();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // The Crashlytics user id is set only for a stored, non-empty user id, so crash
            // reports from a signed-out state carry no id.
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            if (Preferences.getUserId(this) != null && !Preferences.getUserId(this).equalsIgnoreCase("")) {
                instance.setUserId(Preferences.getUserId(this));
            }

            if (Preferences.getUserName(this) != null && !Preferences.getUserName(this).equalsIgnoreCase("")) {
                Preferences.getUserName(this);
                if (Preferences.getVenderName(this) != null)
                    Preferences.getVenderName(this);
            }

        layoutRight = findViewById(R.id.layoutRight);
        layoutLeft = findViewById(R.id.layoutLeft);
        syncLayout = findViewById(R.id.syncLayout);
        syncLayout.setVisibility(View.GONE);
        textSync = findViewById(R.id.txtSync);
        imageLeft = findViewById(R.id.imageLeft);
        textHeading = findViewById(R.id.txtHeading);
        containerLayout = findViewById(R.id.containerLayout) ;
        layoutRestriction = findViewById(R.id.restrictionLayout) ;
        btnDismiss = findViewById(R.id.btnDismiss) ;
        emptyLayout = findViewById(R.id.emptyLayout) ;
        contactAdmin = findViewById(R.id.buttonContact) ;
        imageRight = findViewById(R.id.imageRight);
        imageRightSyncing = findViewById(R.id.imageRightGif);
        imageRightSyncing.setVisibility(View.GONE);
        imageGifSynch = findViewById(R.id.gifSync);
        layoutAvi = findViewById(R.id.layoutAvi);
        layoutAvi.setVisibility(View.GONE);
        shadowLayout = findViewById(R.id.layoutShadow) ;
        mcShadowLayout = findViewById(R.id.layoutShadowMC) ;
        moShadowLayout = findViewById(R.id.layoutShadowMO) ;
        shadowLayout.setVisibility(View.GONE);
        mcShadowLayout.setVisibility(View.GONE);
        moShadowLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        // Records a page-view entry tagged with this screen's TAG, the same tag every button log
        // on this screen uses.
        AppLogger.addLog("PageView ",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName "+TAG, "");
        textHeading.setText(R.string.app_app_name_heading);
        // The font file name comes from a string resource and is loaded from the assets fonts
        // folder. A missing file makes createFromAsset throw here.
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/" + getString(R.string.button_jcb));
        contactAdmin.setTypeface(font);
        // This display string shows in the footer of every layout. The banner filter in
        // MyBannerAsync compares against the same "5.3" number.
        version = "App version 5.3";
        parentLayout = findViewById(R.id.parentLayout);
        // Saves the device's current language code so other screens can read it from Preferences.
        Preferences.setKeyLangCode(this, Locale.getDefault().getLanguage());
        // Subscribes before any data loads so a NetworkState event is not missed. isRxShow still
        // stops the handler from acting until features exist.
        initializeEventBus();
        if (!checkPermission(this)) {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        }else {
           Methods.gotoPermissionScreen(this);
        }
        Preferences.setBlueBack(LauncherActivity.this,false);
        // Deletes the stored files of job cards that are both saved and done. The query runs on a
        // pool thread and the deletions run in onPostExecute.
        new DeleteSynced().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Screen metrics
        dm = new DisplayMetrics();
        // Fills dm with the current display size; the card sizes themselves are computed by dpToPx
        // from the system density.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Calls each RestClient destroy method, the same six that onDestroy calls.
        RestClient.destroyBannerClientInterface();
        RestClient.destroyGitApiinterface();
        RestClient.destroyinfintyClientInterface();
        RestClient.destroyRemoteSupportClientInterface();
        RestClient.destroyShowcaseClientInterface();
        RestClient.destroyLoginInterface();

        setVersion();
        // Calls UploadJobCardManager.afterBoot with false on every start of this screen.
        startService();
        // Schedules the NetworkSchedulerService job, which is a different service from the ones
        // stopService handles.
        scheduleJob();
        // De-initialises the BLE helper held by the application, so screens opened from here start
        // without an earlier BLE session.
        MyApplication.BleApplication.deInit();

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Profile ", "");
                Intent intent=new Intent(LauncherActivity.this, ProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);

            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutRestriction.setVisibility(View.GONE);
            }
        });

        // The right header button opens the list of job cards waiting to sync. The same header
        // shows the syncing icon that UpdateAsyc toggles.
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Synch ", "");
                Intent intent=new Intent(LauncherActivity.this, SyncListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        contactAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                co.quanetro.apputils.Methods.sendMails(LauncherActivity.this, "support@company.example",getString(R.string.app_request_module));
            }
        });

        // Both runnables only delegate, so the methods they call can post the same runnable again.
        // That is what makes the 4-second loops work.
        checkHandler = new Handler();
        halfDoneRunnble = new Runnable() {
            @Override
            public void run() {
                checkForHalfDoneJobcard();
            }
        };
        keepCheckSyncRunnable = new Runnable() {
            @Override
            public void run() {
                keepCheckingForSync();
            }
        };

        // The spinner stays up until the first dashboard draw. The 500 ms delay lets the layout
        // settle first. Passing false marks this as the first feature load, so MyFeatureAsyc then
        // asks the server for modules.
        layoutAvi.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadModules(false);
            }
        },500);
        // Fetches the password for station code GRAMC with request id 302. Callbacks with 302 hide
        // no spinner and show no error toast. On success they chain to getBluetoothName(302),
        // which only stores the name.
        getPassword("GRAMC", 302);

    }



    /**
     * The query is skipped while the popup is showing, but the next run is posted every time. The
     * loop therefore keeps going every 4 seconds until onPause removes the runnable.
     */
    private void checkForHalfDoneJobcard() {
        if(!isShowingAlert) {
            new CheckHalfDoneJobcard().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        checkHandler.postDelayed(halfDoneRunnble,4*1000);
    }

    /**
     * Online, the server's role jobs arrive in onRoleJobSuccess or onRoleJobError with request id
     * 104. Offline, CheckJCListFromDb builds the list from local tables. Both paths hide the
     * spinner and end in loadDashBoard.
     */
    private void getBadgeCounts() {
        layoutAvi.setVisibility(View.VISIBLE);
        if(Network.isNetworkEnabled(this) && Network.isNetworkAvailable(LauncherActivity.this)) {
            new RoleJobManager().getRoleJobs(LauncherActivity.this, this, 104);
        }else{
            new CheckJCListFromDb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
        }
    }

    /**
     * Stores the installed versionName in Preferences. If the package lookup fails, the failure is
     * logged and the stored value is left as it was.
     */
    private void setVersion()
    {
        try {
            Preferences.setVersionName(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    /**
     * Keeps the fetched banner for MyBannerAsync, which checks it against stored banner statuses
     * off the main thread.
     */
    @Override
    public void onBannerSuccess(BannerObject mBanner) {
        this.mBanner = mBanner ;
        new MyBannerAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
    }

    /**
     * A failed banner request still leads to the version check, the same step MyBannerAsync ends
     * with.
     */
    @Override
    public void onBannerError() {
        checkVersion() ;
    }

    // *********************************************************
    // Event For Force Update  -  Start
    // *********************************************************

    public class MyBannerAsync extends AsyncTask<Void,Void,List<BannerStatus>>{
        /**
         * Loads every stored BannerStatus row. A database failure is logged and returns null,
         * which onPostExecute handles like an empty table.
         */
        @Override
        protected List<BannerStatus> doInBackground(Void... voids) {
            try {
                List<BannerStatus> mList = BannerStatus.listAll(BannerStatus.class);
                return mList ;
            }catch (Exception e){
                AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
                return null ;
            }
        }

        /**
         * Shows the banner unless a stored BannerStatus has the same id, then always runs
         * checkVersion, so banners come first and the version check follows on every path.
         */
        @Override
        protected void onPostExecute(List<BannerStatus> mList) {
            super.onPostExecute(mList);
            // Only a banner that is unexpired, has an image URL and whose version equals "5.3"
            // (ignoring case) is considered. A banner for any other version is skipped without a
            // popup.
            if(mBanner != null && !mBanner.IsExpired() && mBanner.getImageUrl() != null && mBanner.getVersion().equalsIgnoreCase("5.3")){
                Boolean isAdd = false ;
                if(mList!=null && mList.size()>0){
                    for(int i=0;i<mList.size();i++){
                        // Sets the flag when a stored row has the same banner id. For example,
                        // banner id 7 with a stored row whose bannerId is 7 is not shown again.
                        if( mBanner.getId().equals(mList.get(i).bannerId)){
                            isAdd = true ;
                        }
                    }
                }
                if(!isAdd)
                    new BannerManager().showBannerPopup(LauncherActivity.this,parentLayout,mBanner);
            }
            checkVersion() ;
        }
    }

    @Override
    public void onVersionSuccess(Version version, int id)
    {
        try {
            // Versions are compared part by part as whole numbers, so "5.10" ranks above
            // "5.3". versionName is assigned by checkVersion just before the request. A null or
            // non-numeric value throws, and the catch below logs it, so no update screen opens.
            if (version.getVersion() != null && ForcedUpdateActivity.compareVersions(version.getVersion(), versionName) > 0) {
                // The update screen receives the whole Version object as the VERSION extra.
                Intent intent = new Intent(LauncherActivity.this, ForcedUpdateActivity.class);
                intent.putExtra("VERSION", version);
                // A forced update clears the task, so the dashboard is removed and back cannot
                // return to it. An optional update opens on top and back leads here.
                if (version.isForced()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);
            }
        }catch (Exception e){
            AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    /** Handle failure in the provided background task. */
    @Override
    public void onVersionError(String output, int id) {
        // Do Nothing
    }

    //***********************************************************
    // MARK -  Holding Call backs - On Success and Even error
    //***********************************************************
    @Override
    public void onRoleJobSuccess(RoleJobs roleJobs, int reqID) {
        // A non-empty list goes through FilterRoleJobs before it replaces the badge list. An empty
        // or null list hides the spinner and redraws with the previous badge list.
        if(roleJobs != null && roleJobs.getJobCardReferenceList() != null && roleJobs.getJobCardReferenceList().size()>0){
            new FilterRoleJobs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,roleJobs.getJobCardReferenceList()) ;
        } else{
            layoutAvi.setVisibility(View.GONE);
            loadDashBoard() ;
        }
    }

    @Override
    public void onRoleJobError(String msg, int reqID) {
        // A failed request still draws the dashboard, using whatever badge list was already
        // loaded.
        layoutAvi.setVisibility(View.GONE);
        loadDashBoard() ;
    }

    //***********************************************************
    // MARK -  CONFIGURE the DASHBOARD AccordinglY
    //***********************************************************

    private void loadModules(Boolean hasError) {
        // hasError reaches MyFeatureAsyc as isSecond. It is false for the first load from
        // onCreate, which then asks the server. It is true after onAvailableModuleSuccess, which
        // only redraws and may show the empty layout.
        new MyFeatureAsyc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hasError);
    }


    /**
     * showError chooses between a visible and a silent refresh. Visible shows the spinner online
     * and the no-connection popup offline. Silent hides the spinner online and does nothing
     * offline.
     */
    private void getModules(boolean showError) {
        try {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                if(showError){
                    layoutAvi.setVisibility(View.VISIBLE);
                }else{
                    layoutAvi.setVisibility(View.GONE);
                }
                // Marks this request as the one onClickRetry should repeat.
                apiId=103 ;
                AvailableModuleManager availableModuleManager = new AvailableModuleManager();
                availableModuleManager.getAvailableModules(this, this,showError);
            }else {
                if(showError)
                    Network.showNoConnection(this, this, parentLayout, false, getWindow());
            }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkRetry() {
        // The retry button of the no-connection popup repeats the module request with errors
        // shown.
        getModules(true) ;
    }

    @Override
    public void onAvailableModuleSuccess(String output)
    {
        // Re-reads the Features table with isSecond true, so the dashboard redraws and no further
        // module request is made.
        loadModules(true);
    }

    @Override
    public void onAvailableModuleError(String output,boolean hasServerError)
    {
        layoutAvi.setVisibility(View.GONE);
        // Only a server-side failure shows the "no modules" popup. Any other failure just hides
        // the spinner and leaves the current dashboard as it is.
        if(hasServerError) {
            String myOutPut = getString(R.string.app_no_modules);
            Methods.showPopUpFull(this, this, myOutPut, false, parentLayout);
        }
    }

    /**
     * The result arrives in onBannerSuccess or onBannerError. Both lead on to checkVersion, so
     * starting banners also starts the version check.
     */
    private void getBanners() {
        try {
            BannerManager mbannerManager = new BannerManager();
            mbannerManager.getBanners(this, this);
        } catch (Exception e) {
            AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    /**
     * Inflates the grid layout and sizes it to hold every row, so the page scrolls rather than the
     * grid.
     */
    private void loadGridView() {
        // Pad an odd list with an empty cell so the grid stays even
        if (this.mList.size() % 2 != 0) {
            // The padding entry changes the shared mList, so later redraws see an even size and
            // add no more. It also counts in getCount and in the row count below.
            this.mList.add(new Features(-1,null,null,null,null,null,null));
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout = inflater.inflate(R.layout.custom_grid_view, null);
        gridView = mLayout.findViewById(R.id.gridView);
        LinearLayout mLin = mLayout.findViewById(R.id.containerLayout);

        TextViewNormal textVersion = mLayout.findViewById(R.id.version);
        textVersion.setText(version);

        if(this.mList!=null && this.mList.size()>0) {

            // Height is 20 dp plus one card height per row, where rows = n mod 2 + n / 2, the
            // rounded-up half. Example: 5 features padded to 6 make 3 rows. At density 2 with
            // width 175 dp (350 px), that gives 40 + 3 × 350 = 1090 px.
            int height = dpToPx(20);
            int arrayLength=(this.mList.size() % 2)  + (this.mList.size() / 2) ;
            height = height + arrayLength * width;


            ///LAYOUT PARAMETERS
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
            // 15 dp margins on the left, top and right. The bottom margin is 0.
            layoutParams.setMargins(dpToPx(15), dpToPx(15), dpToPx(15), 0);
            mLin.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            gridView.setLayoutParams(gridParams);
            gridView.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            gridView.setFocusable(false);
            GridViewAdapter adapter = new GridViewAdapter();
            adapter.notifyDataSetChanged();
            gridView.setAdapter(adapter);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    int position = i;
                    // The grid is disabled for 400 ms after a tap, so a quick second tap cannot
                    // open the same screen twice.
                    gridView.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setEnabled(true);
                        }
                    }, 400);
                    onClickingItem(position);
                }
            });
            // Waits for the grid's first layout, because loadShowCase reads
            // gridView.getChildAt(2), which exists only after the cells are laid out. The listener
            // removes itself after that run.
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!isShown) {
                        isShown = true;
                        loadShowCase(gridView, 3);
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        // loadDashBoard clears containerLayout before calling this, so the container holds only
        // this layout.
        containerLayout.addView(mLayout);


    }

    /**
     * Walks the user through the dashboard controls that are not yet marked as viewed. pos tells
     * where to look for grid-type targets: 1 is the one-card layout, 2 is the two-card layout, 3
     * is the grid. Without a filled showcase table it moves straight on to banners.
     */
    private void loadShowCase(View mLayout,int pos) {

        // When no showcase rows were stored, the walkthrough is skipped for good and banners start
        // at once, because isAlreadyShown is still set.
        if(Preferences.hasShowcaseDb(LauncherActivity.this)) {
            isAlreadyShown = true ;
            List<View> mListy = new ArrayList<>();
            List<ShowCaseObject> updateList = new ArrayList<>();
            String[] whereArgs = {"dashboard"};

            // Only rows whose view name is "dashboard" are read. Each row not yet viewed is
            // matched to an on-screen view whose tag equals its componentId as text.
            List<ShowCaseObject> mList = ShowCaseObject.find(ShowCaseObject.class, "view_Name = ? ", whereArgs);

            if (mList != null && mList.size()>0){
                for(int i=0;i<mList.size();i++){
                    ShowCaseObject sObj = mList.get(i) ;
                    if(!sObj.isViewed()){
                        View myView = null ;
                        // Button targets are searched in the whole parent layout. Grid targets are
                        // searched in the passed card layout for positions 1 and 2, and in the
                        // grid's third cell for position 3.
                        if(sObj.getComponentType().equalsIgnoreCase(getString(R.string.button))){
                            myView = parentLayout.findViewWithTag(String.valueOf(sObj.getComponentId())) ;
                        }else if(sObj.getComponentType().equalsIgnoreCase(getString(R.string.gridview))){
                            if(pos == 1){
                                if(mLayout!=null)
                                    myView = mLayout.findViewWithTag(String.valueOf(sObj.getComponentId())) ;
                            }else if(pos == 2){
                                if(mLayout!=null)
                                    myView = mLayout.findViewWithTag(String.valueOf(sObj.getComponentId())) ;
                            }else if(pos == 3){
                                if(gridView!=null){
                                    // Only the third laid-out cell is searched. The grid path
                                    // needs at least three features and pads odd counts, so at
                                    // least four cells exist here. A target tagged in another cell
                                    // is not found and is left out.
                                    View myLL = gridView.getChildAt(2);
                                    myView = myLL.findViewWithTag(String.valueOf(sObj.getComponentId()));
                                }
                            }
                        }
                        // Only rows with a view found on screen are shown. mListy and updateList
                        // stay in step, so the nth view goes with the nth row.
                        if(myView != null){
                            mListy.add(myView);
                            updateList.add(sObj);
                        }
                    }
                }
                // With nothing left to show, it moves on to banners. An empty or null
                // showcase table also moves on to banners.
                if(mListy.size()>0 && updateList.size()>0){
                    // The views are shown one after another. When the sequence ends,
                    // onSequenceSuccess starts banners, so banners still follow the walkthrough.
                    new ShowCaseView().createSquential(this,this,mListy,updateList);
                }else
                    getBanners() ;
            }else
                getBanners() ;

        }else {
            isAlreadyShown = true ;
            getBanners() ;
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears isActivityShowing so a pending half-done query does not open its popup over
        // another screen.
        isActivityShowing = false ;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both 4-second loops. Clearing isRemindLater makes the half-done reminder come back
        // after the user returns.
        isActivityShowing = false ;
        isRemindLater = false ;
        if(checkHandler!=null && halfDoneRunnble!=null){
            checkHandler.removeCallbacks(halfDoneRunnble);
        }
        if(checkHandler!=null && keepCheckSyncRunnable!=null){
            checkHandler.removeCallbacks(keepCheckSyncRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the half-done popup, the only popup kept in a field, before the window goes away.
        if(pw!=null)
            pw.dismiss();
        // stopService enqueues the foreground upload worker and stops AppRunningService.
        // NetworkSchedulerService is then stopped as well.
        stopService();
        stopService(new Intent(this, NetworkSchedulerService.class));
        RestClient.destroyBannerClientInterface();
        RestClient.destroyGitApiinterface();
        RestClient.destroyinfintyClientInterface();
        RestClient.destroyRemoteSupportClientInterface();
        RestClient.destroyShowcaseClientInterface();
        RestClient.destroyLoginInterface();
        Network.dismissPopUp();
        // Drops the RxBus subscription so network events no longer call into this destroyed
        // activity.
        if (rxSubscription != null)
            rxSubscription.unsubscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads badge counts and so redraws the dashboard. Returning from a job
        // screen therefore shows fresh counts.
        isActivityShowing = true ;
        getBadgeCounts() ;
        // Removing pending posts before the two calls below post again leaves at most one pending
        // copy of each loop.
        if(checkHandler!=null && halfDoneRunnble!=null){
            checkHandler.removeCallbacks(halfDoneRunnble);
        }
        if(checkHandler!=null && keepCheckSyncRunnable!=null){
            checkHandler.removeCallbacks(keepCheckSyncRunnable);
        }
        checkForHalfDoneJobcard() ;
        keepCheckingForSync() ;
     }

    /**
     * Draws the two-card layout from mList entries 0 and 1. It uses imageMedium for the pictures,
     * while the one-card and grid layouts use image.
     */
    private void loadTwoItemView() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout = inflater.inflate(R.layout.custom_two_items, null);

        LinearLayout itemOne = mLayout.findViewById(R.id.itemOne);
        LinearLayout itemTwo = mLayout.findViewById(R.id.itemTwo);
        ImageView imageFeature1 = mLayout.findViewById(R.id.imageFeature1);
        TextViewNormal feat_one = mLayout.findViewById(R.id.txtFeature1);
        RelativeLayout counterRelative1 = mLayout.findViewById(R.id.assinCounterRelative1);
        RelativeLayout counterRelative2 = mLayout.findViewById(R.id.assinCounterRelative2);
        TextViewNormal assignedCounter1 = mLayout.findViewById(R.id.assignedCounterTv1);
        TextViewNormal assignedCounter2 = mLayout.findViewById(R.id.assignedCounterTv2);
        ImageView imageFeature2 = mLayout.findViewById(R.id.imageFeature2);
        TextViewNormal feat_two = mLayout.findViewById(R.id.txtFeature2);
        TextViewNormal textVersion = mLayout.findViewById(R.id.version);
        textVersion.setText(version);

        feat_one.setText(mList.get(0).name);
        // An image path of five characters or fewer counts as missing and shows the default
        // drawable.
        if(mList.get(0).imageMedium != null && !mList.get(0).imageMedium.isEmpty() && mList.get(0).imageMedium.length()>5) {
            // The MediaStoreSignature built from the stored Glide time is part of Glide's cache
            // key. Changing that stored time makes Glide load the images again instead of reusing
            // cached copies.
            Glide.with(getApplicationContext())
                    .load(mList.get(0).imageMedium)
                    .apply(new RequestOptions().placeholder(R.drawable.default_image_blue))
                    .apply(RequestOptions
                            .signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(LauncherActivity.this), 1)))
                    .into(imageFeature1);
        }else{
            imageFeature1.setImageResource(R.drawable.default_image_blue);
        }
        feat_two.setText(mList.get(1).name);
        if(mList.get(1).imageMedium != null && !mList.get(1).imageMedium.isEmpty() && mList.get(1).imageMedium.length()>5) {
            Glide.with(getApplicationContext())
                    .load(mList.get(1).imageMedium)
                    .apply(new RequestOptions().placeholder(R.drawable.default_image_blue))
                    .apply(RequestOptions
                            .signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(LauncherActivity.this), 1)))
                    .into(imageFeature2);
        }else{
            imageFeature2.setImageResource(R.drawable.default_image_blue);
        }

        Features features_one = mList.get(0);
        // Features coded GST, GAES, GJB, GJA or GT never show a badge. Any other feature shows the
        // number of references with its module id. A count of 0 hides the badge and anything above
        // 99 shows "99+"; for example, 120 matching references show 99+.
        if(features_one.code.equalsIgnoreCase("GST")
                || features_one.code.equalsIgnoreCase("GAES")
                || features_one.code.equalsIgnoreCase("GJB")
                || features_one.code.equalsIgnoreCase("GJA")
                || features_one.code.equalsIgnoreCase("GT")
        ){

            counterRelative1.setVisibility(View.GONE);
        }else{
            if(jobCardRefCounterList != null && jobCardRefCounterList.size()>0){
                counterRelative1.setVisibility(View.VISIBLE);

                int vk1 = getConter(features_one.mid);
                if(vk1!=0){
                    if( vk1 <= 99){
                        assignedCounter1.setText(String.valueOf(vk1));
                    }else{
                        assignedCounter1.setText(String.valueOf("99+"));
                    }
                }else
                    counterRelative1.setVisibility(View.GONE);


            }else
                counterRelative1.setVisibility(View.GONE);
        }

        Features features_two = mList.get(1);
        if(features_two.code.equalsIgnoreCase("GST")
                || features_two.code.equalsIgnoreCase("GAES")
                || features_two.code.equalsIgnoreCase("GJB")
                || features_two.code.equalsIgnoreCase("GJA")
                || features_two.code.equalsIgnoreCase("GT")
        ){

            counterRelative2.setVisibility(View.GONE);
        }else{
            if(jobCardRefCounterList != null && jobCardRefCounterList.size()>0){
                counterRelative2.setVisibility(View.VISIBLE);

                int vk2 = getConter(features_two.mid);
                if(vk2!=0){
                    if( vk2 <= 99){
                        assignedCounter2.setText(String.valueOf(vk2));
                    }else{
                        assignedCounter2.setText(String.valueOf("99+"));
                    }
                }else
                    counterRelative2.setVisibility(View.GONE);


            }else
                counterRelative2.setVisibility(View.GONE);
        }


        // Each card passes its fixed index to onClickingItem, which checks the index against
        // mList.
        itemOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickingItem(0);
            }
        });

        itemTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickingItem(1);
            }
        });
        containerLayout.addView(mLayout);

        // Position 2 tells loadShowCase to look for grid targets inside this two-card layout.
        if(!isAlreadyShown)
            loadShowCase(mLayout, 2);
    }

    /**
     * Draws the single-card layout from mList entry 0 using its image field. The card's arrow icon
     * is turned 180 degrees for right-to-left languages.
     */
    private void loadOneItemView() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout = inflater.inflate(R.layout.custom_one_items, null);

        RelativeLayout layout_one = mLayout.findViewById(R.id.cardLayout);
        ImageView imageFeature1 = mLayout.findViewById(R.id.imageFeature1);
        ImageView continueIcon1 = mLayout.findViewById(R.id.imageContinue);
        TextViewNormal feat_one = mLayout.findViewById(R.id.txtFeature1);
        if(Methods.isRTL(LauncherActivity.this)){
            continueIcon1.setImageDrawable(getDrawable(R.drawable.go_ic));
            continueIcon1.setRotation(180);
        }else
            continueIcon1.setImageDrawable(getDrawable(R.drawable.go_ic));
        TextViewNormal textVersion = mLayout.findViewById(R.id.version);
        textVersion.setText(version);

        RelativeLayout counterRelative1 = mLayout.findViewById(R.id.assinCounterRelative1);
        TextViewNormal assignedCounter1 = mLayout.findViewById(R.id.assignedCounterTv1);


        feat_one.setText(mList.get(0).name);
        // Same five-character rule as the other layouts: shorter paths fall back to the default
        // drawable.
        if(mList.get(0).image!= null && !mList.get(0).image.isEmpty() && mList.get(0).image.length()>5) {
            Glide.with(getApplicationContext())
                    .load(mList.get(0).image)
                    .apply(new RequestOptions().placeholder(R.drawable.default_image_blue))
                    .apply(RequestOptions
                            .signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(LauncherActivity.this), 1)))
                    .into(imageFeature1);
        }else{
            imageFeature1.setImageResource(R.drawable.default_image_blue);
        }
        Features features_one = mList.get(0);
        // Uses the same badge rules as the other layouts: no badge for the five listed codes,
        // hidden at zero, "99+" above 99.
        if(features_one.code.equalsIgnoreCase("GST")
                || features_one.code.equalsIgnoreCase("GAES")
                || features_one.code.equalsIgnoreCase("GJB")
                || features_one.code.equalsIgnoreCase("GJA")
                || features_one.code.equalsIgnoreCase("GT")
        ){

            counterRelative1.setVisibility(View.GONE);
        }else{
            if(jobCardRefCounterList != null && jobCardRefCounterList.size()>0){
                counterRelative1.setVisibility(View.VISIBLE);

                int vk1 = getConter(features_one.mid);
                if(vk1!=0){
                    if( vk1 <= 99){
                        assignedCounter1.setText(String.valueOf(vk1));
                    }else{
                        assignedCounter1.setText(String.valueOf("99+"));
                    }
                }else
                    counterRelative1.setVisibility(View.GONE);


            }else
                counterRelative1.setVisibility(View.GONE);
        }

        layout_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickingItem(0);
            }
        });
        containerLayout.addView(mLayout);

        // Position 1 tells loadShowCase to look for grid targets inside this card layout.
        if(!isAlreadyShown)
            loadShowCase(mLayout, 1);
    }

    public void onClickingItem(int i) {
        // An index outside the list or the padding entry (mid -1) does nothing. Codes with a
        // screen of their own open it directly. GI, GR, GS, GST, GCC and GCA store the selection
        // and go through getRoleStation. GSM, GCT and GMBC first check stored permissions off the
        // main thread. Any other code shows the restriction layout.
        if(mList!=null && mList.size()> i && mList.get(i).mid != -1){
            AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ModuleSelection"+ mList.get(i).code, "");
            String code = mList.get(i).code ;
            if(code.equals("GSM")) {
                // GSM reads the permission named "GSM" in HasSimPermissionTask, which opens the
                // SIM test screen unless that permission's type is None.
                new HasSimPermissionTask(this, mList.get(i).name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if(code.equals("GCT")){
                // Maps each permission name to an index string. HasPermission returns, keyed by
                // those index strings, the names the user holds with a type other than None. It
                // runs on the serial executor, so it waits for earlier serial tasks.
                HasPermission hasPermission = new HasPermission(this,mList.get(i).name) ;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Search IP", "0");
                params.put("Search Serial Number", "1");
                params.put("Search Sim", "2");
                hasPermission.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params) ;
            }else if(code.equals("GFT")){
                Intent pingIntent = new Intent(LauncherActivity.this, FunctionalTestActivity.class) ;
                pingIntent.putExtra("NAME",mList.get(i).name);
                startActivity(pingIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else if(code.equals("GJA")){
                Intent myIntent = new Intent(LauncherActivity.this, JobcardTypeActivity.class);
                myIntent.putExtra("NAME",mList.get(i).name);
                // GJA passes the builder flag worked out from the feature list and clears the
                // stored builder preference. GJB below sets that preference to true, so the same
                // screen opens in its other mode.
                myIntent.putExtra("BUILDER", hasBuilderPermission);
                Preferences.setBuilder(LauncherActivity.this,false);
                startActivity(myIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else if(code.equals("GJB")){
                Intent myIntent = new Intent(LauncherActivity.this, JobcardTypeActivity.class);
                myIntent.putExtra("NAME",mList.get(i).name);
                Preferences.setBuilder(LauncherActivity.this,true);
                startActivity(myIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else if(code.equals("GAC")){
               Intent aIntent  = new Intent(LauncherActivity.this, AddChargerActivity.class) ;
                aIntent.putExtra("NAME", this.mList.get(i).name);
                startActivity(aIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else if(code.equals("GI")|| code.equals("GR") || code.equals("GS")){
                // These codes keep the feature name as both popup title and job card title, and
                // store the feature image for later screens, before the station lookup.
                myId = mList.get(i).mid ;
                moduleCode = code;
                featureCode = code;
                jobCardTitle = mList.get(i).name;
                title = jobCardTitle ;
                Preferences.setImage(this,mList.get(i).image);
                getRoleStation(myId, moduleCode);
            }else if(code.equals("GST")){
                // GST and GCC also keep the name in mName, which the charger and serial-tool
                // screens receive as NAME.
                mName = mList.get(i).name;
                title = mName ;
                moduleCode = code;
                featureCode = code;
                myId = mList.get(i).mid ;
                getRoleStation(myId, moduleCode);
            }else if(code.equals("GCC")){
                mName = mList.get(i).name ;
                title = mName ;
                moduleCode = code;
                featureCode = code;
                myId = mList.get(i).mid ;
                getRoleStation(myId, moduleCode);
            }else if(code.equals("GCA")){
                myId = mList.get(i).mid ;
                moduleCode = code;
                featureCode = code;
                jobCardTitle = mList.get(i).name;
                title = jobCardTitle ;
                Preferences.setImage(this,mList.get(i).image);
                getRoleStation(myId, moduleCode);
            }else if(code.equals("GMBC")){
                new HasPermissionForBle().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if(code.equals("GAES")){
                Intent pingIntent = new Intent(LauncherActivity.this, EncryptionActivity.class) ;
                pingIntent.putExtra("NAME",mList.get(i).name);
                startActivity(pingIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else {
                // A feature code this screen does not handle shows the restriction banner.
                // btnDismiss hides it again.
                layoutRestriction.setVisibility(View.VISIBLE);
            }
        }
    }


    public void keepCheckingForSync() {
        // A count query runs on each pass and the next pass is posted 4 seconds later, until
        // onPause removes it.
        new UpdateAsyc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        checkHandler.postDelayed(keepCheckSyncRunnable,4*1000);
    }

    /**
     * Counts job cards not yet saved and not in error. It returns null when the job card table was
     * never created, when none are pending, or when the query fails.
     */
    private class UpdateAsyc extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer updat = null ;
            try{
                if(Preferences.getJobCardDb(LauncherActivity.this)){
                    // The orderBy has no effect on the result here, because only the list size is
                    // used.
                    List<MyJobCards> mList = Select.from(MyJobCards.class).where("is_Saved = 0 and is_Error = 0").orderBy("date_Updated").list();
                    if(mList!=null && mList.size()>0){
                        updat = mList.size() ;
                    }
                }
            }catch (Exception e){
                AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            }
            return updat ;
        }

        @Override
        protected void onPostExecute(Integer mInt) {
            super.onPostExecute(mInt);
            // Online with pending cards, the sync bar shows the count and the syncing icon
            // replaces the right icon. Online with none, the Misc folder is deleted and the bar
            // hidden. Offline, the bar shows the offline text whatever the count.
            if(syncLayout != null){
                if(Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this)){
                    if(mInt!=null && mInt>0){
                        if(textSync!=null){
                            // The wording after the number depends on the count. For example, 1
                            // pending uses app_syncing_second and 3 pending use app_syncing_third.
                            if(mInt == 1)
                                textSync.setText(getString(R.string.app_syncing_first)+" "+mInt+" "+getString(R.string.app_syncing_second));
                            else
                                textSync.setText(getString(R.string.app_syncing_first)+" "+mInt+" "+getString(R.string.app_syncing_third));
                        }
                        syncLayout.setVisibility(View.VISIBLE);
                        imageRightSyncing.setVisibility(View.VISIBLE);
                        imageGifSynch.setImageResource(R.drawable.sync_w_ic);
                        imageRight.setVisibility(View.GONE);
                    }else{
                        // The Misc folder is removed only when online with nothing pending, so its
                        // files stay while uploads still wait.
                        FileHandler.deleteFolder(LauncherActivity.this,"/Misc");
                        syncLayout.setVisibility(View.GONE);
                        imageRightSyncing.setVisibility(View.GONE);
                        imageRight.setVisibility(View.VISIBLE);
                    }
                }else{
                    syncLayout.setVisibility(View.VISIBLE);
                    textSync.setText(R.string.app_offline);
                    imageGifSynch.setImageResource(R.drawable.ic_offline_w_ic3x);

                }
            }
        }
    }

    /**
     * Reads features on a pool thread and, on the main thread, decides what to draw and whether to
     * ask the server for modules. The boolean argument marks a second pass after the server call.
     */
    public class MyFeatureAsyc extends AsyncTask<Boolean, Void, List<Features>> {
        /**
         * Both are set in doInBackground and read in onPostExecute, which runs after it.
         */
        Boolean hasDB = false, isSecond = false;

        @Override
        protected List<Features> doInBackground(Boolean... bls) {
            List<Features> FeaturesList = null;
            // Without the stored feature-table flag the table is not read and the result is null,
            // which counts as no features.
            hasDB = Preferences.getFeatureDb(LauncherActivity.this);
            isSecond = bls[0];
            if (hasDB) {
                FeaturesList = Features.listAll(Features.class);
            }
            return FeaturesList;
        }

        @Override
        protected void onPostExecute(List<Features> result) {
            super.onPostExecute(result);
            LauncherActivity.this.mList = result;
            if (LauncherActivity.this.mList != null && LauncherActivity.this.mList.size() > 0) {

                 // String.compareTo is case-sensitive, so a name starting with an uppercase letter
                 // sorts before one starting with lowercase. A null name would throw here.
                 Collections.sort(mList, new Comparator<Features>() {
                    @Override
                    public int compare(Features s1, Features s2) {
                        return s1.name.compareTo(s2.name);
                    }
                });

                // Five or more features get the smaller 175 dp card so more rows fit on screen.
                if (LauncherActivity.this.mList.size() <= 4)
                    LauncherActivity.this.width = LauncherActivity.this.dpToPx(190);
                else
                    LauncherActivity.this.width = LauncherActivity.this.dpToPx(175);
                for (int i = 0; i < LauncherActivity.this.mList.size(); i++) {
                    if (LauncherActivity.this.mList.get(i).code.equalsIgnoreCase("GJB")) {
                        LauncherActivity.this.hasBuilderPermission = true;
                    }
                }
                // From here on, RxBus network events may reload badges. getBadgeCounts also
                // performs the first dashboard draw.
                LauncherActivity.this.isRxShow = true ;
                getBadgeCounts() ;


            } else {
                // With no features, the empty layout appears only on the second pass. The first
                // pass leaves it hidden while the server request below runs.
                LauncherActivity.this.layoutAvi.setVisibility(View.GONE);
                if (isSecond)
                    LauncherActivity.this.emptyLayout.setVisibility(View.VISIBLE);
            }
            // The first pass always asks the server. Without a local feature table it shows the
            // spinner and errors. With one, it refreshes silently over the dashboard already
            // drawn.
            if(!isSecond){
                if(!hasDB){
                    getModules(true);
                }else{
                    getModules(false);
                }
            }
        }
    }


    /**
     * Binds grid cells to mList by position. The padding entry draws as an empty cell, so the last
     * row keeps its shape.
     */
    private class GridViewAdapter extends BaseAdapter {

        ImageView imageFeature ;

        @Override
        public int getCount() {
            // Includes the padding entry, so the count is even whenever loadGridView padded the
            // list.
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try{
                // Reuses a recycled cell when the grid passes one and inflates a new one
                // otherwise.
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.custom_grid_item, null);
                }

                RelativeLayout layoutContainer = view.findViewById(R.id.layoutContainer);

                imageFeature = view.findViewById(R.id.imageFeature);
                TextViewNormal textViewNormal = view.findViewById(R.id.txtFeature);

                RelativeLayout assinCounterRelative = view.findViewById(R.id.assinCounterRelative);
                TextViewNormal assignedCounterTv = view.findViewById(R.id.assignedCounterTv);

                View viewRight = view.findViewById(R.id.viewRight);
                View viewBottom = view.findViewById(R.id.viewBottom);

                // Each cell is width pixels tall, matching the per-row height loadGridView used to
                // size the grid.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, width);

                // Even positions form the left column and get the right divider. The bottom
                // divider is hidden for positions after index. Example: 6 cells give index 3, so
                // cells 4 and 5 lose it; 5 cells give index 3, so cell 4 loses it.
                int pos = i % 2;
                int index = 0;
                if (mList.size() % 2 == 0)
                    index = mList.size() - 3;
                else
                    index = mList.size() - 2;
                if (pos == 0) {
                    viewRight.setVisibility(View.VISIBLE);
                } else {
                    viewRight.setVisibility(View.INVISIBLE);
                }
                layoutContainer.setLayoutParams(layoutParams);
                if (i > index)
                    viewBottom.setVisibility(View.INVISIBLE);
                else
                    viewBottom.setVisibility(View.VISIBLE);

                // Real entries show text, image and badge. The padding entry hides all three but
                // keeps its space.
                if (mList.get(i).mid != -1) {
                    Features features = mList.get(i);
                    if(features.code.equalsIgnoreCase("GST")
                            || features.code.equalsIgnoreCase("GAES")
                            || features.code.equalsIgnoreCase("GJB")
                            || features.code.equalsIgnoreCase("GJA")
                            || features.code.equalsIgnoreCase("GT")
                    ){

                        assinCounterRelative.setVisibility(View.GONE);
                    }else{
                            if(jobCardRefCounterList != null && jobCardRefCounterList.size()>0){
                                assinCounterRelative.setVisibility(View.VISIBLE);

                                int vk1 = getConter(features.mid);
                                if(vk1!=0){
                                    if( vk1 <= 99){
                                        assignedCounterTv.setText(String.valueOf(vk1));
                                    }else{
                                        assignedCounterTv.setText(String.valueOf("99+"));
                                    }
                                }else
                                    assinCounterRelative.setVisibility(View.GONE);
                            }else
                                assinCounterRelative.setVisibility(View.GONE);
                    }

                    textViewNormal.setVisibility(View.VISIBLE);
                    imageFeature.setVisibility(View.VISIBLE);

                    textViewNormal.setText(Methods.getStringFormatA(mList.get(i).name));

                    //Put card image here
                    if (mList.get(i).image != null && !mList.get(i).image.isEmpty() && mList.get(i).image.length() > 5) {
                        Glide.with(getApplicationContext())
                                .load(mList.get(i).image)
                                .apply(new RequestOptions().placeholder(R.drawable.default_image_blue))
                                .apply(RequestOptions
                                        .signatureOf(new MediaStoreSignature("png",
                                                Preferences.getGlideSignatureTime(LauncherActivity.this), 1)))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(imageFeature);

                    } else {
                        imageFeature.setImageResource(R.drawable.default_image_blue);
                    }

                } else {
                    textViewNormal.setVisibility(View.INVISIBLE);
                    imageFeature.setVisibility(View.INVISIBLE);
                    assinCounterRelative.setVisibility(View.INVISIBLE);
                }
            }catch(Exception e){
                // A failure while binding is logged, and the cell is returned in whatever state it
                // reached.
                AppLogger.addLog("CaughtException", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Animates the view's layout height from fromHeight to toHeight over 300 ms with ease-in-out,
     * requesting a new layout on each frame.
     */
    public void animateView(final RelativeLayout view, int fromHeight, int toHeight) {

        ValueAnimator anim = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                view.getLayoutParams().height = value.intValue();
                view.requestLayout();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(anim);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    public int dpToPx(int dp) {
        // Uses the system density and truncates toward zero. Example: 15 dp at density 2.75 is
        // 41.25, returned as 41.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    /**
     * Looks up stored stations for a feature and turns them into RoleStation objects for the
     * station popup. When no stations are found, onPostExecute decides between opening the job
     * list directly and showing a toast.
     */
    private class CheckForRoleStationOffline extends AsyncTask<RoleStationCode,Void,List<RoleStation>>{
        String code ;
        @Override
        protected List<RoleStation> doInBackground(RoleStationCode... roleStationCodes) {
            // The code is kept for onPostExecute, which needs it to pick the no-station branch.
            code = roleStationCodes[0].code ;
            List<RoleStation> stationList = null ;
            if(Preferences.getHasRoleStationDb(LauncherActivity.this)){
                // The feature id is placed directly into the where clause as a number. The lookup
                // runs only when the station table flag is stored.
                List<RoleStationOffline> listStation = Select.from(RoleStationOffline.class).where("feature_Id = " + String.valueOf(roleStationCodes[0].mId)).list();
                if(listStation != null && listStation.size()>0){
                    stationList = new ArrayList<>() ;
                    for(int i=0;i<listStation.size(); i++){
                        RoleStationOffline sOffline = listStation.get(i) ;
                        RoleStation roleStation = new RoleStation();
                        roleStation.id = sOffline.stnId ;
                        roleStation.code = sOffline.code ;
                        roleStation.desc = sOffline.desc ;
                        roleStation.featureId = sOffline.featureId ;
                        roleStation.image = sOffline.image ;
                        roleStation.name = sOffline.name ;
                        stationList.add(roleStation) ;
                    }
                }
            }
            return stationList ;
        }

        @Override
        protected void onPostExecute(List<RoleStation> lys) {
            layoutAvi.setVisibility(View.GONE);
            // Stations are sorted by name before the popup shows them, matching the feature order
            // on the dashboard.
            if(lys != null && lys.size()>0){
                Collections.sort(lys, (obj1,obj2)->{
                    return obj1.getName().compareTo(obj2.getName());
                });
                showRoleStations(lys) ;
            }
            else if(!code.equalsIgnoreCase("GST") && !code.equalsIgnoreCase("GCC")){
                // Features other than GST and GCC with no stations open the job list directly,
                // with stnId and stationCode as they stand, and then clear the selection.
                gotoRoleJobActivity(myId,stnId,moduleCode,stationCode);
                myId = null; stnId = null ; moduleCode= null ; stationCode = null;
            }
            else{
                Toast.makeText(LauncherActivity.this, getString(R.string.app_no_station_available), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * id2 and fCode may be null when a feature has no stations. The BUILDER extra comes from the
     * feature list, not from the tapped entry.
     */
    private void gotoRoleJobActivity(Integer id1, Integer id2, String mCode, String fCode) {
        Intent dIntent = new Intent(LauncherActivity.this, RoleJobsActivity.class) ;
        dIntent.putExtra("ModuleId",id1);
        dIntent.putExtra("StationId",id2);
        dIntent.putExtra("ModuleCode",mCode);
        dIntent.putExtra("StationCode",fCode);
        dIntent.putExtra("JobCardTitle",jobCardTitle);
        dIntent.putExtra("BUILDER", hasBuilderPermission);
        startActivity(dIntent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onClickRetry() {
        // Only apiId 103 is assigned in this class, by getModules. Any other value makes the retry
        // do nothing.
        if(apiId == 102)
            getRoleStation(myId, moduleCode) ;
        else if(apiId == 103)
            getModules(true) ;
    }

    @Override
    public void onRoleStationSuccess(List<RoleStation> mRoleStationList, int id)
    {
        // The callback can arrive after the user has left, so nothing is drawn once the activity
        // is finishing.
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            callingRole = false;
            if(mRoleStationList != null && mRoleStationList.size()>0){

                showRoleStations(mRoleStationList);
            }
            else if(!moduleCode.equalsIgnoreCase("GST")){
                gotoRoleJobActivity(myId,stnId,moduleCode,stationCode);
                myId = null; stnId = null ; moduleCode= null ; stationCode = null;
            } else {
                moduleCode = null;
                Toast.makeText(this, getString(R.string.app_no_station), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRoleStationError(String out, int id)
    {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            callingRole = false;
            // A server message, or a generic one when it is empty, is shown with a retry suffix.
            // The popup's retry goes to onClickRetry.
            if (out != null && !out.isEmpty()) {
                String value = out + getString(R.string.app_click_retry);
                Methods.showPopUpFull(this, this, value, false, this.parentLayout);
            } else {
                String value = getString(R.string.app_role_station_error) + getString(R.string.app_click_retry);
                Methods.showPopUpFull(this, this, value, false, this.parentLayout);
            }
        }
    }

    @Override
    public void onResetSuccess(String output, int reqID)
    {
        // Clears callingRole so resetPassword can start another request, and shows the server's
        // message or a default one.
        if (!isFinishing()) {
            callingRole = false;
            layoutAvi.setVisibility(View.GONE);
            if (output != null)
                Toast.makeText(this, output, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getString(R.string.app_reset_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResetError(String output, int reqID)
    {
        if (!isFinishing()) {
            callingRole = false;
            layoutAvi.setVisibility(View.GONE);
            if (output != null)
                Toast.makeText(this, output, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getString(R.string.app_reset_error), Toast.LENGTH_SHORT).show();
        }
    }



    public void startService() {
        UploadJobCardManager uploadJobCardManager = new UploadJobCardManager();
        // Calls afterBoot with false from this screen; onDestroy hands the same work over to the
        // foreground worker.
        uploadJobCardManager.afterBoot(this, false);
    }

    public void stopService() {
        // Enqueues the foreground worker as unique work named ForeGroundWorker with the KEEP
        // policy, only when none is already scheduled, so repeated exits do not stack workers.
        // AppRunningService is stopped in either case.
        if (!Constants.isWorkScheduled(this, "ForeGroundWorker")) {
            WorkManager mManag = WorkManager.getInstance(this);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ForegroundWorker.class).addTag("ForeGroundWorker");
            builder.setConstraints(JobCardViewModel.constraintsAll());
            OneTimeWorkRequest request = builder.build();
            mManag.enqueueUniqueWork(
                    "ForeGroundWorker",
                    ExistingWorkPolicy.KEEP,
                    request
            );
        }
        stopService(new Intent(this, AppRunningService.class));
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares every running service's class name with serviceClass and returns true on the
        // first match.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts references whose module id equals mod. Example: module ids 4, 4, 9 give 2 for mod 4.
     * A null mod throws when unboxed.
     */
    private int getConter(Integer mod) {
        int retVal = 0 ;
        for(int i=0;i<jobCardRefCounterList.size();i++){
            if(jobCardRefCounterList.get(i).getModuleId() == mod.intValue()){
                retVal++;
            }
        }
        return retVal;
    }

    public void checkVersion()
    {
        // The installed versionName is saved in the field before the request, because
        // onVersionSuccess compares the server version against it.
        try{
            PackageManager manager = getPackageManager();
            packageName = getPackageName();
            // Falls back to the app's own package id when getPackageName returns null.
            if (packageName == null)
                packageName = "com.quanetro.serialtool";
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            String versionName = info.versionName;
            this.versionName = versionName;
            PostVERSION postVERSION = new PostVERSION(packageName, versionName);
            VersionManager versionManager = new VersionManager();
            versionManager.getVersion(this, this, postVERSION, 0);
        }catch (Exception e){
            AppLogger.addLog("CaughtException",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    public void getRoleStation(Integer mId, String mCode) {
        // Station lookups read the offline table first. CheckForRoleStationOffline then either
        // shows the popup or routes without it.
        RoleStationCode roleStationCode = new RoleStationCode(mId, mCode);
        new CheckForRoleStationOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roleStationCode);
    }

    /**
     * Online only, and only while no request is running. The result arrives in onResetSuccess or
     * onResetError.
     */
    public void resetPassword() {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {
                if (!callingRole) {
                    layoutAvi.setVisibility(View.VISIBLE);
                    callingRole = true;
                    PasswordManager passwordManager = new PasswordManager();
                    passwordManager.getResetPassword(this, this, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Network.showNoConnection(this, null, parentLayout, true, getWindow());
        }
    }



    /**
     * ***********************************************************
     * MARK - Popup Window
     * ***********************************************************
     */
    public void showRoleStations(List<RoleStation> mRoleStationList)
    {
        // Set first so the half-done poll does not open its popup over this one. The dismiss
        // listener clears it.
        isAnotherPopShowing = true ;
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflate.inflate(R.layout.custom_pop_up_view, null);

        Permissions configPermissions = null ;
        Permissions remoteSupport = null ;

        // Finds the GCC and GST feature ids, then the "Configure Charger" and "Request Support"
        // permissions that belong to those ids. When several rows match, the last one wins.
        // Without the permission table both stay null.
        if (Preferences.getHasPermissionDb(LauncherActivity.this)){
            int configureChargerId = 0 ;
            int remoteSupportId = 0 ;
            List<Permissions> permissionsList = Permissions.listAll(Permissions.class);
            List<Features> featuresList = Features.listAll(Features.class);
            if(featuresList!=null){
                for(Features feat : featuresList){
                    if(feat.code.equalsIgnoreCase("GCC")){
                        configureChargerId = feat.mid ;
                    }
                    if(feat.code.equalsIgnoreCase("GST")){
                        remoteSupportId = feat.mid ;
                    }
                }
            }
            if(permissionsList!=null && permissionsList.size()>0){
                for(int i=0;i<permissionsList.size();i++){
                    if(permissionsList.get(i).featureId == configureChargerId && permissionsList.get(i).name.equalsIgnoreCase("Configure Charger")){
                        configPermissions = permissionsList.get(i);
                    }
                    if(permissionsList.get(i).featureId == remoteSupportId && permissionsList.get(i).name.equalsIgnoreCase("Request Support")){
                        remoteSupport = permissionsList.get(i);
                    }
                }
            }
        }

        TextViewNormal setTitle = myView.findViewById(R.id.txtTitle);
        setTitle.setText(Methods.getStringFormatA(title));
        ListView roleStationListView = myView.findViewById(R.id.roleList);

        // The adapter gets the badge list so it can show counts per station, plus the feature code
        // and both permissions.
        RoleStationAdapter roleStationAdapter = new RoleStationAdapter(this, R.layout.custom_role_list_main_one, mRoleStationList, false, jobCardRefCounterList);
        roleStationListView.setAdapter(null);
        roleStationAdapter.updateFeatureCode(featureCode,configPermissions,remoteSupport);
        roleStationListView.setAdapter(roleStationAdapter);

        // The popup is focusable, so it takes key events and the back key closes it.
        PopupWindow pw = new PopupWindow(myView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Final copies are needed because the click listener below captures these values.
        Permissions finalRemoteSupport = remoteSupport;
        Permissions finalConfigPermissions = configPermissions;
        AdapterView.OnItemClickListener listOne = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each row tap disables the list for 300 ms so a double tap cannot start two
                // navigations.
                roleStationListView.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        roleStationListView.setEnabled(true);
                    }
                },300);
                RoleStation myStation = mRoleStationList.get(i);
                stnId=myStation.getId();
                stationCode= myStation.getCode();
                jobCardTitle = myStation.name ;
                Preferences.setImage(LauncherActivity.this, myStation.getImage());
                AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped"+ stationCode, "");

                // GRAMC and GRAHMC need a remote-support type of Create, Edit or Delete under GST,
                // or a configure permission not of type None under GCC. The other four codes need
                // that remote-support type outside GCC. Any other code opens the job list. Without
                // the needed permission the popup simply stays open.
                switch (stationCode) {
                    case "GRAMC":
                    case "GRAHMC":
                        if (featureCode.equalsIgnoreCase("GST")){
                        if (finalRemoteSupport != null && (finalRemoteSupport.type.equalsIgnoreCase("Create")
                                || finalRemoteSupport.type.equalsIgnoreCase("Edit")
                                || finalRemoteSupport.type.equalsIgnoreCase("Delete"))) {
                            pw.dismiss();
                            layoutAvi.setVisibility(View.VISIBLE);
                            // HasAccessTask receives the station code. It reads permissions again
                            // and opens either the charger settings or the serial tool, depending
                            // on featureCode.
                            new HasAccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stationCode);
                        }
                    }else if (featureCode.equalsIgnoreCase("GCC")) {
                            if(finalConfigPermissions != null && !finalConfigPermissions.type.equalsIgnoreCase("None")) {
                                pw.dismiss();
                                layoutAvi.setVisibility(View.VISIBLE);
                                new HasAccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stationCode);
                            }
                        }

                    break;
                    case "GRAHC":
                    case "GRAHS":
                    case "GRAVP":
                    case "GRAVW":
                        if (!featureCode.equalsIgnoreCase("GCC")
                                && finalRemoteSupport != null && (finalRemoteSupport.type.equalsIgnoreCase("Create")
                                || finalRemoteSupport.type.equalsIgnoreCase("Edit")
                                || finalRemoteSupport.type.equalsIgnoreCase("Delete"))) {
                            pw.dismiss();
                            layoutAvi.setVisibility(View.VISIBLE);
                            new HasAccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stationCode);
                        }
                        break;
                    default:
                        pw.dismiss();
                        layoutAvi.setVisibility(View.VISIBLE);
                        gotoRoleJobActivity(myId, stnId, moduleCode, stationCode);
                        break;
                }
                // The selection is cleared once a tap closes the popup. HasAccessTask relies on the
                // featureCode field, which is not cleared here.
                if (!pw.isShowing()) {
                    myId = null; stnId = null ; moduleCode= null ; stationCode = null;
                }
            }
        };
        roleStationListView.setOnItemClickListener(listOne);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(LauncherActivity.this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A down touch outside the content's drawing rect closes the popup and is consumed.
        // Touches inside pass through to the list.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Rect outRect = new Rect();
                    pw.getContentView().getDrawingRect(outRect);
                    float mX = motionEvent.getX();
                    float mY = motionEvent.getY();
                    if(outRect.contains((int)mX,(int)mY)){
                        return false;
                    }
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                isAnotherPopShowing = false ;
                // Fades the shared shadow out; fadeOut makes it invisible when the animation ends.
                fadeOut(shadowLayout);
            }
        });
        pw.setContentView(myView);
        pw.setAnimationStyle(R.style.Animation);
        // Shown from the bottom of the parent layout while the shadow fades in behind it.
        pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        fadeIn(shadowLayout) ;
    }

    public void showMChargerOptions() {
        // Same flag as the station popup, so the half-done poll waits while this one is open.
        isAnotherPopShowing = true ;
        // Builds two local entries with empty codes: index 0 is configure charger and index 1 is
        // request support.
        List<RoleStation> roleStationList = new ArrayList<RoleStation>();
        RoleStation station1 = new RoleStation();
        station1.setName(getString(R.string.app_configure_charger));
        station1.setCode("");
        station1.setDesc("");
        station1.setFeatureId(0);
        RoleStation station2 = new RoleStation();
        station2.setName(getString(R.string.app_request_support));
        station2.setCode("");
        station2.setDesc("");
        station2.setFeatureId(0);

        roleStationList.add(station1);
        roleStationList.add(station2);
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflate.inflate(R.layout.custom_pop_up_view, null);

        TextViewNormal setTitle = myView.findViewById(R.id.txtTitle);
        setTitle.setText(getString(R.string.app_select_action));
        ListView roleStationListView = myView.findViewById(R.id.roleList);

        // true and null give the adapter its plain mode with no badge list.
        RoleStationAdapter roleStationAdapter = new RoleStationAdapter(this, R.layout.custom_role_list_main_one, roleStationList, true, null);
        roleStationListView.setAdapter(null);
        roleStationListView.setAdapter(roleStationAdapter);

        PopupWindow pw = new PopupWindow(myView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        AdapterView.OnItemClickListener listOne = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                roleStationListView.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        roleStationListView.setEnabled(true);
                    }
                }, 300);
                RoleStation myStation = roleStationList.get(i);
                // Index 0 opens the connection choice for charger settings. Index 1 needs a
                // network connection for the remote serial tool and otherwise shows an offline
                // alert.
                if(i == 0){
                    AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Configure Charger", "");
                    showMCSettings();
                }else if(Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this)) {
                    AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Request Support", "");
                    showSerialTool(true);
                } else {
                    Utils.showAlertMessage(LauncherActivity.this, getString(R.string.alert), getString(R.string.okay), getString(R.string.not_available_offline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.dismiss();
                        }
                    });
                }

                // The popup closes after any row tap, whichever branch ran.
                pw.dismiss();
            }
        };
        roleStationListView.setOnItemClickListener(listOne);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(LauncherActivity.this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Rect outRect = new Rect();
                    pw.getContentView().getDrawingRect(outRect);
                    float mX = motionEvent.getX();
                    float mY = motionEvent.getY();
                    if(outRect.contains((int)mX,(int)mY)){
                        return false;
                    }
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isAnotherPopShowing = false ;
               fadeOut(moShadowLayout);
            }
        });
        pw.setContentView(myView);
        pw.setAnimationStyle(R.style.Animation);
        pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

        fadeIn(moShadowLayout);
    }

    public void showHalfDonePopup(boolean isSingle) {
        try{
            // Nothing is shown once the activity is finishing. Any earlier half-done popup is
            // closed before this one is built.
            if (!isFinishing()){
                if(pw!=null)
                    pw.dismiss();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.half_done_popup_layout, null);
                com.quanetro.serialtool.utilities.TextViewNormal titleText = contentView.findViewById(R.id.title_text_hd_pop);
                com.quanetro.serialtool.utilities.TextViewNormal subTitleText = contentView.findViewById(R.id.sub_title_text_hd_pop);
                com.quanetro.serialtool.utilities.TextViewNormal rmLaterButton = contentView.findViewById(R.id.remind_later_button);
                com.quanetro.serialtool.utilities.TextViewNormal openButton = contentView.findViewById(R.id.open_button);

                // The title and subtitle switch between the single and multiple wording, based on
                // the count CheckHalfDoneJobcard found.
                if(isSingle){
                    titleText.setText(this.getString(R.string.app_jobcad_pending));
                    subTitleText.setText(this.getString(R.string.single_incomplete_sub_heading));
                }else {
                    titleText.setText(this.getString(R.string.app_multiple_jobcard_pending_title));
                    subTitleText.setText(this.getString(R.string.multiple_jobcards_pending));
                }
                openButton.setText(getString(R.string.app_view));
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped View", "");
                        pw.dismiss();
                        isShowingAlert = false ;
                        Intent halfIntent = new Intent(LauncherActivity.this, HalfJcActivity.class) ;
                        startActivity(halfIntent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                });

                rmLaterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Remind later", "");
                        pw.dismiss();
                        isShowingAlert = false ;
                        // isRemindLater stops the poll from reopening this popup until onPause
                        // clears the flag.
                        isRemindLater = true ;
                    }
                });

                // Not focusable and not closed by outside touches, so it stays until a button or
                // the poll closes it. It is kept in the pw field so CheckHalfDoneJobcard and
                // onDestroy can dismiss it.
                pw = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,false);
                pw.setBackgroundDrawable(ContextCompat.getDrawable(LauncherActivity.this, R.drawable.popup_window));
                pw.setTouchable(true);
                pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Clearing isShowingAlert here lets the poll query again however the popup
                        // was closed.
                        isShowingAlert = false ;
                        fadeOut(moShadowLayout);
                    }
                });
                pw.setOutsideTouchable(false);
                pw.setContentView(contentView);
                pw.setAnimationStyle(R.style.Animation);
                pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                fadeIn(moShadowLayout);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ***********************************************************
     * MARK - MC Serial Tool
     * ***********************************************************
     */
    public void showMCSettings() {
        // Offers USB or Bluetooth for charger settings. Online, each choice fetches the charger
        // password first; offline, it uses the password and Bluetooth name stored by earlier
        // fetches.
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflate.inflate(R.layout.show_serial_tool, null);
        View mUsb = myView.findViewById(R.id.layoutUSB);
        View mBt = myView.findViewById(R.id.layoutBluetooth);
        //Configured Charger
        PopupWindow pw = new PopupWindow(myView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(LauncherActivity.this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        mUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsb.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUsb.setEnabled(true);
                    }
                },300);
                AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped Cable MC Settings Selected", "");

                // Online, USB asks for the password with request 101, and onGetPasswordSuccess
                // opens BTMCSettingsActivity with connection_type USB.
                if(Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this))
                    getPassword(chargerType, 101);
                else {
                    // Offline, the stored password is used, and an empty one shows a password
                    // error instead of opening the screen.
                    String mPass = Preferences.getBluetoothPassword(LauncherActivity.this) ;
                    if(mPass!=null && !mPass.equalsIgnoreCase("")){
                        Intent mcIntent = new Intent(LauncherActivity.this, BTMCSettingsActivity.class);
                        mcIntent.putExtra("NAME", mName);
                        mcIntent.putExtra("TYPE", chargerType);
                        mcIntent.putExtra("PASSWORD", mPass);
                        mcIntent.putExtra("connection_type", "USB");
                        startActivity(mcIntent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }else{
                        Toast.makeText(LauncherActivity.this, getString(R.string.app_password_error), Toast.LENGTH_LONG).show();
                    }
                }
                // The popup closes right after the click. The screen opens later from the password
                // callback when online.
                pw.dismiss();
            }
        });

        mBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped BT MC Settings Selected", "");
                mBt.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBt.setEnabled(true);
                    }
                }, 300);

                // Online, Bluetooth asks for the password with request 102. That chains to a name
                // fetch with 301, and onBTNameSuccess then opens the Bluetooth search screen.
                if(Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this))
                    getPassword(chargerType, 102);
                else {
                    String mPass = Preferences.getBluetoothPassword(LauncherActivity.this) ;
                    String blName = Preferences.getBluetoothName(LauncherActivity.this) ;
                    // Offline, both a stored password and a stored Bluetooth name are needed, and
                    // each missing one has its own error toast.
                    if(mPass!=null && !mPass.equalsIgnoreCase("")){
                        if(blName!=null && !blName.equalsIgnoreCase("")){

                            Intent mcIntent = new Intent(LauncherActivity.this, McBtSearchActivity.class);
                            mcIntent.putExtra("NAME", mName);
                            mcIntent.putExtra("TYPE", chargerType);
                            mcIntent.putExtra("PASSWORD", mPass);
                            mcIntent.putExtra("BLE_NAME", blName);
                            mcIntent.putExtra("connection_type", "BLE");
                            startActivity(mcIntent);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        }else{
                            Toast.makeText(LauncherActivity.this, getString(R.string.app_bluetooth_name_error), Toast.LENGTH_LONG).show();

                        }
                    }else{
                        Toast.makeText(LauncherActivity.this, getString(R.string.app_password_error), Toast.LENGTH_LONG).show();

                    }
                }
                pw.dismiss();
            }
        });
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Rect outRect = new Rect();
                    pw.getContentView().getDrawingRect(outRect);
                    float mX = motionEvent.getX();
                    float mY = motionEvent.getY();
                    if(outRect.contains((int)mX,(int)mY)){
                        return false;
                    }
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeOut(mcShadowLayout);
            }
        });
        pw.setContentView(myView);
        // Unlike the list popups, this one is centred.
        pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        fadeIn(mcShadowLayout) ;
    }



    /**
     * Opens the remote serial tool over USB (HomeActivity) or Bluetooth (McBtSearchActivity).
     * isMcharger appends " MC" to the NAME extra. Both paths pass chargerType as TYPE.
     */
    public void showSerialTool(boolean isMcharger) {
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflate.inflate(R.layout.show_serial_tool, null);
        View mUsb = myView.findViewById(R.id.layoutUSB);
        View mBt = myView.findViewById(R.id.layoutBluetooth);
        //Configured Charger
        PopupWindow pw = new PopupWindow(myView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(LauncherActivity.this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        mUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsb.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUsb.setEnabled(true);
                    }
                },300);

                Intent mcIntent = new Intent(LauncherActivity.this, HomeActivity.class);
                    if (isMcharger) {
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped  MC Remote USB Assistance Selected", "");
                        mcIntent.putExtra("NAME", mName + " MC");
                    } else {
                        mcIntent.putExtra("NAME", mName);
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped  Other Charger USB Remote Assistance Selected", "");
                    }
                mcIntent.putExtra("TYPE", chargerType);
                startActivity(mcIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                pw.dismiss();
            }
        });

        mBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBt.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBt.setEnabled(true);
                    }
                },300);
                String mPass = Preferences.getBluetoothPassword(LauncherActivity.this) ;
                String blName = Preferences.getBluetoothName(LauncherActivity.this) ;
                Intent mcIntent = new Intent(LauncherActivity.this, McBtSearchActivity.class);
                // Stored credentials are passed only when both the password and the name are
                // non-empty. Otherwise the search screen opens without them.
                if(mPass!=null && !mPass.equalsIgnoreCase("") && blName != null && !blName.equalsIgnoreCase("")){
                    mcIntent.putExtra("PASSWORD", mPass);
                    mcIntent.putExtra("BLE_NAME", blName);
                }
                    if (isMcharger) {
                        mcIntent.putExtra("NAME", mName + " MC");
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped  MC BT Remote Assistance Selected", "");
                    } else {
                        mcIntent.putExtra("NAME", mName);
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped  Other Charger BT Remote Assistance Selected", "");
                    }
                // REMOTE_SUPPORT true is what separates this Bluetooth launch from the settings
                // launch in showMCSettings and onBTNameSuccess.
                mcIntent.putExtra("REMOTE_SUPPORT", true);
                mcIntent.putExtra("TYPE", chargerType);
                startActivity(mcIntent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                pw.dismiss();
            }
        });
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Rect outRect = new Rect();
                    pw.getContentView().getDrawingRect(outRect);
                    float mX = motionEvent.getX();
                    float mY = motionEvent.getY();
                    if(outRect.contains((int)mX,(int)mY)){
                        return false;
                    }
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeOut(mcShadowLayout);
            }
        });
        pw.setContentView(myView);
        pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        fadeIn(mcShadowLayout) ;
    }


    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick",Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this),"PageName - "+TAG +" ButtonTapped - Back", "");
        // A second back press within 3 seconds finishes the activity. The first one only shows a
        // toast and arms the flag.
        if (exit)
            finish();
         else {
            Toast.makeText(this, getString(R.string.app_back_toast),Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }


    /**
     * The view becomes visible as the fade-in starts, so a view that was invisible appears during
     * the animation.
     */
    public void fadeIn(final ViewGroup view) {
        Animation hyperspaceJump = AnimationUtils.loadAnimation(LauncherActivity.this, R.anim.fade_in);
        view.startAnimation(hyperspaceJump);

        hyperspaceJump.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * The view becomes invisible only when the fade-out ends, so it stays on screen while it
     * fades.
     */
    public void fadeOut(final ViewGroup view) {
        Animation hyperspaceJump = AnimationUtils.loadAnimation(LauncherActivity.this, R.anim.fade_out);
        view.startAnimation(hyperspaceJump);

        hyperspaceJump.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Returns true when any listed permission is not granted and false when all are. From API 31
     * on, Bluetooth scan and connect are checked as well.
     */
    public boolean checkPermission(final Activity context) {
        if(Build.VERSION.SDK_INT >= 31) {
            int myVal = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            int phone = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            int record = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int bScan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            int bConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

            if (myVal != PackageManager.PERMISSION_GRANTED
                    || camera != PackageManager.PERMISSION_GRANTED
                    || phone != PackageManager.PERMISSION_GRANTED
                    || record != PackageManager.PERMISSION_GRANTED
                    || write != PackageManager.PERMISSION_GRANTED
                    || bScan != PackageManager.PERMISSION_GRANTED
                    || bConnect != PackageManager.PERMISSION_GRANTED
            ) {
                return true;
            } else
                return false;
        }
        else {
            int myVal = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            int phone = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            int record = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            int write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(myVal != PackageManager.PERMISSION_GRANTED
                    || camera !=PackageManager.PERMISSION_GRANTED
                    || phone !=PackageManager.PERMISSION_GRANTED
                    || record !=PackageManager.PERMISSION_GRANTED
                    || write !=PackageManager.PERMISSION_GRANTED
            )
            {
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public void onBTNameSuccess(String name, int reqID)
    {
        // Only request 301 (the Bluetooth settings flow) hides the spinner and opens the search
        // screen, with the password from the last password fetch. Every request id stores the
        // name.
        if(reqID == 301){
            layoutAvi.setVisibility(View.GONE);
            Preferences.setBlueToothName(LauncherActivity.this,name);
            Intent mcIntent = new Intent(LauncherActivity.this, McBtSearchActivity.class);
            mcIntent.putExtra("NAME", mName);
            mcIntent.putExtra("TYPE", chargerType);
            mcIntent.putExtra("PASSWORD", password);
            mcIntent.putExtra("BLE_NAME", name);
            mcIntent.putExtra("connection_type", "BLE");
            this.startActivity(mcIntent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        Preferences.setBlueToothName(LauncherActivity.this,name);
    }

    @Override
    public void onBTNameError(String output, int reqID)
    {
        // Request 302 comes from the silent fetch started in onCreate, so it leaves the spinner
        // alone.
        if(reqID != 302)
            layoutAvi.setVisibility(View.GONE);

    }

    private void getPassword(String type,int reqID) {
        // Online, the spinner shows and the result arrives in onGetPasswordSuccess or
        // onGetPasswordError with the same reqID. Offline, the no-connection popup shows, which
        // also applies to the silent request 302 in onCreate.
        if (Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this)) {
            try {
                layoutAvi.setVisibility(View.VISIBLE);
                new EncryptedPasswordManager().getPassword(LauncherActivity.this,LauncherActivity.this,type,reqID) ;
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }
        } else {
            if(!isFinishing())
                Network.showNoConnection(LauncherActivity.this, null, parentLayout, true, getWindow());
        }
    }

    @Override
    public void onGetPasswordSuccess(String password, int reqID)
    {
        // The password is also stored so the offline branches of showMCSettings and showSerialTool
        // can use it later.
        this.password = password;
        Preferences.setBlueToothPassword(LauncherActivity.this,password);
        // 101 opens USB settings, 102 fetches the Bluetooth name and then opens the search screen,
        // and 302 only fetches and stores the name. Other ids only store the password.
        if(reqID == 101){
            layoutAvi.setVisibility(View.GONE);
            Intent mcIntent = new Intent(LauncherActivity.this, BTMCSettingsActivity.class);
            mcIntent.putExtra("NAME", mName);
            mcIntent.putExtra("TYPE", chargerType);
            mcIntent.putExtra("PASSWORD", this.password);
            mcIntent.putExtra("connection_type", "USB");
            startActivity(mcIntent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else if(reqID == 102){
            getBluetoothName(301) ;
        }else if(reqID == 302){
            getBluetoothName(302) ;
        }
    }

    @Override
    public void onGetPasswordError(String output, int reqID)
    {
        // Request 302 fails silently; the other ids hide the spinner and show a password error.
        if(reqID != 302){
            layoutAvi.setVisibility(View.GONE);
            Toast.makeText(LauncherActivity.this, getString(R.string.app_password_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSequenceSuccess(boolean OutPut) {
        // Called when the showcase sequence ends, so banners and then the version check come after
        // the walkthrough.
        getBanners() ;
    }

    public void getBluetoothName(int mType) {
        // The result arrives in onBTNameSuccess or onBTNameError with the same mType.
        if (Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this)) {
            try {
                BluetoothManager bluetoothManager = new BluetoothManager();
                bluetoothManager.getBluetoothName(LauncherActivity.this, LauncherActivity.this, mType);
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }
        } else {
            if(!isFinishing())
                Network.showNoConnection(LauncherActivity.this, null, parentLayout, true, getWindow());
        }
    }


    /**
     * Removes references whose id appears in the SynchingIds table, so job cards being uploaded
     * are left out of the badge counts. The list passed in is changed in place and returned.
     */
    private class  FilterRoleJobs extends AsyncTask<List<JobCardReference>,Void,List<JobCardReference>>{

        @Override
        protected List<JobCardReference> doInBackground(List<JobCardReference>... lists) {
            List<SynchingIds> synchIdList = SynchingIds.listAll(SynchingIds.class) ;
            List<JobCardReference> returnList = lists[0] ;
            if(synchIdList !=null && synchIdList.size()>0){
                for(int i=0;i<synchIdList.size();i++){
                    for(int j=0;j<returnList.size();j++){
                        if(returnList.get(j).getId().equals(synchIdList.get(i).mId)){
                            returnList.remove(returnList.get(j));
                        }
                    }
                }
            }
            return returnList ;
        }

        @Override
        protected void onPostExecute(List<JobCardReference> list) {
            try{
                // A null list keeps the old badge list and does not redraw. A failure is logged
                // and the dashboard is still drawn.
                layoutAvi.setVisibility(View.GONE);
                if(list != null){
                    jobCardRefCounterList = list ;
                    loadDashBoard() ;
                }

            }catch (Exception e){
                AppLogger.addLog("CaughtException", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), AppLogger.getExceptionDetails(e), "");
                loadDashBoard() ;
            }
        }
    }

    /**
     * Nothing is drawn until features are loaded. One or two features get their own card layouts
     * and three or more get the grid. An empty list goes to loadGridView, which adds the layout
     * without setting up the grid.
     */
    private void loadDashBoard() {
        if(mList!=null ){
            containerLayout.removeAllViews();
            if( mList.size() == 1){
                loadOneItemView();
            } else if( mList.size() == 2){
                loadTwoItemView() ;
            }else {
                loadGridView();
            }
            emptyLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Collects the "Configure BT" and "Reset BT" permissions for the GMBC feature. Only those with
     * a type other than None go into the result map.
     */
    private class HasPermissionForBle extends AsyncTask<Void, Void, HashMap<String, Permissions>> {
        Permissions configureBt = null;
        Permissions resetBt = null;

        @Override
        protected HashMap<String, Permissions> doInBackground(Void... voids) {
            if (Preferences.getHasPermissionDb(LauncherActivity.this)) {
                List<Permissions> mPermList = Permissions.listAll(Permissions.class);
                if (mPermList != null && mPermList.size() > 0) {
                    for (int i = 0; i < mPermList.size(); i++) {
                        if (mPermList.get(i).name.equalsIgnoreCase("Configure BT")) {
                            configureBt = mPermList.get(i);
                        }
                        if (mPermList.get(i).name.equalsIgnoreCase("Reset BT")) {
                            resetBt = mPermList.get(i);
                        }
                    }
                }
            }
            HashMap<String, Permissions> params1 = new HashMap<String, Permissions>();
            if (configureBt != null && !configureBt.type.equalsIgnoreCase("None"))
                params1.put("Configure BT", configureBt);
            if (resetBt != null && !resetBt.type.equalsIgnoreCase("None"))
                params1.put("Reset BT", resetBt);
            return params1;
        }

        @Override
        protected void onPostExecute(HashMap<String, Permissions> mPerm) {
            super.onPostExecute(mPerm);
            // 3 = configure and reset, 2 = configure only, 1 = reset only
            int perm = 0;
            // Any non-zero perm opens McBtConfigActivity with that value. An empty map shows the
            // restriction banner instead.
            if (mPerm != null && mPerm.size() > 0) {
                if (mPerm.containsKey("Configure BT") && mPerm.containsKey("Reset BT")) {
                    AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has both permission", "");
                    perm = 3;
                } else if (mPerm.containsKey("Configure BT")) {
                    AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has only configure permission", "");
                    perm = 2;
                } else if (mPerm.containsKey("Reset BT")) {
                    AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has only reset permission", "");
                    perm = 1;
                } else {
                    AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has no permission", "");
                    layoutRestriction.setVisibility(View.VISIBLE);
                }
                if (perm != 0) {
                    Intent mcIntent = new Intent(LauncherActivity.this, McBtConfigActivity.class);
                    mcIntent.putExtra("perm", perm);
                    startActivity(mcIntent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            } else {
                AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has no permission", "");
                layoutRestriction.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Static with a weak reference, so a queued task does not keep the activity alive. The spinner
     * is shown before the query and hidden in every result branch.
     */
    private static class HasSimPermissionTask extends AsyncTask<Void, Void, Permissions> {
        private WeakReference<LauncherActivity> activityReference;
        private Permissions simPerm ;
        private String title ;
        public HasSimPermissionTask(LauncherActivity context,String title) {
            activityReference= new WeakReference<>(context);
            this.title = title ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityReference.get().layoutAvi.setVisibility(View.VISIBLE);
        }

        @Override
        protected Permissions doInBackground(Void... voids) {
            if(Preferences.getHasPermissionDb(activityReference.get())){
                List<Permissions> mPermList = Permissions.listAll(Permissions.class);
                if(mPermList!=null && mPermList.size()>0){
                    for(int i=0;i<mPermList.size();i++){
                        // Looks for a permission named "GSM"; when several match, the last one
                        // wins.
                        if(mPermList.get(i).name.equalsIgnoreCase("GSM")){
                            simPerm = mPermList.get(i);
                        }
                    }
                }
            }
            return simPerm ;
        }

        @Override
        protected void onPostExecute(Permissions mPerm) {
            super.onPostExecute(mPerm);
            if(mPerm != null){
                // A type of None, or no permission at all, shows the restriction banner. Any other
                // type opens the SIM test screen with the type as the perm extra.
                if(mPerm.type.equalsIgnoreCase("None")){
                    activityReference.get().layoutRestriction.setVisibility(View.VISIBLE);
                    activityReference.get().layoutAvi.setVisibility(View.GONE);
                }else{
                    Intent mcIntent = new Intent(activityReference.get(), SimTestActivity.class);
                    mcIntent.putExtra("perm", mPerm.type);
                    mcIntent.putExtra("NAME", title);
                    activityReference.get().startActivity(mcIntent);
                    activityReference.get().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    activityReference.get().layoutAvi.setVisibility(View.GONE);
                }
            }else{
                activityReference.get().layoutRestriction.setVisibility(View.VISIBLE);
                activityReference.get().layoutAvi.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads permissions after a station tap and opens the screen the tapped feature allows.
     * title is the station code and becomes chargerType for the screens opened next.
     */
    private class HasAccessTask extends AsyncTask<String, Void, HashMap<String, Permissions>> {
        Permissions remoteSupport = null;
        Permissions configPerm = null;
        String title = null ;

        @Override
        protected HashMap<String, Permissions> doInBackground(String... params) {
            if (Preferences.getHasPermissionDb(LauncherActivity.this)) {
                // title is set only when the permission table exists. Without it the map stays
                // empty and onPostExecute shows the restriction banner.
                title = params[0];
                List<Permissions> mPermList = Permissions.listAll(Permissions.class);
                if (mPermList != null && mPermList.size() > 0) {
                    for (int i = 0; i < mPermList.size(); i++) {
                        if (mPermList.get(i).name.equalsIgnoreCase("Request Support")) {
                            remoteSupport = mPermList.get(i);
                        }
                        if (mPermList.get(i).name.equalsIgnoreCase("Configure Charger")) {
                            configPerm = mPermList.get(i);
                        }
                    }
                }
            }
            HashMap<String, Permissions> params1 = new HashMap<String, Permissions>();
            // Remote support counts only with a type other than None, while configure_charger is
            // added whatever its type.
            if (remoteSupport != null && !remoteSupport.type.equalsIgnoreCase("None"))
                params1.put("remote_support", remoteSupport);
            if (configPerm != null)
                params1.put("configure_charger", configPerm);
            return params1;
        }

        @Override
        protected void onPostExecute(HashMap<String, Permissions> mPerm) {
            super.onPostExecute(mPerm);
            layoutAvi.setVisibility(View.GONE);
            if (mPerm != null && mPerm.size() > 0) {
                chargerType = title;
                // featureCode still holds the tapped feature's code, because the popup's reset
                // does not clear it. Under GCC only GRAMC and GRAHMC lead anywhere; other station
                // codes just hide the spinner.
                if (featureCode.equalsIgnoreCase("GCC")) {
                    switch (title){
                        case "GRAMC":
                        case "GRAHMC":
                            if (mPerm.containsKey("configure_charger")) {
                                AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has only configure permission", "");
                                showMCSettings();
                            } else {
                                AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has no permission", "");
                                layoutRestriction.setVisibility(View.VISIBLE);
                            }
                        }
                } else if (featureCode.equalsIgnoreCase("GST")) {
                    // Under GST the serial tool opens only when online. Offline, an alert explains
                    // that this is not available.
                    if (mPerm.containsKey("remote_support")) {
                        AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has only remote support permission", "");
                        if (Network.isNetworkEnabled(LauncherActivity.this) && Network.isNetworkAvailable(LauncherActivity.this))
                            showSerialTool(true);
                        else {
                            Utils.showAlertMessage(LauncherActivity.this, getString(R.string.alert), getString(R.string.okay), getString(R.string.not_available_offline), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else {
                        AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   MCharger selected : has no permission", "");
                        layoutRestriction.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                AppLogger.addLog("others", Preferences.getUserId(LauncherActivity.this), co.quanetro.apputils.Methods.getAppVersion(LauncherActivity.this), "PageName - " + TAG + "   Other charger selected : has no permission", "");
                layoutRestriction.setVisibility(View.VISIBLE);

            }
        }
    }



    /**
     * Static with a weak reference. It maps index strings back to granted permission names for the
     * ping test screen, for example key "0" with value "Search IP".
     */
    private static class HasPermission extends AsyncTask<HashMap<String, String>,Void,HashMap<String, String>>{
        private WeakReference<LauncherActivity> activityReference;
        private String name ;
        HasPermission(LauncherActivity context, String name){
            activityReference= new WeakReference<>(context);
            this.name = name ;
        }

        @Override
        protected HashMap<String, String> doInBackground(HashMap<String, String>... params) {
            HashMap<String, String> params1 = new HashMap<String, String>() ;
            if(Preferences.getHasPermissionDb(activityReference.get())){
                HashMap<String, String> searchPerms = params[0] ;
                List<Permissions> mPermList = Permissions.listAll(Permissions.class);
                if(mPermList!=null && mPermList.size()>0){
                    for(int i = 0; i< mPermList.size(); i++){
                        // A permission counts only when its name is one of the keys passed in and
                        // its type is not None. Its index string becomes the result key.
                        if(searchPerms.containsKey(mPermList.get(i).name) && !mPermList.get(i).type.equalsIgnoreCase("None")){
                            params1.put(searchPerms.get(mPermList.get(i).name),mPermList.get(i).name);
                        }
                    }
                }
            }
            return params1;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> mPerm) {
            super.onPostExecute(mPerm);
            // The whole map goes to PingTestActivity as the perm extra. An empty map shows the
            // restriction banner.
            if (mPerm != null && mPerm.size() > 0) {
                Intent mcIntent = new Intent(activityReference.get(), PingTestActivity.class);
                mcIntent.putExtra("perm", mPerm);
                mcIntent.putExtra("NAME", name);
                activityReference.get().startActivity(mcIntent);
                activityReference.get().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                activityReference.get().layoutRestriction.setVisibility(View.VISIBLE);

            }
        }
    }


    /**
     * Finds job cards not done and not in error that still have a stored reference, matching the
     * reference's jco_Id to the job card's fileName. Job cards without a reference are not
     * counted.
     */
    private class CheckHalfDoneJobcard extends AsyncTask<Void,Void,List<MyJobCards>> {
        @Override
        protected List<MyJobCards> doInBackground(Void... voids) {
            List<MyJobCards> retList = new ArrayList<>() ;
            List<MyJobCards> mList = Select.from(MyJobCards.class).where("is_Error = 0 and has_Job_Done = 0").list() ;
            if( mList!=null && mList.size()>0){
                for (int i=0;i<mList.size();i++){
                    MyJobCards myJCs = mList.get(i) ;
                    JobcardReferenceOffline jobRefrnce = Select.from(JobcardReferenceOffline.class).where("jco_Id = ?", new String[]{String.valueOf(myJCs.fileName)}).first() ;
                    if(jobRefrnce!=null){
                        retList.add(myJCs) ;
                    }
                }
            }
            return retList;
        }

        @Override
        protected void onPostExecute(List<MyJobCards> mJobList) {
            super.onPostExecute(mJobList);
            if(mJobList !=null && mJobList.size()>0){
                // The popup opens only while the screen is showing, no reminder is pending and no
                // other popup is open. The count picks the single or multiple wording.
                if( !isFinishing() &&  isActivityShowing && !isRemindLater && !isAnotherPopShowing){
                    isShowingAlert = true ;
                    if( mJobList.size() == 1){
                        showHalfDonePopup(true);
                    }else{
                        showHalfDonePopup(false);

                    }
                }
            }else{
                // When no half-done job cards remain, an open popup is closed and the poll may
                // query again.
                if(pw != null){
                    isShowingAlert = false ;
                    pw.dismiss();
                }
            }
        }
    }


    private void initializeEventBus() {
        // Events are observed on the main thread. A NetworkState event after the first feature
        // load reloads badges, which redraws the dashboard with online or offline counts.
        rxSubscription = RxBus.toObserverable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        if(event instanceof NetworkState && isRxShow){
                            getBadgeCounts() ;
                        }
                    }
                });
    }

    /**
     * Builds the badge list offline from stored references the user has worked on whose job card
     * is also downloaded, copying each into a JobCardReference.
     */
    private class CheckJCListFromDb extends AsyncTask<Void,Void,List<JobCardReference>>{

        @Override
        protected List<JobCardReference> doInBackground(Void... voids) {
            List<JobCardReference> listOFJC = new ArrayList<>() ;
            List<JobcardReferenceOffline> jcRefOffList = JobcardReferenceOffline.listAll(JobcardReferenceOffline.class) ;
                if(jcRefOffList!=null && jcRefOffList.size()>0){
                    for(int i=0;i<jcRefOffList.size();i++){
                    JobcardReferenceOffline jcOff = jcRefOffList.get(i) ;
                    if(jcOff.isWorked && isJobcardDownnloaded(jcOff.jcoId)){
                        JobCardReference jcRef = new JobCardReference() ;
                        jcRef.setDateTime(jcOff.dateTime);
                        jcRef.setDescription(jcOff.description);
                        jcRef.setId(jcOff.jcoId);
                        jcRef.setImage(jcOff.image);
                        jcRef.setModuleId(jcOff.moduleId);
                        jcRef.setName(jcOff.name);
                        jcRef.setReferenceId(jcOff.referenceId);
                        jcRef.setRoleId(jcOff.roleId);
                        jcRef.setStationId(jcOff.stationId);
                        jcRef.setTemplateUrl(jcOff.templateUrl);
                        jcRef.setUrl(jcOff.url);
                        jcRef.setJobcardStatus(jcOff.jobcardStatus);
                        listOFJC.add(jcRef) ;
                    }
                }

            }
            return listOFJC;
        }

        @Override
        protected void onPostExecute(List<JobCardReference> mList) {
            // Replaces the badge list even when it is empty, then hides the spinner and redraws.
            jobCardRefCounterList = mList ;
            layoutAvi.setVisibility(View.GONE);
            loadDashBoard() ;
        }
    }

    private boolean isJobcardDownnloaded(Integer jcoId) {
        // A job card counts as downloaded when a JobCardOffline row with that m_id exists. The id
        // is placed into the where clause directly.
        JobCardOffline jco = Select.from(JobCardOffline.class).where("m_id = " + jcoId).first() ;
        return jco != null;
    }

    private class DeleteSynced extends AsyncTask<Void,Void,List<MyJobCards>>{

        @Override
        protected List<MyJobCards> doInBackground(Void... voids) {
            // Finds job cards that are saved and done. Their files are deleted in onPostExecute on
            // the main thread, while the database rows stay.
            List<MyJobCards> mJC = Select.from(MyJobCards.class).where("is_Saved = 1 and has_Job_Done = 1").list();
            return mJC ;
        }

        @Override
        protected void onPostExecute(List<MyJobCards> mJC) {
            super.onPostExecute(mJC);
            if(mJC!=null && mJC.size()>0){
                for(int i=0;i<mJC.size();i++){
                    Methods.deleteFile(LauncherActivity.this,mJC.get(i).fileName);
                }
            }
        }
    }

    private void scheduleJob() {
        // Job id 0 is used on every schedule, so scheduling again replaces the earlier job instead
        // of adding one. It runs 1 to 2 seconds later on any network and persists across reboots.
        JobInfo myJobInfo = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
                .setRequiresCharging(false)
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(myJobInfo);
    }

}
