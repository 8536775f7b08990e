/*
 * Builds the profile screen: the signed-in user name (with the vendor name after an "@"), the app
 * version and actions for logout, password reset, report upload, privacy policy and back. Logout
 * shows the layoutAvi indicator and runs CheckForSynch off the main thread; it counts job cards
 * that are neither saved nor in error. If any exist, an alert blocks logout, otherwise
 * Auth.goToLogin runs. Password reset shows the same indicator and calls PasswordManager, which
 * answers through onResetSuccess or onResetError; both hide the indicator again. Tapping the
 * version text runs UploadReport, which turns every stored job card into one line of text and
 * sends the result through WebHookManager.
 */
package com.quanetro.serialtool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.managers.WebHookManager;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.PasswordManager;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.orm.query.Select;

import java.util.List;

public class ProfileActivity extends AppCompatActivity implements PasswordManager.Listener {
    ImageView imageLeft;
    private LinearLayout imageBack;
    private TextViewNormal textName,textLogOut,textReset,textAppVersion;
    private static final String TAG = "Profile";
    private RelativeLayout layoutAvi, parentLayout, privacyRelative, howTouseRelative;
    private TextViewNormal txtHeading;
    /**
     * Read once in onCreate; it picks the back arrow drawable, skip_ic for right-to-left layouts
     * and prev_ic otherwise.
     */
    private boolean isRTL = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        isRTL = Methods.isRTL(ProfileActivity.this);
        imageLeft = findViewById(R.id.imageLeft);
        txtHeading = findViewById(R.id.txtHeading);
        textName = findViewById(R.id.txtProfile);
        textAppVersion = findViewById(R.id.app_version_tv);
        textLogOut = findViewById(R.id.txtLogOut);
        textReset = findViewById(R.id.resetPassword);
        layoutAvi = findViewById(R.id.layoutAvi);
        parentLayout = findViewById(R.id.parent_layout);
        imageBack = findViewById(R.id.layoutLeft);
        howTouseRelative = findViewById(R.id.how_to_use_relative);
        privacyRelative = findViewById(R.id.privacy_relative);

        txtHeading.setText(getString(R.string.profile));
        AppLogger.addLog("PageView ", Preferences.getUserId(ProfileActivity.this),
                Methods.getAppVersion(ProfileActivity.this), "PageName Profile", "");

        if (isRTL) {
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_ic));
        } else {
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }

        // The vendor suffix is added only when a user name exists, so user "sam" with vendor
        // "acme" shows "sam@acme", and with no vendor just "sam"; with no user name the view is
        // removed from layout.
        if (Preferences.getUserName(this) != null) {
            textName.setVisibility(View.VISIBLE);
            String name = Preferences.getUserName(this);
            if (Preferences.getVenderName(ProfileActivity.this) != null) {
                name = name + "@" + Preferences.getVenderName(ProfileActivity.this);
            }
            textName.setText(name);
        }else
        {
            textName.setVisibility(View.GONE);
        }

        /* Logout */
        textLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(ProfileActivity.this),
                        Methods.getAppVersion(ProfileActivity.this), "PageName - Profile ButtonTapped Logout ", "");

                // The indicator stays up until CheckForSynch.onPostExecute hides it, so it covers
                // the whole background query.
                layoutAvi.setVisibility(View.VISIBLE);
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of waiting in the default serial queue.
                new CheckForSynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        /*Reset Password*/
        textReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(ProfileActivity.this),
                        Methods.getAppVersion(ProfileActivity.this), "PageName - Profile ButtonTapped Reset password", "");

                resetPassword();
            }
        });

        /*App version: tapping it uploads the job card report*/
        textAppVersion.append(" " + Preferences.getVersionName(this));
        textAppVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(ProfileActivity.this),
                        Methods.getAppVersion(ProfileActivity.this), "PageName - Profile ButtonTapped App version ", "");

                // No indicator is shown for the upload, and its onPostExecute only calls super, so
                // the user gets no feedback when it ends.
                new UploadReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        privacyRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(ProfileActivity.this),
                        Methods.getAppVersion(ProfileActivity.this), "PageName - Profile ButtonTapped Privacy policy ", "");
                // The link comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_privacy_policy_link)));
                startActivity(browserIntent);
            }
        });

        howTouseRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * To initialise Password manager
     **/

    public void resetPassword() {
        // Both checks must pass before a request is made; otherwise the no-connection popup is
        // shown over parentLayout and the indicator is never shown.
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {
                layoutAvi.setVisibility(View.VISIBLE);
                // This activity is passed as both context and listener, so the result comes back
                // through onResetSuccess or onResetError.
                new PasswordManager().getResetPassword(this, this, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Network.showNoConnection(this, null, parentLayout, true, getWindow());
        }

    }

    /**
     * Password Manager listener callbacks
     **/

    @Override
    public void onResetSuccess(String message, int code) {
        // The callback can arrive after the activity has started finishing; in that case no view
        // is touched and no toast is shown.
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            // A message from the reset call is shown as is, and when it is null the
            // app_reset_success string is shown instead.
            if (message != null)
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(ProfileActivity.this, getString(R.string.app_reset_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResetError(String message, int code) {
        // Same guard and fallback as onResetSuccess, with app_reset_error as the default text.
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            if (message != null)
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(ProfileActivity.this, getString(R.string.app_reset_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(ProfileActivity.this),
                "PageName - Profile ButtonTapped - Back", "");
        // overridePendingTransition must follow finish so the closing slide animation replaces the
        // default one.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /* Async class to upload the report */

    private class UploadReport extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... integers) {
            // listAll loads every job card row, so the report always covers all stored cards,
            // whatever their state.
            List<MyJobCards> myJobCards = MyJobCards.listAll(MyJobCards.class);
            String userName = Preferences.getUserName(ProfileActivity.this);
            // The report starts with the jobcard_of string, followed by the user name padded with
            // spaces when one is stored.
            String jobCardDetails = getString(R.string.jobcard_of);

            if (userName != null) {
                jobCardDetails = jobCardDetails + " " + userName + " ";
            }

            // Each card adds one line ending in "\n", with its file name, title, module id and
            // status flags as label-value pairs.
            if (myJobCards != null) {
                for (MyJobCards myJobCard : myJobCards) {
                    jobCardDetails = jobCardDetails + myJobCard.fileName + "  " +
                            "Title " + myJobCard.title +
                            "moduleId " + myJobCard.moduleId +
                            " isImageUpload " + myJobCard.isImagesUploaded +
                            "  isHtmlUpload " + myJobCard.isHtmlUploaded +
                            " jobDone  " + myJobCard.hasJobDone +
                            " date  " + myJobCard.dateUpdated +
                            " isSynching " + myJobCard.isSyncing +
                            " isSynched " + myJobCard.isSynced +
                            " isSaved " + myJobCard.isSaved +
                            " isError " + myJobCard.isError +
                            " isActive " + myJobCard.isActive + "\n";

                }

                // It is sent whenever the list is not null, so with zero cards only the header
                // with the user name goes out.
                WebHookManager.sendMessageToWebhook(jobCardDetails, "Complete Report", "",
                        "null", "null", "");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /* Checking for synch before logout */

    private class CheckForSynch extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // The pending-card query runs only when this stored flag is true; when it is
                // false, null is returned and logout goes ahead.
                if (Preferences.getJobCardDb(ProfileActivity.this)) {
                    List<MyJobCards> myJobCards = Select.from(MyJobCards.class)
                            .where("is_Saved = 0 and is_Error = 0")
                            .orderBy("date_Updated").list();

                    // The count is only used as a yes/no test in onPostExecute, so the
                    // date_Updated ordering does not change the outcome.
                    if (myJobCards != null && myJobCards.size() > 0) {
                        return myJobCards.size();
                    }
                }
            } catch (Exception ex) {
                // A failed query returns null, which onPostExecute treats the same as having no
                // pending cards, so logout proceeds.
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer size) {
            super.onPostExecute(size);
            // Runs on the main thread and hides the indicator shown by the logout click, whichever
            // branch follows.
            layoutAvi.setVisibility(View.GONE);

            // For example, 3 unsaved cards give the alert and the user stays signed in, while null
            // or 0 sends the user to the login screen.
            if (size != null && size > 0) {
                Methods.showAlertMessageWithTitle(ProfileActivity.this,
                        getString(R.string.app_log_out_failed_title), getString(R.string.app_ok),
                        getString(R.string.app_wat_synching_job_card), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                Auth.goToLogin(ProfileActivity.this);
            }

        }
    }

}
