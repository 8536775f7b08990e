/*
 * Lets a user request a password reset by username, walking them through four pages of a
 * ViewFlipper. Page 0 holds the username field, page 1 is shown on success, page 2 when the server
 * answers "401" or "300", and page 3 for any other or missing error. resetPassword checks the
 * entry, shows a loading overlay and posts the name through LoginManager, which reports back
 * through onLoginSuccess or onLoginError; both hide the overlay and flip pages. goBack is shared
 * by the back key, the three header links and the go-to-login button: it closes the screen from
 * pages 0 and 1 and returns to page 0 from the error pages. Touches outside a focused text field
 * hide the keyboard.
 */
package com.quanetro.serialtool.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Animations;
import co.quanetro.apputils.EditTextNormal;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.LoginManager;
import com.quanetro.serialtool.restservices.jsonpostobject.PostUserName;

public class ForgotPasswordActivity extends AppCompatActivity implements LoginManager.Listener {

    private static final String TAG = "Forgot Password";
    Button buttonGoToLogin, buttonTryAnother, buttonRetry, buttonSubmit;
    EditTextNormal editUsername;
    LinearLayout layoutForgotLeft, layoutForgotKnownLeft, layoutForgotUnKnownLeft, layoutUnKnownSupport, layoutKnownSupport;
    RelativeLayout gif, parentLayout;
    ViewFlipper viewFlipper;
    String usernamePattern = "^([A-Za-z0-9_-]+)@([A-Za-z0-9_-]+)$";
    ImageView iv_unknown, iv_known, iv_forgot;
    private boolean isRtl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        iv_unknown = findViewById(R.id.iv_unknown);
        iv_known = findViewById(R.id.iv_known);
        iv_forgot = findViewById(R.id.iv_forgot);


        layoutForgotLeft = (LinearLayout) findViewById(R.id.layoutForgotLeft);
        layoutForgotKnownLeft = (LinearLayout) findViewById(R.id.layoutKnownLeft);
        layoutForgotUnKnownLeft = (LinearLayout) findViewById(R.id.layoutUnknownLeft);
        layoutKnownSupport = (LinearLayout) findViewById(R.id.layoutKnownSupport);
        layoutUnKnownSupport = (LinearLayout) findViewById(R.id.layoutUnKnownSupport);
        gif = (RelativeLayout) findViewById(R.id.layoutAvi);
        editUsername = (EditTextNormal) findViewById(R.id.edtUsername);
        buttonSubmit = (Button) findViewById(R.id.btnSubmit);
        buttonGoToLogin = (Button) findViewById(R.id.btnGoToLogin);
        buttonRetry = (Button) findViewById(R.id.btnRetry);
        buttonTryAnother = (Button) findViewById(R.id.btnTryAnother);


        //prepare font for button
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.button_jcb));
        buttonSubmit.setTypeface(face);
        buttonGoToLogin.setTypeface(face);
        buttonRetry.setTypeface(face);
        buttonTryAnother.setTypeface(face);


        parentLayout = findViewById(R.id.activity_forgot_password);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);


        // The assignment both stores the direction in isRtl and picks the icon for all three
        // header images: skip_ic for right-to-left layouts, bck_ic otherwise.
        if (isRtl = Methods.isRTL(this)) {
            iv_unknown.setImageDrawable(getDrawable(R.drawable.skip_ic));
            iv_known.setImageDrawable(getDrawable(R.drawable.skip_ic));
            iv_forgot.setImageDrawable(getDrawable(R.drawable.skip_ic));

        } else {
            iv_unknown.setImageDrawable(getDrawable(R.drawable.bck_ic));
            iv_known.setImageDrawable(getDrawable(R.drawable.bck_ic));
            iv_forgot.setImageDrawable(getDrawable(R.drawable.bck_ic));

        }


        // The header links on the form page and on both error pages all go through goBack, so each
        // follows the same page rule as the back key.
        layoutForgotLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();

            }
        });
        layoutForgotUnKnownLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();

            }
        });

        layoutForgotKnownLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();

            }
        });


        buttonGoToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Returns to the form without resubmitting and focuses the username field with the
        // keyboard, so a different name can be entered.
        buttonTryAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ForgotPasswordActivity.this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "Try another " + " ", "");


                viewFlipper.setInAnimation(Animations.inFromLeftAnimation());
                viewFlipper.setOutAnimation(Animations.outToRightAnimation());
                viewFlipper.setDisplayedChild(0);

                requestFocusOnEdit();

            }
        });

        // Shows the form again and resends whatever trimmed name is still in the field. The same
        // checks in resetPassword apply, so an edited, invalid name is rejected there.
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ForgotPasswordActivity.this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "Retry " + " ", "");

                viewFlipper.setInAnimation(Animations.inFromLeftAnimation());
                viewFlipper.setOutAnimation(Animations.outToRightAnimation());
                viewFlipper.setDisplayedChild(0);

                String username = editUsername.getText().toString().trim();
                resetPassword(username);
            }
        });


        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ForgotPasswordActivity.this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "Reset password" + " ", "");


                String username = editUsername.getText().toString().trim();
                resetPassword(username);


            }
        });

        layoutUnKnownSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ForgotPasswordActivity.this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "Contact support " + " ", "");
                Methods.sendMailPopBack(ForgotPasswordActivity.this, "services@mail.example", getString(R.string.app_request_support));
            }
        });

        layoutKnownSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ForgotPasswordActivity.this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "Contact support " + " ", "");
                Methods.sendMailPopBack(ForgotPasswordActivity.this, "services@mail.example", getString(R.string.app_request_support));
            }
        });


        // Each page state loads its own showcase key: "ForgotPassword" here, then the success,
        // try-another or retry keys as the flipper changes page.
        ShowCaseView.loadShowCase(this, parentLayout, "ForgotPassword");
    }

    /**
     * Hides the loading overlay shown by resetPassword and slides in page 1; the response text
     * itself is not used.
     */
    @Override
    public void onLoginSuccess(String response) {
        gif.setVisibility(View.GONE);
        viewFlipper.setInAnimation(Animations.inFromRightAnimation());
        viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
        viewFlipper.setDisplayedChild(1);

        ShowCaseView.loadShowCase(this, parentLayout, "ForgotpasswordSuccess");

    }

    @Override
    public void onLoginError(String response) {
        gif.setVisibility(View.GONE);
        if (response != null) {

            if ("401".equalsIgnoreCase(response) || "300".equalsIgnoreCase(response)) {
                viewFlipper.setInAnimation(Animations.inFromRightAnimation());
                viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
                viewFlipper.setDisplayedChild(2);

                ShowCaseView.loadShowCase(this, parentLayout, "ForgotPasswordTryanother");
            } else {
                viewFlipper.setInAnimation(Animations.inFromRightAnimation());
                viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
                viewFlipper.setDisplayedChild(3);

                ShowCaseView.loadShowCase(this, parentLayout, "ForgotPasswordRetry");
            }

        } else {
            viewFlipper.setInAnimation(Animations.inFromRightAnimation());
            viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
            viewFlipper.setDisplayedChild(3);

            ShowCaseView.loadShowCase(this, parentLayout, "ForgotPasswordRetry");
        }
    }

    /**
     * Acts only on ACTION_UP and ACTION_MOVE while some view has focus, and always passes the
     * event on to super so normal touch handling still runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        View v = getCurrentFocus();

        if (v == null || (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_MOVE)) {
            return super.dispatchTouchEvent(event);
        }

        if (v instanceof EditText) {
            if (!v.getClass().getName().startsWith("android.webkit.")) { // Not closing keyboard for webview

                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);

                // Converts the screen touch point into the focused field's parent coordinates,
                // offsetting by the field's left/top and its screen position. For example, a field
                // at left 20 that sits at screen x 50, touched at raw x 40, gives x = 40 + 20 - 50
                // = 10; that is left of 20, so the keyboard is hidden.
                float x = event.getRawX() + v.getLeft() - scrcoords[0];
                float y = event.getRawY() + v.getTop() - scrcoords[1];

                if ((x < v.getLeft()) || (x > v.getRight()) || (y < v.getTop()) || (y > v.getBottom())) {
                    hideKeyboard(this);
                }
            }
        }

        return super.dispatchTouchEvent(event);

    }

    /**
     * Hides the soft keyboard using the decor view's window token, and does nothing if the
     * activity, its window or its decor view is null. Being static, it needs only the activity
     * passed in.
     */
    public static void hideKeyboard(Activity activity) {

        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Every call is logged as a back tap, even from the go-to-login button. Pages 0 and 1 finish
     * the screen with a slide-out, while pages 2 and 3 slide back to the form without finishing.
     */
    private void goBack() {
        AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(this), "PageName" + " - " + "Forgot Password" + " " + "ButtonTapped" + " " + "- Back", "");
        if (viewFlipper.getDisplayedChild() == 0 || viewFlipper.getDisplayedChild() == 1) {
            finish();
            ForgotPasswordActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            viewFlipper.setInAnimation(Animations.inFromLeftAnimation());
            viewFlipper.setOutAnimation(Animations.outToRightAnimation());
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * The callers pass an already trimmed name. An empty name shows the no-user toast. A name that
     * fails usernamePattern shows an error toast and logs a validation error that includes the
     * typed name. Only a valid name, with the network both enabled and available, is posted;
     * otherwise the no-connection view is shown over parentLayout.
     */
    private void resetPassword(String username) {

        if (!username.isEmpty() && !"".equalsIgnoreCase(username)) {
            if (!username.matches(usernamePattern)) {
                Toast.makeText(ForgotPasswordActivity.this, ForgotPasswordActivity.this.getString(R.string.app_username_error), Toast.LENGTH_SHORT).show();

                AppLogger.addLog("ValidationError", "", Methods.getAppVersion(this), "PageName : Forgot Password Field : Username : " + username, "");
                return;
            }

            if (Network.isNetworkEnabled(ForgotPasswordActivity.this) && Network.isNetworkAvailable(this)) {
                try {
                    // The overlay is shown before posting so it covers the wait for the reply; an
                    // exception thrown while posting is only printed.
                    gif.setVisibility(View.VISIBLE);
                    PostUserName postObject = new PostUserName(username);
                    // This activity is passed as the listener, so the reply arrives in
                    // onLoginSuccess or onLoginError.
                    new LoginManager().postUserName(this, postObject, ForgotPasswordActivity.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Network.showNoConnection(ForgotPasswordActivity.this, null, parentLayout, true, getWindow());
            }
        } else {
            Toast.makeText(ForgotPasswordActivity.this, ForgotPasswordActivity.this.getString(R.string.app_no_user), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Request focus to the edit text of the layout
     * <p>
     * and also show the software keyboard.
     */
    public void requestFocusOnEdit() {

        // SHOW_IMPLICIT marks the keyboard request as not explicitly made by the user. A missing
        // input service skips it, and any exception is only printed.
        try {
            editUsername.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editUsername, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Network.dismissPopUp();
    }


}
