/*
 * Supplies one page per procedure step of a job card to a view pager, picking the fragment class
 * from each step's type code. Each page gets the same context, listener and job card, its own
 * position and full scale. The adapter also listens to page changes. Selecting a page calls
 * notifyDataSetChanged, and getItemPosition answers POSITION_NONE for every fragment, so the pager
 * then discards and recreates its pages instead of keeping the old ones.
 */
package com.quanetro.procedures.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetro.procedures.fragments.CameraFragment;
import com.quanetro.procedures.fragments.CheckBoxFragment;
import com.quanetro.procedures.fragments.DateFragment;
import com.quanetro.procedures.fragments.LocationFragment;
import com.quanetro.procedures.fragments.MessageFragment;
import com.quanetro.procedures.fragments.MultipleImageFragment;
import com.quanetro.procedures.fragments.NumberFragment;
import com.quanetro.procedures.fragments.RadioFragment;
import com.quanetro.procedures.fragments.RegexFragment;
import com.quanetro.procedures.fragments.ScanFragment;
import com.quanetro.procedures.fragments.TextFragment;
import com.quanetro.procedures.fragments.VideoFragment;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.NonSwipeableViewPager;

import java.util.List;

/**
 * Custom fragment page adapter class
 */
public class PageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private Context mContext;
    private JobCard mJobCard;
    /**
     * Taken once from the job card in the constructor; getCount and getItem read this reference,
     * so the page count follows this list's size.
     */
    private List<BaseClass> mProcedures;
    private Methods.FragmentActionListener mListener;

    private FragmentManager mFragmentManager;
    private NonSwipeableViewPager mPager;

    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.9f;
    /**
     * Works out to about 0.1, the gap between full and reduced page scale; getItem only ever
     * passes BIG_SCALE to pages.
     */
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    public PageAdapter(Context context, JobCard jobCard, Methods.FragmentActionListener listener,
                       FragmentManager fragmentManager, NonSwipeableViewPager pager) {
        // With this behavior only the current page's fragment reaches the resumed state;
        // neighbouring pages kept by the pager stay merely started.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mFragmentManager = fragmentManager;
        mPager = pager;
        mListener = listener;
        mJobCard = jobCard;
        mProcedures = mJobCard.getProcedures();
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes straight into the procedure list, so it must be below getCount.
        return returnFragment(mProcedures.get(position).getType(), BIG_SCALE, position);
    }

    /**
     * Matches the type code exactly and case-sensitively; a code with no case falls through to
     * null, and a null code makes the string switch throw NullPointerException.
     */
    private Fragment returnFragment(String type, float scale, int position) {
        switch (type) {
            case "TXT":
                return TextFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "IMG":
                return CameraFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "MSG":
                return MessageFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "IMGS":
                return MultipleImageFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "MSC":
                return CheckBoxFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "SSR":
                return RadioFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "BC":
                return ScanFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "DATE":
                return DateFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "NUM":
                return NumberFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "RGX":
                return RegexFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "LOC":
                return LocationFragment.newInstance(mContext, mListener, mJobCard, position, scale);
            case "VDO":
                return VideoFragment.newInstance(mContext, mListener, mJobCard, position, scale);
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Rebuild the pages whenever a page is selected
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int state) {


    }

    @Override
    public int getCount() {
        return mProcedures.size();
    }


    /**
     * @param position int value
     * @return Tag for view for given position
     */
    private String getFragmentTag(int position) {
        // Joins the pager's view id and the position, so pager id 42 and position 3 give
        // android:switcher:42:3.
        return "android:switcher:" + mPager.getId() + ":" + position;
    }


    @Override
    public int getItemPosition(Object object) {
        // Because no fragment keeps its place, every notifyDataSetChanged, including the one from
        // onPageSelected, makes the pager rebuild its pages from getItem.
        return PagerAdapter.POSITION_NONE;
    }
}
