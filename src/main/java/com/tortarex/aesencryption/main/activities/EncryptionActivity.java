/*
 * Lets the user pick a password type from a bottom popup list and type a password, then encrypts
 * the password with CipherHelper and hands the type and ciphertext to an EncryptionManager, which
 * reports back through the Listener callbacks. The popup writes selectedPasswordType and the
 * submit handler reads it, so a type must be chosen before submission passes validation. The
 * loading overlay (gif) is shown on submit and hidden only in the two result callbacks. The
 * dimming shadowLayout fades in when the popup opens and fades out when it closes.
 */
package com.tortarex.aesencryption.main.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.EditTextNormal;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;
import com.quanetro.procedures.utilities.TextViewNormal;

import com.quanetro.applogger.AppLogger;
import com.tortarex.aesencryption.R;
import com.tortarex.aesencryption.main.adapters.PasswordTypeAdapter;
import com.tortarex.aesencryption.main.managers.EncryptionManager;
import com.tortarex.aesencryption.main.models.EncryptionDTO;
import com.tortarex.aesencryption.main.utilities.CipherHelper;

/**
 * Implements the manager's listener so that the manager built in the submit handler can return the
 * upload result to this activity.
 */
public class EncryptionActivity extends AppCompatActivity implements EncryptionManager.Listener {
    private static final String TAG = "KeyModule";
    /**
     * Set once in onCreate and used only to decide which icons go in the left and right header
     * slots.
     */
    private boolean isRtl = false;
    ImageView imageLeft,imageRight1,imageShow;
    RelativeLayout editLayout,gif,shadowLayout,parentLayout,scrollLayout;
    LinearLayout layoutBack;
    Button submitButton;
    TextViewNormal textHeading,passwordType;
    EditTextNormal passwordET;
    RelativeLayout passwordLayout;
    /**
     * Replaced by a new PopupWindow on each showBottomSheet call; the inner listeners read this
     * field, so they act on the latest popup.
     */
    PopupWindow pw;
    /**
     * Null until an item is tapped in the popup, and checkPasswordtype blocks submission while it
     * is null; nothing here resets it after an upload.
     */
    String selectedPasswordType;
    /**
     * Stays null when the intent has no "NAME" extra, in which case the heading keeps its text
     * from the layout.
     */
    String toolBarName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption);

        Intent intent = getIntent();
        if (intent!=null)
        toolBarName = intent.getStringExtra("NAME");
        imageLeft = findViewById(R.id.imageLeft);
        imageRight1 = findViewById(R.id.imageRight1);
        editLayout = findViewById(R.id.editLayout);
        textHeading = findViewById(R.id.textHeading);

        layoutBack = findViewById(R.id.layoutLeft);
        layoutBack.setVisibility(View.VISIBLE);

        passwordET = findViewById(R.id.password_ET);
        passwordType = findViewById(R.id.passwordType);
        submitButton = findViewById(R.id.submit_button);
        gif = findViewById(R.id.layoutAvi);
        shadowLayout = findViewById(R.id.layoutShadow);
        // Starts invisible; fadeIn makes it visible when the popup opens.
        shadowLayout.setVisibility(View.INVISIBLE);
        passwordLayout = findViewById(R.id.passwordLayout);
        // Records a page view for the current user and app version.
        AppLogger.addLog("PageView ",Preferences.getUserId(this),Methods.getAppVersion(this),"PageName KeyModule","");

        isRtl = Methods.isRTL(this);
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.ttf");
        submitButton.setTypeface(mFont);
        imageShow = findViewById(R.id.imageShow);
        parentLayout = findViewById(R.id.parentLayout);
        scrollLayout = findViewById(R.id.scrollLayout);
        scrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty scroll area dismisses the soft keyboard.
                EncryptionActivity.hideKeyboard(EncryptionActivity.this);
            }
        });
        if(toolBarName!=null)
        textHeading.setText(toolBarName);
        // In right-to-left layouts the back and skip icons swap sides; both branches apply the
        // same tint to the right icon.
        if(isRtl){
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.skip_ic));
            imageRight1.setImageDrawable(this.getDrawable(R.drawable.bck_ic));
            imageRight1.setColorFilter(ContextCompat.getColor(this, R.color.textBody), PorterDuff.Mode.MULTIPLY);

        }
        else
        {
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.bck_ic));
            imageRight1.setImageDrawable(this.getDrawable(R.drawable.skip_ic_blue));
            imageRight1.setColorFilter(ContextCompat.getColor(this, R.color.textBody), PorterDuff.Mode.MULTIPLY);
        }
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(EncryptionActivity.this),Methods.getAppVersion(EncryptionActivity.this),"PageName - KeyModule ButtonTapped Select user","");
                // Each tap builds and shows a fresh popup from the passwordTypes string array.
                showBottomSheet(getResources().getStringArray(R.array.passwordTypes));
            }
        });

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Press-and-hold reveal: pressing sets one input type and releasing sets another, each
        // time moving the cursor back to the end of the text. The listener returns true in all
        // cases, so it consumes every touch even when the field is empty and nothing changes.
        imageShow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(passwordET.getText().toString()!=null && !passwordET.getText().toString().isEmpty()){
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(EncryptionActivity.this),Methods.getAppVersion(EncryptionActivity.this),"PageName - KeyModule ButtonTapped Show password ","");
                        passwordET.setInputType(177);
                        passwordET.setSelection(passwordET.getText().length());
                        break;
                    case MotionEvent.ACTION_UP:
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(EncryptionActivity.this),Methods.getAppVersion(EncryptionActivity.this),"PageName - KeyModule ButtonTapped Hide password ","");
                        passwordET.setInputType(0x00000081);
                        passwordET.setSelection(passwordET.getText().length());
                        break;
                }
                }
                return true;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(EncryptionActivity.this),Methods.getAppVersion(EncryptionActivity.this),"PageName - KeyModule ButtonTapped Submit ","");

                // Short-circuit order means that with no type chosen only the missing-user toast
                // appears, and the password is not checked.
                if(checkPasswordtype() && checkEditText(passwordET))
                 {

                    // Both network checks must pass; otherwise nothing is encrypted and a
                    // no-connection popup is shown.
                    if (Network.isNetworkEnabled(EncryptionActivity.this) && Network.isNetworkAvailable(EncryptionActivity.this)) {
                        try {
                            // The overlay is hidden again only by onEncryptUploadSuccess or
                            // onEncryptUploadError.
                            gif.setVisibility(View.VISIBLE);
                            // The password is trimmed before encryption and the ciphertext is
                            // trimmed again afterwards.
                            String encryptedMessage = CipherHelper.encrypt(passwordET.getText().toString().trim()).trim();
                            String passwordTypeSub = selectedPasswordType;
                            EncryptionDTO encryptionDTO = new EncryptionDTO(passwordTypeSub,encryptedMessage);

                            // The instance is not kept; this activity is passed as the listener
                            // whose callbacks end the loading state.
                            new EncryptionManager(EncryptionActivity.this, encryptionDTO, EncryptionActivity.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Skips the popup when the activity is already finishing.
                        if (!isFinishing())
                            Network.showNoConnection(EncryptionActivity.this, null, parentLayout, true, getWindow());
                    }

                }
            }
        });
        ShowCaseView.loadShowCase(this,parentLayout,"accessKey");
    }


    /**
     * Rejects blank text and the literal word "password" in any case, showing a toast. For example
     * "   " and "Password" return false, while " password" passes because the word check runs on
     * the untrimmed text.
     */
    private boolean checkEditText(EditTextNormal editRole){

        String text=editRole.getText().toString();

        if(text.trim().length()==0 || text.equalsIgnoreCase("password")) {
            Toast.makeText(EncryptionActivity.this, getString(R.string.aes_no_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Returns false with a toast until a type has been picked in the popup.
     */
    private boolean checkPasswordtype() {
        if (selectedPasswordType == null) {
            Toast.makeText(EncryptionActivity.this, getString(R.string.aes_no_user), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * The message argument is not shown; a fixed success string is used.
     */
    @Override
    public void onEncryptUploadSuccess(String message) {

        gif.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.aes_submit_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * A non-null error is shown as it is; a null error falls back to the default error string.
     */
    @Override
    public void onEncryptUploadError(String error) {

        gif.setVisibility(View.GONE);
        if(error!=null)
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        else
        Toast.makeText(this, getString(R.string.aes_submit_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates the popup layout, fills its list through PasswordTypeAdapter with the given labels,
     * shows it at the bottom of parentLayout and fades in the shadow behind it.
     */
    public void showBottomSheet(String[] passwordTypeTypes) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout shadowListview = (RelativeLayout) inflater.inflate(R.layout.custom_pop_up_aes,
                (ViewGroup) findViewById(R.id.PopUpView));
        ListView buttons = shadowListview.findViewById(R.id.password_type_list);
        ArrayAdapter<String> usersArrayAdapter= new PasswordTypeAdapter(this,R.layout.custom_pw_type_list, passwordTypeTypes);
        buttons .setAdapter(usersArrayAdapter);

        pw = new PopupWindow(shadowListview, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        buttons .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped row's text becomes the selected type and the visible label, then the
                // popup closes.
                selectedPasswordType = adapterView.getAdapter().getItem(i).toString();
                if (selectedPasswordType != null) {
                    passwordType.setText(selectedPasswordType);
                    fadeOut(shadowLayout);
                    // Dismissing also fires the dismiss listener below, so fadeOut runs a second
                    // time on this path.
                    pw.dismiss();
                }
            }
        });
        // Closes the popup window when touch outside.
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // On a press outside the content view's drawing rect the popup closes and the event is
        // consumed; presses inside return false so the list still gets them.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    pw.getContentView().getDrawingRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        return false;
                    }
                    fadeOut(shadowLayout);
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Covers dismissals that bypass the handlers above, such as the back key, so the shadow
        // never stays visible after the popup closes.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeOut(shadowLayout);
            }
        });
        pw.setContentView(shadowListview);

        pw.setAnimationStyle(R.style.Animation);
        // The shadow fades in only after the popup is shown.
        pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        fadeIn(shadowLayout);

    }

    /**
     * Runs the fade_out animation and makes the view invisible when it ends, so it stops covering
     * the screen.
     */
    public void fadeOut(final ViewGroup v) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        v.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Runs the fade_in animation, making the view visible as soon as the animation starts.
     */
    public void fadeIn(final ViewGroup v) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        v.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Static so any activity can use it; it does nothing when the activity, its window or its
     * decor view is null, and otherwise hides the keyboard using the decor view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes any no-connection popup that the submit path may have opened.
        Network.dismissPopUp();
    }

    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick","",Methods.getAppVersion(this),"PageName - KeyModule ButtonTapped - Back","");
        this.finish();
        this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
