/*
 * Static helpers shared across the app. The address getters build every endpoint from
 * getPrefixUrl, which reads the stored server address through appContext, so init must run before
 * any of them. The dialog helpers build AlertDialogs on the caller's context. Two of those dialogs
 * are kept in static fields so that a later call can dismiss them or avoid opening a duplicate.
 * The remaining methods are independent one-call checks and formatters for permissions, location,
 * keyboard, dates, mail and the upload notification.
 */
package co.quanetro.apputils;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: server addresses, time-outs, version, dialogs and small device checks.
 * Every server address is derived from the server address stored in Preferences (baseUrl), so
 * pointing that one setting at another host moves all clients with it.
 */
public class Methods {
    /**
     * The one channel that getForegroundNotification creates and posts to.
     */
    private static final String CHANNEL_ID = "upload_channel";
    /**
     * Stays null until init runs. Only the address getters read it.
     */
    private static Context appContext;
    /**
     * The one session-expired dialog being tracked, or null when none is tracked.
     */
    private static AlertDialog sessionExpireDialog;
    /**
     * The one permission dialog being tracked. It is replaced on each show.
     */
    private static AlertDialog permissionDialog;

    /** Called once by the application so the address getters can read the stored server. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** scheme://host[:port]/ of the stored server address. */
    public static String getPrefixUrl() {
        Uri uri = Uri.parse(Preferences.getBaseUrl(appContext));
        // Uri returns -1 when the stored address has no explicit port, and then the port part is
        // left out. For example, scheme https, host srv and port 8443 give "https", "://", "srv",
        // ":8443" and "/". Any path in the stored address is dropped.
        String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
        return uri.getScheme() + "://" + uri.getHost() + port + "/";
    }

    public static String getbasUrl() {
        return getPrefixUrl() + "MultitoolApi/api/";
    }

    public static String getInfinityBaseUrl() {
        return getPrefixUrl() + "Infinity/api/";
    }

    /** Host root of the cloud server: share links are resolved against it by their full path. */
    public static String getOwnCloudBase() {
        return getPrefixUrl();
    }

    /** variant 2, 1 and 0 give the large, medium and small icon of a module code. */
    public static String getImageUrlFromCode(String code, int variant) {
        // Any variant other than 2 or 1, such as 0, 5 or -1, gives "small". For example, code "M7"
        // with variant 1 gives the prefix followed by ".../Multitool/M7/medium.png".
        String size = variant == 2 ? "large" : variant == 1 ? "medium" : "small";
        return getPrefixUrl() + "gnrgywebsite/ForAppPurpose/icons/Multitool/" + code + "/" + size + ".png";
    }

    /** Seconds. */
    public static int connectionTimeout() {
        // RestClient applies this value as the connect timeout, in TimeUnit.SECONDS.
        return 60;
    }

    /** Seconds. */
    public static int readWriteTimeout() {
        // RestClient uses this value for both the read and the write timeout.
        return 60;
    }

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details. Only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for "unknown" when the app's own package cannot be found.
            return "";
        }
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isLocationOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts. With GPS off but network location on, the result is true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** True while the camera permission is NOT granted. */
    public static boolean checkCameraPermission(Activity activity) {
        // The result is inverted, so a caller asks for the permission when this returns true.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /** "hh:mm a" of a time in milliseconds. */
    public static String get12HrTime(Long millis) {
        // millis is unboxed, so a null value throws NullPointerException. "hh" gives a 12-hour
        // clock, and "a" gives the AM or PM marker in the default locale.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    /** "dd/MM/yyyy" of a server date ("yyyy-MM-ddTHH:mm:ss..."); the text itself if it isn't one. */
    public static String dateConversion(String date) {
        try {
            // Parsing uses Locale.US so that the digits are read the same way on every device.
            // parse(String) reads from the start and ignores any text after the seconds, such as
            // fractions or a zone.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(parsed);
        } catch (Exception e) {
            // Catching Exception covers unparseable text as well as null input. For null, the null
            // is returned.
            return date;
        }
    }

    public static Notification getForegroundNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating a channel with an id that
        // already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_uploading), NotificationManager.IMPORTANCE_LOW));
        }
        // On versions before O the channel id given to the builder is ignored.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_uploading))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build();
    }

    public static void sendMails(Activity activity, String to, String subject) {
        // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mail. The
        // recipient is appended as given, without escaping.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The subject also serves as the chooser's title.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Like sendMails, then closes the screen it was sent from. */
    public static void sendMailPopBack(Activity activity, String to, String subject) {
        sendMails(activity, to, subject);
        // The screen finishes right after the chooser starts, so the mail app opens and the user
        // does not come back to this screen.
        activity.finish();
    }

    public static void showAlertMessage(Context context, String title, String button, String message, DialogInterface.OnClickListener listener) {
        // The dialog cannot be cancelled, so only the button closes it, and the listener receives
        // that click.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, listener).setCancelable(false).create().show();
    }

    public static void showAlertMessageWithTitle(Context context, String title, String button, String message, DialogInterface.OnClickListener listener) {
        showAlertMessage(context, title, button, message, listener);
    }

    public static void showOkCancelMessageWithTitle(Context context, String title, String ok, String cancel, String message, DialogInterface.OnClickListener okListener) {
        // The cancel button has no listener, so it only dismisses the dialog. Back and outside
        // taps also cancel, because cancelable is left at its default.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, okListener).setNegativeButton(cancel, null).create().show();
    }

    public static void showAlertWithOkCancel(Context context, String title, String message, String yes, String no, boolean cancelable,
                                             DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(yes, yesListener).setNegativeButton(no, noListener).setCancelable(cancelable).create().show();
    }

    /** The permission dialog: its OK runs the listener; closeAlertMessageDialogPermission dismisses it. */
    public static void showMessageOKCancelWithCancelable(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener okListener) {
        // Any earlier permission dialog is closed first, so that only one is tracked and none is
        // left open without a reference.
        closeAlertMessageDialogPermission();
        permissionDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.app_ok, okListener)
                .setNegativeButton(R.string.app_cancel, null).setCancelable(cancelable).create();
        permissionDialog.show();
    }

    public static void closeAlertMessageDialogPermission() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // The field is cleared even when the dialog is not showing, so that a dialog from a
        // finished screen is not kept.
        permissionDialog = null;
    }

    /** Shows one session-expired dialog at a time; closeSessionExpire dismisses it. */
    public static void showSessionExpire(Context context, String title, String button, String message, DialogInterface.OnClickListener listener) {
        // While one session-expired dialog is showing, later calls are ignored along with their
        // listeners. Several expired responses in a row therefore produce a single dialog.
        if (sessionExpireDialog != null && sessionExpireDialog.isShowing()) {
            return;
        }
        sessionExpireDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, listener).setCancelable(false).create();
        sessionExpireDialog.show();
    }

    public static void closeSessionExpire() {
        if (sessionExpireDialog != null && sessionExpireDialog.isShowing()) {
            sessionExpireDialog.dismiss();
        }
        // Clearing the field lets the next showSessionExpire build a new dialog.
        sessionExpireDialog = null;
    }
}
