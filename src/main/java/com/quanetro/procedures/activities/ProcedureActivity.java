/*
 * Runs one job-card procedure session. It takes a JobCard handed over through JobCardHolder plus
 * intent extras, fills in the card's missing ids, records the card in the local MyJobCards table
 * and in a file named by the card id, and shows a ListFragment whose item clicks open a
 * SequentialFragment for one step. The static textHeading, myJobCard and myClass are shared with
 * the static FragmentAction and FragmentActionTwo listeners, which route fragment callbacks back
 * into MyClass, and isFragment tells every back path whether to return to the list or leave the
 * screen. Leaving from the list does one of three things: on success it marks the record done and
 * deletes the offline copies; with numberProc above 0 it asks for confirmation; otherwise it
 * deletes the record and the file. Alongside this, a GoogleApiClient connected in onResume and
 * dropped in onPause streams high-accuracy fixes into Preferences, and an RxBus subscription
 * updates numberProc and whether back presses are accepted.
 */
package com.quanetro.procedures.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.procedures.R;
import com.quanetro.procedures.fragments.ListFragment;
import com.quanetro.procedures.fragments.SequentialFragment;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.NumberProc;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.MyContextWrapper;
import com.quanetro.procedures.utilities.RxBus;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.orm.query.Select;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static com.google.android.gms.location.LocationServices.FusedLocationApi;

/**
 * The activity is itself the target of the retry callback, the Play services connection callbacks
 * and the location listener, so every one of those events lands on this instance.
 */
public class ProcedureActivity extends AppCompatActivity implements Methods.RetryListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "ProcedureScreen";
    /**
     * Static so that the static nested listener classes can reach them without an outer instance;
     * they hold whichever screen assigned them last.
     */
    static TextViewNormal textHeading;
    static JobCard myJobCard;
    static MyClass myClass;
    /**
     * This activity's own MyClass. A RelativeProcedureActivity opened on top replaces the shared
     * statics, so onResume points them back here.
     */
    private MyClass ownClass;
    MyContextWrapper myContextWrapper;
    ImageView imageBack;
    LocationRequest mLocationRequest;
    PendingResult<LocationSettingsResult> mResult;
    LocationSettingsRequest.Builder mBuilder;
    GoogleApiClient mGoogleApiClient;
    /**
     * Stays null unless the matching extra is non-zero, because getIntExtra returns 0 when the
     * extra is absent; a null here then goes into setModuleId or setStationId.
     */
    Integer moduleId = null;
    Integer stationId = null;
    int jobCardId;
    String moduleCode;
    String stationCode;
    RelativeLayout parentLayout;
    RelativeLayout layoutAvi;
    FragmentAction fragmentAction;
    FragmentActionTwo fragmentActionTwo;
    /**
     * Current RxBus subscription; it is replaced on each onResume and released in onDestroy.
     */
    private Subscription subscribe;
    String featureTitle;
    /**
     * Scale passed to every SequentialFragment opened from the list.
     */
    private static final float BIG_SCALE = 1.0f;
    /**
     * True while a SequentialFragment is in the container and false while the list is; goToModule
     * and goToList set it, and every back path reads it.
     */
    private boolean isFragment = false;
    /**
     * Last count received as a NumberProc event. It starts at -1, so until an event arrives, back
     * from the list deletes the local record instead of asking.
     */
    private int numberProc = -1;
    /**
     * Set by the "enable_clicks" and "disable_clicks" bus strings; while it is false,
     * onBackPressed does nothing.
     */
    private boolean isClickable = true;
    /**
     * Database row for this card. SaveToLocal assigns it on a pool thread and the main thread
     * reads it; volatile makes that write visible across threads. It is null until the task has
     * run, and stays null when view-only skips the task.
     */
    volatile MyJobCards myJobCards;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    public boolean isLoaded = false;
    /**
     * Stays 0 when REF_ID is absent. It is copied onto the card only if the card has no reference
     * id, and it is passed to every ListFragment.
     */
    private int refID;
    boolean isRTL = false;

    /**
     * Wires the views, reads the extras and the held card, and builds the location client and
     * request; it then starts loading unless a permission is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_procedure_three);

        isRTL = Methods.isRTL(this);
        textHeading           = (TextViewNormal) findViewById(R.id.txtHeading);
        layoutAvi             = (RelativeLayout) findViewById(R.id.layoutAvi);
        parentLayout          = (RelativeLayout) findViewById(R.id.parentLayout);
        imageBack             = (ImageView) findViewById(R.id.imageBack);
        // Right-to-left layouts use the other drawable for the back button.
        if(isRTL) {
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_inactive_ic));
        }else{
            imageBack.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }
        layoutAvi.setVisibility(View.GONE);
        myContextWrapper = new MyContextWrapper(getBaseContext());
        Preferences.setStatusHeight(this, myContextWrapper.getStatusBarHeight());
        featureTitle          = getIntent().getStringExtra("FEATURE");
        // The card comes from the holder, not from the intent; if it is null, no ids are filled
        // and nothing loads.
        myJobCard             = getHeldJobCard();
        jobCardId             = getIntent().getIntExtra("JOB_ID", 0);
        moduleCode            = getIntent().getStringExtra("MOD_CODE");
        stationCode           = getIntent().getStringExtra("STN_CODE");
        int mId               = getIntent().getIntExtra("MOD_ID", 0);
        int sId               = getIntent().getIntExtra("STN_ID", 0);
        int mRefId            = getIntent().getIntExtra("REF_ID", 0);
        // A zero extra counts as missing: with MOD_ID absent or 0, moduleId stays null.
        if(mId != 0) moduleId = mId;
        if(sId != 0) stationId = sId;
        if(mRefId != 0) refID = mRefId;
        textHeading.setText(featureTitle);
        // The header back button saves the card. From a step it returns to the list; from the list
        // it closes the screen directly, without the confirm-or-delete choice that onBackPressed
        // makes.
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFragment) {
                    if (myJobCard != null && myClass != null) {
                        myClass.writeToFile(myJobCard, false);
                        myClass.goToList();
                    }
                } else {
                    if (myJobCard != null && myClass != null) {
                        myClass.writeToFile(myJobCard, false);
                    }
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }

            }
        });
        // Built once per instance; the connection itself waits for onResume.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        if (mLocationRequest == null) {
            // Asks for high-accuracy fixes about every 5000 ms, accepting them as often as every
            // 2000 ms when other requests deliver them sooner.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(2000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        if (mBuilder == null) {
            mBuilder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        }
        if (myJobCard != null) {
            // Only empty ids (null or 0) are filled from the extras, so values already on the card
            // win. For example, a card with id 0 and JOB_ID 42 becomes id 42, while a card with id
            // 7 keeps 7.
            if (myJobCard.getId() == null || myJobCard.getId() == 0) {
                myJobCard.setId(jobCardId);
            }
            if (myJobCard.getReferenceId() == null || myJobCard.getReferenceId() == 0) {
                myJobCard.setReferenceId(refID);
            }
            if (myJobCard.getModuleId() == null || myJobCard.getModuleId() == 0) {
                myJobCard.setModuleId(moduleId);
            }
            if (myJobCard.getStationId() == null || myJobCard.getStationId() == 0) {
                myJobCard.setStationId(stationId);
            }
            // The type prefers the station code over the module code. With STN_CODE empty and
            // MOD_CODE "M1" the type becomes "M1"; with both empty it stays as it was.
            if(myJobCard.getType() == null || myJobCard.getType().isEmpty()) {
                if (stationCode != null && !stationCode.isEmpty()) {
                    myJobCard.setType(stationCode);
                } else if(moduleCode != null && !moduleCode.isEmpty()) {
                    myJobCard.setType(moduleCode);
                }
            }
            // checkPermission returns true when something is missing, so this branch leaves for
            // the permission screen and loadJobCard is skipped in this instance.
            if (checkPermission(this)) {
                goToPermission();
            } else {
                loadJobCard();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The card this screen shows, handed over through JobCardHolder.
     */
    protected JobCard getHeldJobCard() {
        return JobCardHolder.getInstance().getJobCard();
    }

    /**
     * Points the shared statics back at this screen, rechecks permissions, connects the location
     * client and renews the bus subscription.
     */
    @Override
    public void onResume() {
        super.onResume();
        // ownClass is null until loadJobCard runs, so a screen that never loaded leaves the
        // statics alone.
        if (ownClass != null) {
            myClass = ownClass;
            myJobCard = ownClass.mcJobCard;
            textHeading = (TextViewNormal) findViewById(R.id.txtHeading);
        }
        if (checkPermission(this)) {
            goToPermission();
        } else {
            startGoogleApiClient();
        }

        // Dropping the old subscription first keeps one subscriber per screen; otherwise each
        // resume would add another handler for the same events.
        if(subscribe != null) {
            subscribe.unsubscribe();
        }
        initializeEventBus();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed before disconnecting, because stopLocationUpdates only acts on a
        // connected client.
        stopLocationUpdates();
        stopGoogleApiClient();
    }


    @Override
    public void onDestroy() {
        // When numberProc is 0 or -1 the record is not touched here, so only a session that
        // reported a positive count is flagged inactive on the way out.
        if(myJobCards != null && numberProc > 0) {
            myJobCards.isActive = false;
            myJobCards.save();
        }
        // Clears the loaded flag kept in Preferences; the isLoaded field itself is not reset.
        Preferences.setIsLoaded(this, false);
        if(subscribe != null) {
            subscribe.unsubscribe();
            subscribe = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Once connected, asks the settings API whether the device settings meet mLocationRequest;
     * only SUCCESS starts updates directly.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mResult = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mBuilder.build());
        mResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                Status status = result.getStatus();
                LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        break;
                    // Shows the system dialog under REQUEST_CHECK_SETTINGS. If the dialog cannot
                    // be launched, the error is dropped and no updates start.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(ProcedureActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    // Settings that cannot be changed leave the screen without location updates,
                    // and the coordinates last stored in Preferences stay as they were.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i("APIConnectionFailed", "code : " + result.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Latitude and longitude are stored as strings, so 12.5 and -3.25 become "12.5" and
        // "-3.25"; a null fix leaves the stored pair unchanged.
        if(location != null) {
            Preferences.setLat(this, String.valueOf(location.getLatitude()));
            Preferences.setLng(this, String.valueOf(location.getLongitude()));
        }
    }

    /**
     * Removes updates only from a connected client; otherwise it does nothing.
     */
    public void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    public void stopGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public void startGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    /**
     * Requests updates only when every checked permission is granted and the client is connected.
     * If, say, location is granted but the camera is not, the user is sent to the permission
     * screen instead.
     */
    public void startLocationUpdates() {
        if (!checkPermission(this)) {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            }
        } else {
            Methods.gotoPermissionScreen(this);
        }

    }

    // Returns true when any of the required permissions is still missing.
    public boolean checkPermission(Activity activity) {
        // From Android 12 (VERSION_CODES.S) the two Bluetooth permissions join the five checked on
        // every version. For example, with everything granted except BLUETOOTH_CONNECT, this
        // returns true on Android 12, while the same grants on Android 11 return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean location = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED);
            boolean camera = (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED);
            boolean readPhoneState = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED);
            boolean recordAudio = (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED);
            boolean writeExternalStorage = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED);
            boolean scan = (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED);
            boolean connect = (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED);


            return camera || location || readPhoneState || recordAudio
                    || writeExternalStorage || scan || connect;
        } else {
            boolean location = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED);
            boolean camera = (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED);
            boolean readPhoneState = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED);
            boolean recordAudio = (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED);
            boolean writeExternalStorage = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED);

            return camera || location || readPhoneState || recordAudio
                    || writeExternalStorage;
        }
    }

    public void goToPermission() {
        try {
            // Loads the permission screen by class name. NEW_TASK together with CLEAR_TASK empties
            // the current task, so this screen goes away with it. If the class cannot be found,
            // the stack trace is printed and the user stays here.
            Intent intent = new Intent(this, Class.forName("com.quanetro.serialtool.activities.PermissionActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.right_out);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before leaving when numberProc is positive. Yes marks the record neither done nor
     * active, saves the card file and closes the screen; No only hides the progress overlay.
     * Nothing is shown while the activity is finishing.
     */
    public void showBackWarning() {
        if(!ProcedureActivity.this.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProcedureActivity.this, R.style.AlertTheme);
            alertDialogBuilder.setTitle(R.string.proc_confirm_submssion)
                    .setMessage(ProcedureActivity.this.getString(R.string.proc_all_the_data_updated))
                    .setCancelable(false)
                    .setPositiveButton(ProcedureActivity.this.getString(R.string.proc_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (myClass != null && myJobCard != null) {

                                myJobCards.hasJobDone = false;
                                myJobCards.isActive = false;
                                myJobCards.save();
                                myClass.writeToFile(myJobCard, false);
                                finish();
                                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            }
                        }
                    })
                    .setNegativeButton(ProcedureActivity.this.getString(R.string.proc_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            layoutAvi.setVisibility(View.GONE);
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Starts the session. It saves the record and file in the background unless the card is
     * view-only, builds the MyClass that the fragments call back into, and shows the list; without
     * a card it shows a dismiss popup instead.
     */
    public void loadJobCard() {
        if (myJobCard != null) {
            isLoaded = true;
            if (!Preferences.getIsViewOnly(this)) {
                new SaveToLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            Preferences.setFromList(this, true);
            fragmentAction = new FragmentAction();
            fragmentActionTwo = new FragmentActionTwo();
            myClass = new MyClass(this, myJobCard, fragmentAction, fragmentActionTwo);
            // Kept so that onResume can put this screen's MyClass back into the static field.
            ownClass = myClass;
            // Runs on the main thread while SaveToLocal may still be working, so myJobCards can
            // still be null when the list first appears.
            myClass.goToList();
        } else {
            if (!ProcedureActivity.this.isFinishing()) {
                String msg = getString(R.string.no_job_card);
                Methods.showPopUpDismiss(this, this, msg, false, parentLayout);
            }
        }
    }

    /**
     * Takes the same path as the header back button: save and return to the list from a step, or
     * save and close from the list.
     */
    @Override
    public void onClickRetry() {
        if (isFragment) {
            if (myJobCard != null && myClass != null) {
                myClass.writeToFile(myJobCard, false);
                myClass.goToList();
            }
        } else {
            if (myJobCard != null && myClass != null) {
                myClass.writeToFile(myJobCard, false);
            }
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    public void onBackPressed() {
        if (isClickable) {
            if (isFragment) {
                if (myJobCard != null && myClass != null) {
                    myClass.writeToFile(myJobCard, false);
                    myClass.goToList();
                }
            } else if (Preferences.getIsViewOnly(this)) {
                // A card shown read-only has no local record to keep or delete.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            } else {
                if (!ProcedureActivity.this.isFinishing()) {
                    if (numberProc > 0) {
                        showBackWarning();
                    } else {
                        new DeleteJobcard().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }

    private void initializeEventBus() {
        // Events arrive on the main thread. A NumberProc sets numberProc, the strings
        // "enable_clicks" and "disable_clicks" (in any case) toggle isClickable, and anything else
        // is ignored; an error ends the subscription silently.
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
                    public void onNext(Object o) {
                        if (o instanceof NumberProc) {
                            numberProc = ((NumberProc) o).getNumberProc();
                        } else if (o instanceof String) {
                            // Click toggles are ignored once the activity is finishing.
                            if(!ProcedureActivity.this.isFinishing()) {
                                String message = o.toString();
                                if (message.equalsIgnoreCase("enable_clicks")) {
                                    isClickable = true;
                                } else if (message.equalsIgnoreCase("disable_clicks")) {
                                    isClickable = false;
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Callbacks from a step. Continue saves and returns to the list, back goes through
     * submit(false), and the header text is set on the shared textHeading. Being static, it
     * reaches the screen only through the static fields, so it acts on whichever MyClass was
     * assigned last.
     */
    private static class FragmentAction implements Methods.FragmentActionThreeListener {

        @Override
        public void onContinueClicked() {
            if (myClass != null) {
                myClass.writeToFile(myJobCard, false);
                myClass.goToList();
            }
        }

        @Override
        public void onBackClicked() {
            if (myClass != null) {
                myClass.submit(false);
            }
        }

        @Override
        public void onHeaderSet(String value) {
            textHeading.setText(value);
        }
    }

    /**
     * Callbacks from the list: an item opens its step by id, back runs submit(false), and submit
     * passes its success flag straight through.
     */
    private static class FragmentActionTwo implements Methods.FragmentActionTwoListener {

        @Override
        public void onItemClicked(String name, int itemId) {
            if (myClass != null) {
                myClass.goToModule(name, itemId);
            }
        }

        @Override
        public void onBackClicked() {
            if (myClass != null) {
                myClass.submit(false);
            }
        }

        @Override
        public void onSubmitClicked(boolean isSuccess) {
            if (myClass != null) {
                myClass.submit(isSuccess);
            }
        }
    }

    /**
     * Holds the card, the context and the two listener objects, and performs the fragment swaps,
     * file writes and submit logic. Being an inner class, its methods act on this activity's
     * fields and fragment manager.
     */
    private class MyClass {
        private Activity mcContext;
        private JobCard mcJobCard;
        private FragmentAction mcFragmentAction;
        private FragmentActionTwo mcFragmentActionTwo;

        public MyClass(Activity context, JobCard jc, FragmentAction fAction, FragmentActionTwo fAction2) {
            mcContext = context;
            mcJobCard = jc;
            mcFragmentAction = fAction;
            mcFragmentActionTwo = fAction2;
        }

        /**
         * The file name is the held card's id as text, so id 42 writes to "42"; the passed card
         * supplies the content.
         */
        private void writeToFile(JobCard jobInfo, boolean isFinished) {
            // A card shown read-only is not saved over the local file of the same id.
            if (Preferences.getIsViewOnly(mcContext)) {
                return;
            }
            Methods.writeToFile(mcContext, String.valueOf(mcJobCard.getId()), jobInfo);
        }

        private void goToModule(String type, int number) {
            // commitAllowingStateLoss lets the swap happen even after the activity has saved its
            // state, at the cost of losing the swap if the activity is then recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SequentialFragment.newInstance(mcFragmentAction, mcJobCard, number, BIG_SCALE, myJobCards))
                    .commitAllowingStateLoss();
            isFragment = true;
        }

        private void goToList() {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ListFragment.newInstance(ProcedureActivity.this, mcFragmentActionTwo, mcJobCard, featureTitle, refID, moduleCode, stationCode))
                    .commitAllowingStateLoss();
            // Resets the heading that a step may have changed through onHeaderSet.
            textHeading.setText(featureTitle);
            isFragment = false;
        }

        /**
         * From a step it saves and returns to the list, and a view-only card simply closes.
         * Otherwise success completes the job, while failure makes the same confirm-or-delete
         * choice as onBackPressed.
         */
        private void submit(boolean isSuccess) {
            if (isFragment) {
                if (myJobCard != null) {
                    writeToFile(myJobCard, false);
                    goToList();
                }
            } else if (Preferences.getIsViewOnly(mcContext)) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            } else {
                if (myJobCard != null) {

                    if (isSuccess) {
                        // A success that arrives before SaveToLocal has set myJobCards returns
                        // without saving or closing.
                        if (myJobCards == null) {
                            return;
                        }
                        myJobCards.hasJobDone = true;
                        // fileName holds the card id as text, so "42" queues id 42 for syncing.
                        SynchingIds synchingIds = new SynchingIds(Integer.valueOf(myJobCards.fileName));
                        synchingIds.save();
                        myJobCards.save();
                        writeToFile(myJobCard, true);
                        // The overlay stays up until DeleteOfflineDbs finishes and closes the
                        // screen.
                        layoutAvi.setVisibility(View.VISIBLE);
                        // Starts only after the record, the sync entry and the file are saved, so
                        // the done flag and the final file exist before the offline rows are
                        // removed.
                        new DeleteOfflineDbs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myJobCard);
                    } else {
                        if (numberProc > 0) {
                            showBackWarning();
                        } else {
                            new DeleteJobcard().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the thread pool. It reuses the MyJobCards row whose fileName matches the card id and
     * resets its flags for a new active session, or creates a new row; either way the card is then
     * written to its file.
     */
    private class SaveToLocal extends AsyncTask<JobCard, Void, Void> {
        @Override
        protected Void doInBackground(JobCard... jobCard) {
            if(myJobCard != null) {
                List<MyJobCards> mJobCards = null;
                boolean isNew = true;
                // The table is scanned only once a first row has been saved, which sets the
                // JobCardDb preference below.
                if(Preferences.getJobCardDb(ProcedureActivity.this)) {
                    mJobCards = MyJobCards.listAll(MyJobCards.class);
                    if (mJobCards != null && mJobCards.size() > 0) {
                        for (int i = 0; i < mJobCards.size(); i++) {
                            // Every matching row is reset, and the last match becomes myJobCards,
                            // because the loop does not stop at the first one.
                            if (mJobCards.get(i).fileName.equalsIgnoreCase(String.valueOf(myJobCard.getId()))) {
                                myJobCards = mJobCards.get(i);
                                mJobCards.get(i).isSynced = false;
                                mJobCards.get(i).isSaved = false;
                                mJobCards.get(i).isActive = true;
                                mJobCards.get(i).isError = false;
                                mJobCards.get(i).isSyncing = false;
                                mJobCards.get(i).isImagesUploaded = false;
                                mJobCards.get(i).isVideoUploaded = false;
                                mJobCards.get(i).isHtmlUploaded = false;
                                mJobCards.get(i).hasJobDone = false;
                                mJobCards.get(i).save();
                                isNew = false;
                            }
                        }
                    }
                }
                if(isNew) {
                    long timeStamp = System.currentTimeMillis();
                    boolean stillImages = true;
                    boolean isVideo = true;
                    // stillImages and isVideo start true and turn false on any step without a URL:
                    // IMG, IMGS and BC steps affect stillImages, and VDO steps affect isVideo. For
                    // example, an IMG with a URL and a VDO with an empty URL give stillImages true
                    // and isVideo false.
                    if (myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
                        for (int i = 0; i < myJobCard.getProcedures().size(); i++) {
                            if(myJobCard.getProcedures().get(i).getType() != null) {
                                // Each case casts by the type tag, so the tag must match the
                                // procedure's class, or the cast throws ClassCastException; steps
                                // of any other type, or with a null type, are skipped.
                                switch (myJobCard.getProcedures().get(i).getType()) {
                                    case "IMG":
                                        Image image = (Image) myJobCard.getProcedures().get(i);
                                        if (image.getImageUrl() == null || image.getImageUrl().isEmpty()) {
                                            stillImages = false;
                                        }
                                        break;

                                    case "IMGS":
                                        MultipleImages multipleImages = (MultipleImages) myJobCard.getProcedures().get(i);
                                        // An IMGS step with no items leaves stillImages unchanged;
                                        // otherwise the first item without a URL settles it.
                                        if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                                            for (ImageItems imageItems : multipleImages.getImageItemsList()) {
                                                if (imageItems.getImageUrl() == null || imageItems.getImageUrl().isEmpty()) {
                                                    stillImages = false;
                                                    break;
                                                }
                                            }
                                        }
                                        break;

                                    case "VDO":
                                        VideoAbility video = (VideoAbility) myJobCard.getProcedures().get(i);
                                        if (video.getVideoUrl() == null || video.getVideoUrl().isEmpty()) {
                                            isVideo = false;
                                        }
                                        break;

                                    case "BC":
                                        BarCode barCode = (BarCode) myJobCard.getProcedures().get(i);
                                        if (barCode.getImageUrl() == null || barCode.getImageUrl().isEmpty()) {
                                            stillImages = false;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // Built from the customer's first name when it is present and non-empty;
                    // otherwise the card title is used.
                    String name = "";
                    if (myJobCard.getCustomer() != null) {
                        if (myJobCard.getCustomer().getFirstName() != null) {
                            if (!myJobCard.getCustomer().getFirstName().equalsIgnoreCase("")) {
                                name += myJobCard.getCustomer().getFirstName() + "_" + myJobCard.getCustomer().getFirstName();
                            } else {
                                name = myJobCard.getTitle();
                            }
                        } else {
                            name = myJobCard.getTitle();
                        }
                    } else {
                        name = myJobCard.getTitle();
                    }
                    // The row is keyed by fileName, the card id as text, which the lookup above
                    // and SynchingIds rely on; timeStamp is the creation time in milliseconds
                    // since the epoch.
                    myJobCards = new MyJobCards(name, String.valueOf(myJobCard.getId()), moduleCode, stationCode, stillImages, isVideo, false, false, false, false, true, false, null, timeStamp, false);
                    Log.e("video", "loading isVideoUploaded  " + isVideo);
                    myJobCards.save();
                    // Turns on the table scan above for later sessions.
                    Preferences.setJobCardDb(ProcedureActivity.this, true);
                }
                // Written for new and reused rows alike, so the file holds the card as it was at
                // load time.
                Methods.writeToFile(ProcedureActivity.this, String.valueOf(myJobCard.getId()), myJobCard);
            }
            return null;
        }
    }

    /**
     * Discards an abandoned session. The row is deleted on the pool thread; then, on the main
     * thread, the card file is removed, the overlay hidden and the screen closed.
     */
    private class DeleteJobcard extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // myJobCards is still null if SaveToLocal has not set it yet; in that case only the
            // file is deleted.
            if(myJobCards != null) {
                myJobCards.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(myJobCard != null) {
                Methods.deleteFile(ProcedureActivity.this, String.valueOf(myJobCard.getId()));
            }
            layoutAvi.setVisibility(View.GONE);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    /**
     * After a successful submit, removes the matching offline reference row, the offline card row
     * and the MyJobCards row, then hides the overlay and closes the screen.
     */
    private class DeleteOfflineDbs extends AsyncTask<JobCard, Void, Void> {
        @Override
        protected Void doInBackground(JobCard... jobCards) {

            JobCard jobCard = jobCards[0];
            // first() gives null when no row matches, hence the checks; for card id 42 the lookups
            // are jco_Id = 42 and m_Id = 42.
            JobcardReferenceOffline jobcardReferenceOffline = Select.from(JobcardReferenceOffline.class).where("jco_Id = " + jobCard.getId()).first();
            if(jobcardReferenceOffline != null) {
                jobcardReferenceOffline.delete();
            }

            JobCardOffline jobCardOffline = Select.from(JobCardOffline.class).where("m_Id = " + jobCard.getId()).first();
            if(jobCardOffline != null) {
                jobCardOffline.delete();
            }

            // submit returns early when myJobCards is null, so this task only starts with a row to
            // delete.
            myJobCards.delete();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            layoutAvi.setVisibility(View.GONE);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }
}
