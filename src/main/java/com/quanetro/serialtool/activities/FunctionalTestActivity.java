/*
 * Sets up a screen with a three-tab TabLayout labelled RCD, M2 and VP, then styles the tabs by
 * walking the TabLayout's first child, whose children are the tab views. Every TextView inside a
 * tab gets the rounded medium font, and every tab but the last gets a right margin of
 * betweenSpace.
 */
package com.quanetro.serialtool.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.google.android.material.tabs.TabLayout;

public class FunctionalTestActivity extends AppCompatActivity {

    TabLayout tabLayout;
    LinearLayout layoutLeft;
    ImageView imageLeft;
    TextViewNormal txtHeading;
    /**
     * Written straight into the layout params as a margin, so it is in pixels, not
     * density-independent units; with three tabs, the first two each get 30.
     */
    int betweenSpace = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_functional_test);


        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        layoutLeft = (LinearLayout) findViewById(R.id.layoutLeft);
        imageLeft = (ImageView) findViewById(R.id.imageLeft);
        txtHeading = (TextViewNormal) findViewById(R.id.txtHeading);


        tabLayout.addTab(tabLayout.newTab().setText("RCD"));
        tabLayout.addTab(tabLayout.newTab().setText("M2"));
        tabLayout.addTab(tabLayout.newTab().setText("VP"));


        // Relies on the TabLayout's first child being the ViewGroup that holds one view per tab,
        // and on each tab view being a ViewGroup; the casts throw otherwise.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    // A new Typeface is loaded from assets for each text view found, because the
                    // load sits inside the inner loop.
                    Typeface face = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Medium.ttf");

                    ((TextView) tabViewChild).setTypeface(face);
                }
            }
        }

        // space between tabs, except after the last one
        for (int i = 0; i < vg.getChildCount() - 1; i++) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                    vg.getChildAt(i).getLayoutParams();
            mlp.rightMargin = betweenSpace;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
