/*
 * Shows four onboarding cards through SkippableOnboarderActivity. Each card is built from title
 * and description strings and a drawable, styled in white on a translucent black background, and
 * handed to the base class after the button labels and font are set. When the finish button is
 * pressed, the choice is logged as skip or continue, the already-boarded preference is stored, and
 * the screen hands over to GetStartedActivity and closes.
 */
package com.quanetro.serialtool.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.codemybrainsout.onboarder.AhoyOnboarderActivity;
import com.codemybrainsout.onboarder.AhoyOnboarderCard;
import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingActivity extends SkippableOnboarderActivity {
    /**
     * The constant TAG.
     */
    private static final String TAG="OnBoardingScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each card takes a title string, a description string and a drawable resource, in that
        // order.
        AhoyOnboarderCard ahoyOnboarderCard1 = new AhoyOnboarderCard(getResources().getString(R.string.onBoarding1), getResources().getString(R.string.onBoarding11), R.drawable.manufacturing_tracking_ic);
        AhoyOnboarderCard ahoyOnboarderCard2 = new AhoyOnboarderCard(getResources().getString(R.string.onBoarding2), getResources().getString(R.string.onBoarding21), R.drawable.repair_ic);
        AhoyOnboarderCard ahoyOnboarderCard3 = new AhoyOnboarderCard(getResources().getString(R.string.onBoarding3), getResources().getString(R.string.onBoarding31), R.drawable.searial_tool_ic);
        AhoyOnboarderCard ahoyOnboarderCard4 = new AhoyOnboarderCard(getResources().getString(R.string.onBoarding4), getResources().getString(R.string.onBoarding41), R.drawable.time_control_ic);

        // Resource ids are passed here, not resolved color values.
        ahoyOnboarderCard1.setBackgroundColor(R.color.black_transparent);
        ahoyOnboarderCard2.setBackgroundColor(R.color.black_transparent);
        ahoyOnboarderCard3.setBackgroundColor(R.color.black_transparent);
        ahoyOnboarderCard4.setBackgroundColor(R.color.black_transparent);

        List<AhoyOnboarderCard> pages = new ArrayList<>();

        pages.add(ahoyOnboarderCard1);
        pages.add(ahoyOnboarderCard2);
        pages.add(ahoyOnboarderCard3);
        pages.add(ahoyOnboarderCard4);

        // All four pages get white titles and white descriptions.
        for (AhoyOnboarderCard page : pages) {
            page.setTitleColor(R.color.white);
            page.setDescriptionColor(R.color.white);
        }
        // Each setter takes two strings; how the pair is used is up to the base class.
        setNextButtonString(getResources().getString(R.string.app_next),getResources().getString(R.string.app_cont));
        setFinishButtonTitle(getResources().getString(R.string.app_skip),getResources().getString(R.string.app_next));
        setSolidBackground(true);
        setFont(Typeface.createFromAsset(this.getAssets(), "fonts/" + "GothamRnd-Light.ttf"));

        // The pages are handed over last, after all styling, the button labels and the font are
        // set.
        setOnboardPages(pages);

    }

    @Override
    public void onFinishButtonPressed(boolean isSkipped) {
        String status;
        // isSkipped only chooses which status label goes into the log entry.
        if (isSkipped) {
            status = " OnBoarding Skip ";
        } else {
            status = " OnBoarding Continue ";
        }
        AppLogger.addLog("ButtonClick","",Methods.getAppVersion(OnBoardingActivity.this),"PageName - OnBoardingScreen ButtonTapped"+status,"");
        // The boarded flag is stored before leaving, whether the user skipped or continued.
        Preferences.setAlreadyBoarded(this, true);
        Intent intent = new Intent(this, GetStartedActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        // Finishing after the new activity starts keeps back navigation from returning to
        // onboarding.
        finish();
    }

    @Override
    public void onNextButtonPressed() {
        // A Next press only adds a log entry; this override changes no state.
        AppLogger.addLog("ButtonClick","",Methods.getAppVersion(OnBoardingActivity.this),"PageName - OnBoardingScreen ButtonTapped OnBoarding Next ","");
    }
}
