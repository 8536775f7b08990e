/*
 * Shows the splash layout, then prepares shared state: Crashlytics user id, a one-shot clear of
 * the LogEvents table, a page-view log, a request for showcase items and the stored status bar
 * height. After a fixed delay, a posted Runnable picks the next screen from the onboarding flag,
 * token, user id and runtime permissions, then finishes the splash. On the login and onboarding
 * paths, checkVersion first fills packageName and versionName and asks VersionManager for the
 * server version. onVersionSuccess compares that answer with versionName and may open
 * ForcedUpdateActivity.
 */
package com.quanetro.serialtool.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.LogEvents;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.ShowcaseViewManager;
import com.quanetro.serialtool.managers.VersionManager;
import com.quanetro.serialtool.models.Version;
import com.quanetro.serialtool.restservices.jsonpostobject.PostVERSION;
import com.quanetro.procedures.utilities.MyContextWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashScreenActivity extends AppCompatActivity implements ShowcaseViewManager.Listener, VersionManager.Listener {

    /**
     * Delay in milliseconds before the Runnable posted in onCreate picks and starts the next
     * screen.
     */
    private static int SPLASH_TIME_OUT = 5000;
    private static final String TAG = "SplashScreen";
    MyContextWrapper myContextWrapper;
    /**
     * Set by checkVersion; onVersionSuccess compares the server version against versionName, so
     * the version request must be sent from checkVersion for it to be filled.
     */
    String packageName, versionName;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics mCrashlytic = FirebaseCrashlytics.getInstance();
        // The empty branch does nothing, so Crashlytics gets a user id only when the stored one is
        // neither null nor empty.
        if ((Preferences.getUserId(this) == null) || (Preferences.getUserId(this)).equalsIgnoreCase(""))
            ;
        else {
            mCrashlytic.setUserId(Preferences.getUserId(this));
        }
        if ((Preferences.getUserName(this) == null) || (Preferences.getUserName(this)).equalsIgnoreCase(""))
            ;
        else {
            Preferences.getUserName(this);
            if (Preferences.getVenderName(this) != null) {
                Preferences.getVenderName(this);
            }
        }
        // Written on every launch with the current time in milliseconds.
        Preferences.setGlideSignatureTime(this, System.currentTimeMillis());
        try {
            // The flag is reset right after the delete, so the table is cleared once per time the
            // flag is set.
            if (Preferences.isDeleteDb(this)) {
                LogEvents.deleteAll(LogEvents.class);
                Preferences.setIsDeleteDb(this, false);
            }

            // Appending "" turns a null user id into the text "null" rather than failing.
            AppLogger.addLog("PageView ", Preferences.getUserId(this) + "", Methods.getAppVersion(this), "PageName : SplashScreen", "");
            AppLogger.uploadLogs();
            //checking for showcase items
            ShowcaseViewManager showcaseViewManager = new ShowcaseViewManager();
            // This activity is passed as the listener, and both showcase callbacks are empty, so
            // the result only matters to the manager itself.
            showcaseViewManager.getShowCaseViews(this, this);

            myContextWrapper = new MyContextWrapper(this);
            Preferences.setStatusBarHeight(this, myContextWrapper.getStatusBarHeight());

            // If any earlier step in the try block throws, nothing is posted and the splash stays
            // open; the exception is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent loginIntent = null;
                    // Three routes: onboarded with token and user id goes to a launcher or
                    // permission screen; onboarded without them goes to login; not onboarded goes
                    // to onboarding. Only the last two request a version check.
                    if (Preferences.getAlreadyBoarded(SplashScreenActivity.this)) {
                        if ((Preferences.getToken_2(SplashScreenActivity.this) != null) && (Preferences.getUserId(SplashScreenActivity.this)) != null) {
                            AppLogger.addLog("AppLaunch", "", Methods.getAppVersion(SplashScreenActivity.this), "UserId " + Preferences.getUserId(SplashScreenActivity.this), Methods.getPrefixUrl());
                            // checkPermission returns true when at least one permission is
                            // missing, so false means everything is granted and LauncherActivity
                            // opens directly.
                            if (!checkPermission(SplashScreenActivity.this)) {
                                loginIntent = new Intent(SplashScreenActivity.this, LauncherActivity.class);
                            } else {
                                loginIntent = new Intent(SplashScreenActivity.this, PermissionActivity.class);
                                loginIntent.putExtra("ISFLOW", true);
                            }

                        } else {
                            checkVersion();
                            loginIntent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        }
                    } else {
                        checkVersion();
                        loginIntent = new Intent(SplashScreenActivity.this, OnBoardingActivity.class);
                    }
                    startActivity(loginIntent);
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.addLog("CaughtException", "", Methods.getAppVersion(this), AppLogger.getExceptionDetails(ex), "");
        }


    }

    /**
     * Returns true if any listed permission is not granted. From Android 12 (API S) onward,
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are also required. Older versions check only the five
     * common ones.
     */
    public boolean checkPermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED);

        } else {
            return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);

        }
    }

    public void checkVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            packageName = this.getPackageName();
            // Falls back to a fixed package name when getPackageName gives null; getPackageInfo
            // throws when the name is unknown, which the catch logs.
            if (packageName == null) packageName = "com.quanetro.serialtool";
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            PostVERSION postVERSION = new PostVERSION(packageName, versionName);
            VersionManager versionManager = new VersionManager();
            // The result comes back asynchronously through onVersionSuccess or onVersionError on
            // this activity.
            versionManager.getVersion(this, this, postVERSION, 0);
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    @Override
    public void onShowcaseSuccess(String message) {

    }

    @Override
    public void onShowcaseError(String message) {

    }


    @Override
    public void onVersionSuccess(Version version, int type) {
        try {
            if (version.getVersion() != null) {
                // The compare goes part by part on the dot-separated numbers, so "1.10" counts as
                // higher than "1.9" and names such as "1.2.3" are supported.
                if (ForcedUpdateActivity.compareVersions(version.getVersion(), versionName) > 0) {
                    Intent intent = new Intent(SplashScreenActivity.this, ForcedUpdateActivity.class);
                    // Passing the Version through an Intent extra requires the model to be
                    // Serializable or Parcelable.
                    intent.putExtra("VERSION", version);
                    // For a forced update, NEW_TASK with CLEAR_TASK clears the current task so the
                    // update screen becomes its only activity and Back cannot reach the app.
                    if (version.isForced()) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(intent);

                }
            }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    @Override
    public void onVersionError(String error, int type) {

    }
}
