/*
 * Shows an update prompt built from a Version passed in the launching intent under the key
 * "VERSION": its description fills the text, and its forced flag hides the Later link, so the only
 * way on is to update. The Update button opens the app's store listing and records that it was
 * pressed. When the user comes back, onResume reads the installed version name and closes the
 * screen once it is at least the required one, using compareVersions. The page view and both
 * button taps are logged through AppLogger.
 */
package com.quanetro.serialtool.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.Version;

public class ForcedUpdateActivity extends AppCompatActivity {

    private static final String TAG = "ForceUpdateScreen";
    TextViewNormal textLater, textDesc;

    Button buttonUpdate;

    /**
     * Stays null when the intent carries no version. In that case the description keeps its layout
     * default, Later keeps its layout visibility, and onResume never checks or closes.
     */
    Version mVersion = null;
    /**
     * Set before the store is opened, so only a return from the store runs the installed-version
     * check in onResume; the first resume after onCreate sees false and skips it.
     */
    Boolean updateClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forced_update);

        textLater = (TextViewNormal) findViewById(R.id.txtLater);
        textDesc = (TextViewNormal) findViewById(R.id.txtDesc);
        buttonUpdate = (Button) findViewById(R.id.btnUpdate);


        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Medium.ttf");
        buttonUpdate.setTypeface(face);

        AppLogger.addLog("PageView ", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName " + "ForceUpdateScreen", "");

        mVersion = (Version) getIntent().getSerializableExtra("VERSION");

        if (mVersion != null) {

            if (mVersion.isForced())
                textLater.setVisibility(View.GONE);
            else
                textLater.setVisibility(View.VISIBLE);


            if (mVersion.getDescription() != null)
                textDesc.setText(mVersion.getDescription());
        }

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                AppLogger.addLog("ButtonClick", Preferences.getUserId(ForcedUpdateActivity.this), Methods.getAppVersion(ForcedUpdateActivity.this), "PageName" + " - " + "ForceUpdateScreen" + " " + "ButtonTapped" + " " + "Update", "");


                String packageName = getPackageName();
                updateClicked = true;
                // If no activity can handle the view intent, the trace is printed and the screen
                // simply stays open, with updateClicked already true.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }

            }
        });

        textLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                AppLogger.addLog("ButtonClick", Preferences.getUserId(ForcedUpdateActivity.this), Methods.getAppVersion(ForcedUpdateActivity.this), "PageName" + " - " + "ForceUpdateScreen" + " " + "ButtonTapped" + " " + "Later", "");


                finish();
                ForcedUpdateActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();


        if (mVersion != null && updateClicked) {
            try {
                PackageManager manager = ForcedUpdateActivity.this.getPackageManager();
                String packageName = ForcedUpdateActivity.this.getPackageName();
                // Falls back to the app's own id so getPackageInfo always gets a name. A failed
                // lookup is caught below and leaves the screen open.
                if (packageName == null) {
                    packageName = "com.quanetro.serialtool";
                }
                PackageInfo info = manager.getPackageInfo(packageName, 0);

                // Versions are compared part by part as whole numbers, so "5.10" is above "5.9"; a
                // non-numeric part throws and the screen stays open; e.g. required 5.3 and
                // installed 5.3 are equal, and the screen closes.
                if (compareVersions(mVersion.getVersion(), info.versionName) <= 0) {
                    finish();
                    ForcedUpdateActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }


    /**
     * Returns -1, 0 or 1 as a is below, equal to or above b, and pads the shorter list of parts
     * with zeros. For example, "5.3" against "5.3.1" compares 0 with 1 in the third part and
     * returns -1, while "5.3" against "5.3.0" returns 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Network.dismissPopUp();
    }

}
