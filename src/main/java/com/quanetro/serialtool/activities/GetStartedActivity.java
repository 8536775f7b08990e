/*
 * Shows a start screen whose button logs the tap, opens LoginActivity with a slide transition and
 * finishes itself, so pressing back from login does not return here. The back key follows a
 * press-twice-to-exit pattern held in the exit flag.
 */
package com.quanetro.serialtool.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Methods;

import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;

public class GetStartedActivity extends AppCompatActivity {

    private static final String TAG = "GetStartedScreen";
    Button buttonStart;
    LinearLayout layoutHelp;
    /**
     * True only during the three seconds after a first back press; a second press inside that
     * window finishes the screen.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        buttonStart = (Button) findViewById(R.id.btnStart);

        //prepare font for button
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.buttonText));
        buttonStart.setTypeface(face);

        layoutHelp = (LinearLayout) findViewById(R.id.layoutHelp);


        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(GetStartedActivity.this), "PageName" + " - " + "GetStartedScreen" + " " + "ButtonTapped" + " " + "Get Started" + " ", "");

                Intent intent = new Intent(GetStartedActivity.this, LoginActivity.class);
                // The transition is set right after startActivity and before finish, so the login
                // screen slides in from the right.
                startActivity(intent);
                GetStartedActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                finish();
            }
        });

    }


    @Override
    public void onBackPressed() {

        AppLogger.addLog("ButtonClick", "", Methods.getAppVersion(this), "PageName" + " - " + "GetStartedScreen" + " " + "ButtonTapped" + " " + "- Back", "");

        if (exit) {
            finish(); // finish activity

        } else {
            // The first press only warns and arms exit. The Handler clears it after 3 * 1000 =
            // 3000 ms, so a press after that warns again.
            Toast.makeText(this, getString(R.string.app_back_toast), Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }


}
