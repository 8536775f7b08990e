package com.quanetro.serialtool.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.codemybrainsout.onboarder.AhoyOnboarderActivity;
import com.codemybrainsout.onboarder.AhoyOnboarderCard;

import java.util.List;

/**
 * The onboarder with a Skip and a Next text button in place of its arrows. Skip, on any page but
 * the last, ends the onboarding as skipped; Next turns the page; the last page shows the
 * onboarder's own finish button, which ends it as completed.
 */
public abstract class SkippableOnboarderActivity extends AhoyOnboarderActivity {

    private int pageCount;
    private TextView skipButton;
    private TextView nextButton;

    public abstract void onFinishButtonPressed(boolean isSkipped);

    public void onNextButtonPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout buttonsLayout = (FrameLayout) findViewById(com.codemybrainsout.onboarder.R.id.buttons_layout);
        showNavigationControls(false);

        skipButton = addButton(buttonsLayout, Gravity.START | Gravity.CENTER_VERTICAL);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishButtonPressed(true);
            }
        });
        nextButton = addButton(buttonsLayout, Gravity.END | Gravity.CENTER_VERTICAL);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonPressed();
                // The onboarder's own next arrow (hidden here) turns the page.
                SkippableOnboarderActivity.this.onClick(findViewById(com.codemybrainsout.onboarder.R.id.ivNext));
            }
        });
    }

    private TextView addButton(FrameLayout parent, int gravity) {
        TextView button = new TextView(this);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int margin = (int) dpToPixels(25, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(margin, 0, margin, 0);
        parent.addView(button, params);
        return button;
    }

    @Override
    public void setOnboardPages(List<AhoyOnboarderCard> pages) {
        super.setOnboardPages(pages);
        pageCount = pages.size();
    }

    @Override
    public void onFinishButtonPressed() {
        onFinishButtonPressed(false);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        int visibility = position == pageCount - 1 ? View.GONE : View.VISIBLE;
        skipButton.setVisibility(visibility);
        nextButton.setVisibility(visibility);
    }

    /** The skip button's title, and the next button's. */
    public void setFinishButtonTitle(String skipTitle, String nextTitle) {
        skipButton.setText(skipTitle);
        nextButton.setText(nextTitle);
    }

    /** The next button's title, and that of the finish button on the last page. */
    public void setNextButtonString(String nextTitle, String finishTitle) {
        nextButton.setText(nextTitle);
        setFinishButtonTitle(finishTitle);
    }

    /** A solid background shows the screen's plain colour behind the cards, with no image. */
    public void setSolidBackground(boolean solid) {
        int visibility = solid ? View.GONE : View.VISIBLE;
        findViewById(com.codemybrainsout.onboarder.R.id.background_image).setVisibility(visibility);
    }

    @Override
    public void setFont(Typeface typeface) {
        super.setFont(typeface);
        skipButton.setTypeface(typeface);
        nextButton.setTypeface(typeface);
    }
}
