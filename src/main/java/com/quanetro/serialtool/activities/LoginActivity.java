/*
 * Handles sign-in. The login button checks that the username is not blank and matches a
 * user@domain pattern, that the password is not empty, and that the network is up. Only then does
 * it show the loading overlay and post the credentials through LoginManager, with this activity as
 * the listener. The result comes back to onLoginSuccess or onLoginError; both hide the overlay. On
 * success the user goes to LauncherActivity if all permissions are granted, or to
 * PermissionActivity otherwise, in a fresh task. Touches outside the focused field hide the
 * keyboard, and leaving the screen needs two back presses within three seconds. onCreate also
 * saves the language code and calls the RestClient destroy methods.
 */
package com.quanetro.serialtool.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.LoginManager;
import com.quanetro.serialtool.restservices.RestClient;
import com.quanetro.serialtool.restservices.jsonpostobject.PostLogin;
import com.quanetro.serialtool.utilities.EditTextNormal;
import com.quanetro.serialtool.utilities.TextViewNormal;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements LoginManager.Listener {
    /**
     * The constant TAG.
     */
    /*LOG CAT TAG*/
    private static final String TAG = "LoginScreen";
    /**
     * The Edit username.
     */
    /*EditText username*/
    EditTextNormal editUsername, /**
     * The Edit password.
     */
    /*EditText password*/
    editPassword;
    /**
     * The Button login.
     */
    /*Button to login*/
    Button buttonLogin;
    /**
     * The Text forgot.
     */
    /*Text view Forgot password*/
    TextViewNormal textForgot;
    /**
     * The Gif.
     */

    RelativeLayout gif, /**
     * The Parent layout.
     */
    parentLayout;
    /**
     * The Test image.
     */
    ImageView testImage;
    /**
     * The Username pattern.
     */
    String usernamePattern = "^([A-Za-z0-9_-]+)@([A-Za-z0-9_-]+)$";
    /**
     * Set by the first back press and cleared three seconds later; finish only happens while it is
     * true.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The default locale's language code is saved each time this screen is created.
        Preferences.setKeyLangCode(this, Locale.getDefault().getLanguage());
        textForgot = findViewById(R.id.txtForgot);
        gif = findViewById(R.id.layoutAvi);
        editUsername = findViewById(R.id.edtUsername);
        editPassword = findViewById(R.id.edtPassword);
        testImage = findViewById(R.id.testImage);
        parentLayout = findViewById(R.id.activity_login);
        buttonLogin = findViewById(R.id.btnLogin);
        // The button font's file name comes from the buttonText string resource, not from a fixed
        // name.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.buttonText));
        buttonLogin.setTypeface(typeface);
        // OR-ing in the underline flag keeps the paint flags that are already set.
        textForgot.setPaintFlags(textForgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        /**
         * The textForgot text view onclick event.
         */
        textForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log entries on this screen pass an empty string where HomeActivity passes the
                // stored user id.
                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(LoginActivity.this), "PageName - LoginScreen ButtonTapped ForgotPassword ", "");
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        /**
         * The buttonLogin  onclick event.
         */
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(LoginActivity.this), "PageName - LoginScreen ButtonTapped Login ", "");
                // Only the username is trimmed; spaces in the password are sent as typed.
                String username = editUsername.getText().toString().trim();
                String password = editPassword.getText().toString();
                // A username that is empty after trimming fails here and shows the app_no_user
                // toast.
                if (!(username.isEmpty()) && !("".equalsIgnoreCase(username))) {
                    if (!(username.matches(usernamePattern))) {
                        AppLogger.addLog("ValidationError", "", Methods.getAppVersion(LoginActivity.this), "PageName : LoginScreen Field : Username : " + username, "");
                        Toast.makeText(LoginActivity.this, getString(R.string.app_username_error), Toast.LENGTH_SHORT).show();
                    } else if (!(password.isEmpty()) && !("".equalsIgnoreCase(password))) {
                        // Both network checks must pass; otherwise a no-connection popup is shown,
                        // which onDestroy later dismisses through Network.dismissPopUp.
                        if (Network.isNetworkEnabled(LoginActivity.this) && Network.isNetworkAvailable(LoginActivity.this)) {
                            try {
                                // The overlay is shown before the request is sent, and each
                                // listener callback hides it again.
                                gif.setVisibility(View.VISIBLE);
                                PostLogin postLogin = new PostLogin(username, password);
                                // The third argument is the Listener that receives the result
                                // callbacks; the last argument, 0, is passed through as given.
                                new LoginManager().postLogin(LoginActivity.this, postLogin, LoginActivity.this, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Network.showNoConnection(LoginActivity.this, null, parentLayout, true, getWindow());
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.app_no_password), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.app_no_user), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Loads the Show case
        ShowCaseView.loadShowCase(LoginActivity.this, parentLayout, "LoginActivity");

        // These destroy calls run in onCreate each time the screen is created, so they finish
        // before any tap on the login button can be handled.
        RestClient.destroyBannerClientInterface();
        RestClient.destroyGitApiinterface();
        RestClient.destroyinfintyClientInterface();
        RestClient.destroyRemoteSupportClientInterface();
        RestClient.destroyShowcaseClientInterface();
        RestClient.destroyLoginInterface();

        // The fully qualified name is needed because this RestClient, from the procedures package,
        // has the same simple name as the imported one.
        com.quanetro.procedures.restservices.RestClient.destroyOwncloudClient();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any no-connection popup that the login button may have shown.
        Network.dismissPopUp();
        super.onDestroy();
    }

    /**
     * On login success.
     *
     * @param responseLogin the response login
     */

    @Override
    public void onLoginSuccess(String responseLogin) {
        gif.setVisibility(View.GONE);
        Intent intent;
        // checkPermission returns true when any permission is missing. So all permissions granted
        // leads to LauncherActivity, and anything missing leads to PermissionActivity with ISFLOW
        // set to true.
        if (!checkPermission(this)) {
            intent = new Intent(LoginActivity.this, LauncherActivity.class);
        } else {
            intent = new Intent(LoginActivity.this, PermissionActivity.class);
            intent.putExtra("ISFLOW", true);
        }
        // CLEAR_TASK together with NEW_TASK starts the target in a fresh task and finishes the old
        // task's activities, this login screen included, so back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * On login fail.
     *
     * @param errorMessage the reason
     */
    @Override
    public void onLoginError(String errorMessage) {
        gif.setVisibility(View.GONE);
        // A null message falls back to the login_failed_title string.
        if (errorMessage != null) {
            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.login_failed_title), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Only UP and MOVE events are checked, and only when the focused view is an EditText whose
        // class is not from android.webkit.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                view instanceof EditText &&
                !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrCords = new int[2];
            view.getLocationOnScreen(scrCords);
            // The raw screen coordinate is moved into the parent's space by adding the view's left
            // and subtracting its on-screen x. For example, with left 20 and screen x 100, a raw
            // tap at 50 gives -30, which is below 20, so the keyboard is hidden.
            float x = ev.getRawX() + view.getLeft() - scrCords[0];
            float y = ev.getRawY() + view.getTop() - scrCords[1];
            if (x < (float) view.getLeft() || x > (float) view.getRight() ||
                    y < (float) view.getTop() || y > (float) view.getBottom()) {
                hideKeyboard(this);
            }
        }
        // The event is always passed on, so the tap that hid the keyboard still reaches the view
        // under it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hide keyboard.
     *
     * @param activity the activity
     */
    public static void hideKeyboard(Activity activity) {
        // Each link in the chain is checked for null before the window token is fetched, the same
        // way as in HomeActivity.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

    }

    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(LoginActivity.this), "PageName - LoginScreen ButtonTapped - Back", "");
        // A second press while exit is still true closes the screen. For example, presses at 0s
        // and 2s finish it, but presses at 0s and 4s only show the toast twice.
        if (exit) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.app_back_toast), Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is created on the main thread, so the reset runs there after 3000 ms and
            // reopens the three-second window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    /**
     * Check permission.
     *
     * @param activity the activity
     *
     * @return true if any required permission is not granted yet
     */
    public boolean checkPermission(Activity activity) {

        // On API 31 and above, the Bluetooth scan and connect permissions are checked as well as
        // the five shared ones. The short-circuit || stops at the first permission that is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Build.VERSION_CODES.S = 31
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }
}
