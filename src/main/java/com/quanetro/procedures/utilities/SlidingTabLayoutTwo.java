/*
 * Shows a horizontally scrolling row of text tabs without a ViewPager. setViewPager builds a
 * TextView for each name inside the inner TabStrip. A tap calls select, which updates the tabs'
 * look, scrolls the tab into view and redraws the strip, and then the Listener is told. mSelected
 * is the shared state: select writes it, and TabStrip.onDraw reads it to place the underline.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanetro.procedures.R;

/**
 * A strip of tabs that works without a ViewPager: it shows the given names, marks the selected one
 * with a line under it and tells its listener when another tab is tapped. Each tab view is tagged
 * with its id so it can be found with findViewWithTag.
 */
public class SlidingTabLayoutTwo extends HorizontalScrollView {

    /**
     * Called when the user taps a tab other than the selected one, with that tab's index. It is
     * not called when select runs from setViewPager.
     */
    public interface Listener {
        void onPageChanged(int position);
    }

    private static final int TAB_PADDING_DIPS = 14;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final TabStrip mTabStrip;
    private boolean mDistributeEvenly;
    private Listener mListener;
    /**
     * Index of the selected tab. It is kept across calls to setViewPager and read by
     * TabStrip.onDraw.
     */
    private int mSelected = 0;

    public SlidingTabLayoutTwo(Context context) {
        this(context, null);
    }

    public SlidingTabLayoutTwo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayoutTwo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the scroll view's width when its tabs are narrower, which the
        // equal weights need.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Replaces the tabs with one per name, tagged with the id at the same index. The selected tab
     * stays selected when it still exists.
     */
    public void setViewPager(String[] names, String[] tagIds) {
        mTabStrip.removeAllViews();
        // An index past the new list falls back to the first tab: with tab 3 selected and two new
        // names, tab 0 is selected.
        if (mSelected >= names.length) {
            mSelected = 0;
        }
        for (int i = 0; i < names.length; i++) {
            TextView tab = createTabView(getContext());
            tab.setText(names[i]);
            // No tag is set when tagIds is null or shorter than names, so those tabs cannot be
            // found by tag.
            if (tagIds != null && i < tagIds.length) {
                tab.setTag(tagIds[i]);
            }
            if (mDistributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share of the strip's width.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing, so the listener hears
                    // only real changes.
                    if (position != mSelected) {
                        select(position);
                        if (mListener != null) {
                            mListener.onPageChanged(position);
                        }
                    }
                }
            });
            mTabStrip.addView(tab);
        }
        // Applies the kept selection to the new views. With no names, getChildAt returns null and
        // only the index is stored.
        select(mSelected);
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Every child is a TextView made by createTabView, so the cast holds; unselected tabs
            // are faded to 60 percent opacity.
            mTabStrip.getChildAt(i).setSelected(i == position);
            ((TextView) mTabStrip.getChildAt(i)).setAlpha(i == position ? 1f : 0.6f);
        }
        View selectedTab = mTabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Scrolls so the selected tab's left edge moves to the left of the visible area, as
            // far as the scroll range allows.
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
        // Invalidating the strip makes its onDraw move the underline to the new tab.
        mTabStrip.invalidate();
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setAllCaps(true);
        try {
            // A missing or unreadable font is caught, and the tab keeps the default typeface.
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.GothamMedium)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dips times screen density gives pixels: 14 dp at density 2 is 28 px on each side.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * The row of tab views; draws the line under the selected one.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the underline would never be
            // drawn.
            setWillNotDraw(false);
            // 3 dp at density 3 gives a 9 px line.
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.white));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selectedTab = getChildAt(mSelected);
            if (selectedTab != null) {
                // The line runs from the selected tab's left edge to its right edge, along the
                // bottom of the strip.
                canvas.drawRect(selectedTab.getLeft(), getHeight() - mIndicatorThickness,
                        selectedTab.getRight(), getHeight(), mIndicatorPaint);
            }
        }
    }
}
