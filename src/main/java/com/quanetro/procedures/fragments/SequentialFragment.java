/*
 * Runs a step-by-step procedure screen: a non-swipeable pager shows one procedure of a job card
 * per page, while a header shows the current step's title and a collapsible description, and a
 * bottom bar offers previous and next (skip) buttons. Arguments stored by newInstance are read
 * back in onCreate, views are bound and sizes computed in onViewCreated, and onActivityCreated
 * either routes to a permission screen or builds the pager and wires the click handlers. Moves
 * made by the buttons or by pages (through the static FragmentAction) go through the shared
 * MyClassTwo helper, which saves the job card, refreshes the header and sets the button states for
 * the new step. An event bus subscription, renewed on each resume, flips a flag that gates every
 * click handler.
 */
package com.quanetro.procedures.fragments;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.PageAdapter;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.NonSwipeableViewPager;
import com.quanetro.procedures.utilities.RxBus;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SequentialFragment extends Fragment implements Methods.RetryListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back; STATUS_LISTENER holds the
     * MyJobCards record, not a listener.
     */
    private static final String POSITON = "sequential_position";
    private static final String LISTENER = "sequential_listener";
    private static final String STATUS_LISTENER = "status_listener";
    private static final String JOBCARD = "sequential_jobcard";
    private static final String SCALE = "sequential_scale";

    TextViewNormal textHeading, textNextActive, textPrev;
    TextViewCustom textDescription;
    /**
     * Static, so one pager is shared by all instances and the static FragmentAction can reach it;
     * each onViewCreated overwrites it with the newest view.
     */
    static NonSwipeableViewPager viewPager;
    ImageView imageBack;
    float scale;

    /**
     * Job card record whose hasJobDone flag is cleared and saved each time progress is written to
     * file.
     */
    MyJobCards myJobCards;

    FragmentAction fragmentAction;
    DisplayMetrics dm;
    View viewTop;
    RelativeLayout layoutAvi;
    RelativeLayout parentLayout;

    private ImageView layoutShow;

    /**
     * Debounce flag: set on a next tap and cleared 200 ms later, so taps inside that window are
     * dropped.
     */
    private boolean isClicked = false;
    /**
     * Gate checked by every click handler; the bus subscriber sets it from ENABLE_CLICKS and
     * DISABLE_CLICKS events.
     */
    private boolean isClickable = true;

    /**
     * Event strings matched case-insensitively in the bus subscriber.
     */
    public static final String ENABLE_CLICKS = "enable_clicks";
    public static final String DISABLE_CLICKS = "disable_clicks";
    TextViewNormal textShow;
    private RelativeLayout actionBarLayout;
    /**
     * Height the action bar grows to when the description is expanded; first derived from screen
     * size, then recomputed by update from the line count.
     */
    private int expandTop;
    /**
     * Usable screen height: display height minus a 104 dp bar and the status bar.
     */
    private int height;
    private RelativeLayout nextRel;
    private RelativeLayout prevRel;
    private RelativeLayout buttonLayout;

    @Override
    public void onClickRetry() {
        // Called from the "no job card" pop-up that loadJobCard shows with this fragment as its
        // retry listener; forwards to the host listener.
        mListener.onContinueClicked();
    }

    /**
     * Every value goes into the Bundle, so the listener, job card and record must all be
     * Serializable for putSerializable to accept them.
     */
    public static SequentialFragment newInstance(Methods.FragmentActionThreeListener listener, JobCard jobCard, int position, float scale, MyJobCards jobCards) {
        SequentialFragment fragment = new SequentialFragment();
        Bundle args = new Bundle();
        args.putInt(POSITON, position);
        args.putFloat(SCALE, scale);
        args.putSerializable(LISTENER, listener);
        args.putSerializable(JOBCARD, jobCard);
        args.putSerializable(STATUS_LISTENER, jobCards);

        fragment.setArguments(args);
        return fragment;
    }

    private Subscription subscribe;

    static Methods.FragmentActionThreeListener mListener;

    RelativeLayout containerLayout;

    /**
     * The framework recreates fragments through this no-argument constructor; all state comes from
     * the arguments instead.
     */
    public SequentialFragment() {

    }

    /**
     * Page index the pager opens on, taken from the arguments.
     */
    int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // mListener and myJobCard are static, so whichever instance ran onCreate last supplies
            // the listener and card used by all instances and by FragmentAction.
            mListener = (Methods.FragmentActionThreeListener) getArguments().getSerializable(LISTENER);
            myJobCards = (MyJobCards) getArguments().getSerializable(STATUS_LISTENER);
            myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
            position = getArguments().getInt(POSITON);
            scale = getArguments().getFloat(SCALE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sequential, container, false);
    }

    /**
     * True while the description shows all lines and the action bar sits at expandTop; every
     * collapse path resets it.
     */
    Boolean isExpanded = false;
    /**
     * Description line count, capped at 7 by update.
     */
    private int lineCount = 0;
    boolean isRTL = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isRTL = Methods.isRTL(getActivity());

        textHeading = (TextViewNormal) view.findViewById(R.id.txtHeading);
        imageBack = (ImageView) view.findViewById(R.id.imageBack);
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.viewPager);
        textNextActive = (TextViewNormal) view.findViewById(R.id.txtNextActive);
        textPrev = (TextViewNormal) view.findViewById(R.id.txtPrev);
        textDescription = (TextViewCustom) view.findViewById(R.id.txtDescription);
        layoutAvi = (RelativeLayout) view.findViewById(R.id.layoutAvi);
        parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
        viewTop = view.findViewById(R.id.viewTop);
        containerLayout = (RelativeLayout) view.findViewById(R.id.container);

        layoutShow = view.findViewById(R.id.more_iv);
        textShow = view.findViewById(R.id.txtShow);
        actionBarLayout = view.findViewById(R.id.actionBarLayout);
        buttonLayout = view.findViewById(R.id.buttonLayout);

        nextRel = view.findViewById(R.id.next_rel);
        prevRel = view.findViewById(R.id.prev_rel);

        // Both buttons start disabled; setSkipOption sets their real state once the pager is
        // loaded.
        nextRel.setEnabled(false);
        prevRel.setBackgroundResource(R.drawable.round_left_top_disable);
        prevRel.setEnabled(false);
        layoutAvi.setVisibility(View.GONE);
        // In right-to-left layouts the button backgrounds are mirrored and the arrows are placed
        // on the opposite sides, drawn rotated 180 degrees so they point along the reading
        // direction.
        if (isRTL) {
            Bitmap arrowLeft = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.previous);
            Bitmap arrowRight = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.skip);
            nextRel.setBackgroundResource(R.drawable.round_left_top_fill_blue);
            prevRel.setBackgroundResource(R.drawable.round_top_right_disable);
            textPrev.setCompoundDrawablesWithIntrinsicBounds(null, null, getRotateDrawable(arrowLeft), null);
            textNextActive.setCompoundDrawablesWithIntrinsicBounds(getRotateDrawable(arrowRight), null, null, null);

        } else {
            textPrev.setCompoundDrawablesWithIntrinsicBounds(getActivity().getDrawable(R.drawable.previous), null, null, null);
            textNextActive.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getDrawable(R.drawable.skip), null);
        }
        // Example: 1920 px display at density 2.625 gives dpToPx(104) = 273; with a 63 px status
        // bar height = 1920 - 273 - 63 = 1584 and expandTop = 1584 - 273 = 1311. When no status
        // height is stored, 25 dp (65 px) is used in its place.
        int statusBarHeight = Preferences.getStatusHeight(getActivity());
        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (statusBarHeight > 0) {
            height = dm.heightPixels - dpToPx(104) - statusBarHeight;
        } else {
            height = dm.heightPixels - dpToPx(104) - dpToPx(25);
        }
        expandTop = height - dpToPx(104);

    }

    /**
     * Rotates at draw time around the bitmap centre, leaving the bitmap untouched; save and
     * restore keep the rotation from affecting anything drawn after it. The centre uses integer
     * division, so a 45 px wide bitmap pivots at x = 22.
     */
    private Drawable getRotateDrawable(Bitmap b) {
        return new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(180.0f, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops the previous subscription before subscribing again, so repeated resumes never
        // stack subscribers; with no onPause override, the subscription stays live while paused.
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
        initializeEventBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subscription is only released here, when the fragment is destroyed.
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
    }

    /**
     * Returns whether the description should count as hidden for update. If the step's type is
     * null or empty nothing changes and true is returned; "IMGS" (matched case-sensitively here)
     * always shows the description area; any other type shows it only when the step has a
     * non-empty description, and otherwise hides the text, the more icon and the divider.
     */
    private Boolean adjustCardHeight(String type, int position) {
        Boolean isInvisible = true;
        // Params used only in the hidden-description case; the visible cases build their own
        // identical set.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, viewTop.getId());
        if (myJobCard.getProcedures().get(position).getType() != null && !myJobCard.getProcedures().get(position).getType().isEmpty()) {
            switch (type) {
                case "IMGS":
                    textDescription.setVisibility(View.VISIBLE);
                    textDescription.setClickable(true);
                    textDescription.setFocusable(true);
                    viewTop.setVisibility(View.VISIBLE);
                    isInvisible = false;
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams1.addRule(RelativeLayout.BELOW, viewTop.getId());
                    containerLayout.setLayoutParams(layoutParams1);
                    break;
                default:
                    if (myJobCard.getProcedures().get(position).getDescription() != null && !myJobCard.getProcedures().get(position).getDescription().isEmpty()) {
                        textDescription.setVisibility(View.VISIBLE);
                        textDescription.setClickable(true);
                        textDescription.setFocusable(true);
                        viewTop.setVisibility(View.VISIBLE);
                        isInvisible = false;
                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams2.addRule(RelativeLayout.BELOW, viewTop.getId());
                        containerLayout.setLayoutParams(layoutParams2);
                    } else {
                        textDescription.setVisibility(View.INVISIBLE);
                        layoutShow.setVisibility(View.GONE);
                        textDescription.setClickable(false);
                        textDescription.setFocusable(false);
                        viewTop.setVisibility(View.GONE);
                        containerLayout.setLayoutParams(layoutParams);
                    }
            }
        }
        return isInvisible;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // checkPermission returns true when any required permission is missing, so true leads to
        // the permission screen and false loads the card.
        if (checkPermission(getActivity())) {
            goToPermission();
        } else {
            loadJobCard();
        }

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickable) {
                    mListener.onBackClicked();
                }
            }
        });

        nextRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves progress, tells the host to go back when on the last page, then advances
                // the pager and refreshes the header with param false so update always runs.
                // Unlike FragmentAction.onContinueClicked, the advance call runs even on the last
                // page.
                if (isClickable && !isClicked) {
                    isClicked = true;
                    // Handler created here is bound to the main thread, where click callbacks run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClicked = false;
                        }
                    }, 200);
                    myClass.writeToFile(myJobCard);
                    if (viewPager.getCurrentItem() == myJobCard.getProcedures().size() - 1) {
                        mListener.onBackClicked();
                    }
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    int position = viewPager.getCurrentItem();
                    myClass.setSkipOption(position, false);
                }
            }
        });

        prevRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickable) {
                    // On page 0 the pager stays at 0; setSkipOption keeps the button disabled
                    // there anyway.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    int position = viewPager.getCurrentItem();
                    myClass.setSkipOption(position, false);
                }
            }
        });

        // Same toggle as the more icon: collapsing clamps the text to 2 lines and shrinks the bar
        // to 104 dp, expanding shows every line and grows it to expandTop.
        textDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickable) {
                    if (isExpanded) {
                        layoutShow.setImageResource(R.drawable.moredescription);
                        textDescription.setMaxLines(2);
                        animateView(actionBarLayout, expandTop, dpToPx(104));
                        isExpanded = false;
                    } else {
                        layoutShow.setImageResource(R.drawable.up);
                        textDescription.setMaxLines(Integer.MAX_VALUE);
                        animateView(actionBarLayout, dpToPx(104), expandTop);
                        isExpanded = true;
                    }
                }
            }
        });
        // Mirrors the description tap so either view toggles the same expanded state.
        layoutShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickable) {
                    if (isExpanded) {
                        layoutShow.setImageResource(R.drawable.moredescription);
                        textDescription.setMaxLines(2);
                        animateView(actionBarLayout, expandTop, dpToPx(104));
                        isExpanded = false;
                    } else {
                        layoutShow.setImageResource(R.drawable.up);
                        textDescription.setMaxLines(Integer.MAX_VALUE);
                        animateView(actionBarLayout, dpToPx(104), expandTop);
                        isExpanded = true;
                    }
                }
            }
        });

        // Treats the soft keyboard as shown when the visible frame ends more than 15% of the root
        // height above the root bottom. Example: root 2000 px, visible bottom 1200 gives a
        // difference of 800, above 300, so the keyboard branch runs and the buttons lose side
        // margins and rounded corners.
        final View activityRootView = parentLayout;
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                // r will be populated with the coordinates of your view that area still visible.
                parentLayout.getWindowVisibleDisplayFrame(r);

                int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(53));
                    layoutParams.setMargins(0, dpToPx(15), 0, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonLayout.setLayoutParams(layoutParams);
                    // Backgrounds follow the buttons' current enabled state, so they stay in step
                    // with what setSkip and setSkipOption decided.
                    if (nextRel.isEnabled()) {
                        nextRel.setBackgroundResource(R.drawable.rectangle_button_blue_fill);
                    } else {
                        nextRel.setBackgroundResource(R.color.disable_button_grey);
                    }
                    if (prevRel.isEnabled()) {
                        prevRel.setBackgroundResource(R.drawable.rectangle_button_blue_fill);
                    } else {
                        prevRel.setBackgroundResource(R.color.disable_button_grey);
                    }
                } else {
                    // Keyboard hidden: 5 dp side margins and rounded top corners, with left and
                    // right shapes swapped for right-to-left layouts.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(53));
                    layoutParams.setMargins(dpToPx(5), dpToPx(15), dpToPx(5), 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonLayout.setLayoutParams(layoutParams);
                    if (nextRel.isEnabled()) {
                        if (isRTL) {
                            nextRel.setBackgroundResource(R.drawable.round_left_top_fill_blue);
                        } else {
                            nextRel.setBackgroundResource(R.drawable.round_top_right_fill_blue);
                        }
                    } else {
                        if (isRTL) {
                            nextRel.setBackgroundResource(R.drawable.round_left_top_disable);
                        } else {
                            nextRel.setBackgroundResource(R.drawable.round_top_right_disable);
                        }
                    }
                    if (prevRel.isEnabled()) {
                        if (isRTL) {
                            prevRel.setBackgroundResource(R.drawable.round_top_right_fill_blue);
                        } else {
                            prevRel.setBackgroundResource(R.drawable.round_left_top_fill_blue);
                        }
                    } else {
                        if (isRTL) {
                            prevRel.setBackgroundResource(R.drawable.round_top_right_disable);
                        } else {
                            prevRel.setBackgroundResource(R.drawable.round_left_top_disable);
                        }
                    }
                }
            }
        });

    }

    /**
     * Must run after the text has been laid out, which is why callers post it; before layout
     * getLineCount returns 0. Callers set unlimited max lines first so the full count is measured,
     * then this clamps back to 2 if collapsed. Example at density 2.625: 5 lines gives expandTop =
     * 273 + 42 * 5 = 483; 10 lines is capped to 7, giving 567. With 2 or fewer lines expandTop
     * keeps its old value and the toggle is hidden.
     */
    public void update(Boolean isInvisible) {
        lineCount = textDescription.getLineCount();
        if (textDescription.getLineCount() > 2) {
            if (lineCount > 7) {
                lineCount = 7;
            }
            expandTop = dpToPx(104) + (dpToPx(16) * lineCount);
        }

        if (isInvisible || lineCount < 3) {
            textDescription.setClickable(false);
            textDescription.setFocusable(false);
            layoutShow.setVisibility(View.GONE);
        } else {
            textDescription.setClickable(true);
            textDescription.setFocusable(true);
            layoutShow.setVisibility(View.VISIBLE);
        }

        if (isExpanded) {
            textDescription.setMaxLines(Integer.MAX_VALUE);
        } else {
            textDescription.setMaxLines(2);
        }
    }

    /**
     * Returns true if any listed permission is not granted; API 31 and above also require the
     * Bluetooth scan and connect permissions.
     */
    public boolean checkPermission(Activity context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Looks up the permission activity by class name at run time; NEW_TASK with CLEAR_TASK
     * replaces the current task. If the class cannot be found, the stack trace is printed and the
     * screen stays as it is.
     */
    public void goToPermission() {
        try {
            Intent intent = new Intent(getContext(), Class.forName("com.quanetro.serialtool.activities.PermissionActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static callback handed to PageAdapter; it works only through the static fields, so it acts
     * on whichever instance last set myClass, viewPager, myJobCard and mListener. It fails with a
     * null pointer if called before loadJobCard has created myClass.
     */
    public static class FragmentAction implements Methods.FragmentActionListener {

        @Override
        public void onContinueClicked() {
            myClass.writeToFile(myJobCard);
            // On the last page the host is told to go back instead of advancing; otherwise the
            // next page is shown and the header refreshed.
            if (viewPager.getCurrentItem() == myJobCard.getProcedures().size() - 1) {
                mListener.onBackClicked();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                int position = viewPager.getCurrentItem();
                myClass.setSkipOption(position, false);
            }
        }

        @Override
        public void onDescriptionChange(String s) {
            // Replaces the header description with text supplied by a page.
            myClass.updateDescription(s);
        }
    }

    /**
     * Shared by all instances; set in onCreate from the arguments.
     */
    static JobCard myJobCard;

    /**
     * Set only by loadJobCard; null until a card with procedures has loaded.
     */
    static MyClassTwo myClass;

    /**
     * Inner class so it can reach the fragment's views, flags and helpers; it also holds the job
     * card and description view given at construction, plus the last result of adjustCardHeight.
     */
    private class MyClassTwo {

        private JobCard myJobCard;
        private Activity mContext;
        /**
         * Starts true, so update hides the expand toggle until adjustCardHeight reports a visible
         * description.
         */
        private Boolean isInvisible = true;
        private TextViewCustom textDescription;

        public MyClassTwo(Activity mContext, JobCard myJobCard, TextViewCustom des) {
            this.mContext = mContext;
            this.myJobCard = myJobCard;
            this.textDescription = des;
        }

        /**
         * Skipped in view-only mode. The file name comes from the card given at construction while
         * the content is the argument; the record is then marked not done and saved.
         */
        private void writeToFile(JobCard myJobCard) {
            if (!Preferences.getIsViewOnly(getActivity())) {
                Methods.writeToFile(mContext, String.valueOf(this.myJobCard.getId()), myJobCard);
                if (myJobCards != null) {
                    myJobCards.hasJobDone = false;
                    myJobCards.save();
                }
            }
        }

        /**
         * Collapses first so the bar and icon match, lifts the line limit so the new text is
         * measured in full, then posts update to run after layout.
         */
        public void updateDescription(String s) {
            if (isExpanded) {
                animateView(actionBarLayout, expandTop, dpToPx(104));
                layoutShow.setImageResource(R.drawable.moredescription);
                isExpanded = false;
            }
            textDescription.setMaxLines(Integer.MAX_VALUE);
            textDescription.setText(s);
            textDescription.post(new Runnable() {
                @Override
                public void run() {
                    update(isInvisible);
                }
            });
        }

        /**
         * Refreshes the header and buttons for the step at position. The param flag is true only
         * for the first load, where update is skipped for IMGS, MSG, MSC and SSR steps. If the
         * card, its procedures or the index are missing, only the next button is disabled.
         */
        private void setSkipOption(int position, boolean param) {
            boolean enable = false;
            if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > position) {
                // Previous is enabled from the second step on.
                if (position >= 1) {
                    prevRel.setBackgroundResource(R.drawable.round_left_top_fill_blue);
                    prevRel.setEnabled(true);
                } else {
                    prevRel.setBackgroundResource(R.drawable.round_left_top_disable);
                    prevRel.setEnabled(false);
                }

                // Any expanded description is collapsed when the step changes.
                if (isExpanded) {
                    animateView(actionBarLayout, expandTop, dpToPx(104));
                    layoutShow.setImageResource(R.drawable.moredescription);
                    isExpanded = false;
                }

                if (myJobCard.getProcedures().get(position).getTitle() != null && !myJobCard.getProcedures().get(position).getTitle().isEmpty()) {
                    mListener.onHeaderSet(myJobCard.getProcedures().get(position).getTitle());
                    textHeading.setText(Methods.getStringFormatA(myJobCard.getProcedures().get(position).getTitle()));
                }
                if (myJobCard.getProcedures().get(position).getDescription() != null && !myJobCard.getProcedures().get(position).getDescription().isEmpty()) {
                    textDescription.setMaxLines(Integer.MAX_VALUE);
                    // For MSG, MSC and SSR steps the description text is not replaced here; the
                    // previous text stays until something calls updateDescription.
                    if (!"MSG".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) && !"MSC".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) && !"SSR".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType())) {
                        textDescription.setText(Methods.getStringFormatA(myJobCard.getProcedures().get(position).getDescription()));
                    }
                } else {
                    if ("MSG".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) || "IMGS".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) || "MSC".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) || "SSR".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType())) {
                        textDescription.setMaxLines(Integer.MAX_VALUE);
                    }
                }
                // Type check decides isInvisible, which the posted update below reads.
                if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > position && myJobCard.getProcedures().get(position) != null) {
                    {
                        if (myJobCard.getProcedures().get(position).getType() != null) {
                            isInvisible = adjustCardHeight(myJobCard.getProcedures().get(position).getType(), position);
                        }
                    }
                }

                // Posted so the line count is read after the new text has been laid out.
                textDescription.post(new Runnable() {
                    @Override
                    public void run() {
                        if (param == true) {
                            if (!"IMGS".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) && !"MSG".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) && !"MSC".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType()) && !"SSR".equalsIgnoreCase(myJobCard.getProcedures().get(position).getType())) {
                                update(isInvisible);
                            }
                        } else {
                            update(isInvisible);
                        }
                    }
                });

                // Next is enabled only when the step's canSkip is true; null counts as false.
                if (myJobCard.getProcedures().get(position).getCanSkip() != null && myJobCard.getProcedures().get(position).getCanSkip()) {
                    enable = true;
                } else {
                    enable = false;
                }
            }
            setSkip(enable);
        }


    }

    /**
     * Sets flat colour backgrounds; the global layout listener may swap them for rounded shapes on
     * the next layout pass.
     */
    private void setSkip(boolean enable) {
        if (enable) {
            nextRel.setEnabled(true);
            nextRel.setBackgroundResource(R.color.bpBlue);
        } else {
            nextRel.setBackgroundResource(R.color.disable_button_grey);
            nextRel.setEnabled(false);
        }
    }

    /**
     * Animates the view's layout height over 300 ms with ease-in-out; each frame writes the new
     * height into the existing layout params and requests layout. Example: expanding runs from 273
     * to 483 px.
     */
    public void animateView(final View view, int fromHeight, int toHeight) {
        ValueAnimator heightAnim = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(300);

        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer mValue = (Integer) animation.getAnimatedValue();
                view.getLayoutParams().height = mValue;
                view.requestLayout();
            }
        });

        AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.play(heightAnim);
        mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimationSet.start();
    }

    /**
     * Uses the system display density and truncates: 25 dp at density 2.625 is 65.625, giving 65.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density));
    }

    /**
     * Results are delivered on the main thread. Only String events count, and they are ignored
     * when the activity is gone or finishing; errors and completion are ignored too.
     */
    private void initializeEventBus() {
        subscribe = RxBus.toObserverable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object object) {
                if (object instanceof String && getActivity() != null && !(getActivity().isFinishing())) {
                    String event = object.toString();
                    if (event.equalsIgnoreCase(ENABLE_CLICKS)) {
                        isClickable = true;
                    } else if (event.equalsIgnoreCase(DISABLE_CLICKS)) {
                        isClickable = false;
                    }
                }
            }

        });

    }

    /**
     * Checks permissions again, then needs a non-null card with at least one procedure; otherwise
     * a pop-up is shown whose retry calls onClickRetry. The adapter also acts as the pager's
     * page-change listener, and the header is filled with param true for the first page.
     */
    public void loadJobCard() {
        if (!checkPermission(getActivity())) {
            if (myJobCard != null) {
                if (myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
                    myClass = new MyClassTwo(getActivity(), myJobCard, textDescription);
                    fragmentAction = new FragmentAction();
                    PageAdapter pagerAdapter = new PageAdapter(getActivity(), myJobCard, fragmentAction, getChildFragmentManager(), viewPager);
                    viewPager.setClipToPadding(false);
                    viewPager.setPageMargin(50);
                    viewPager.setAdapter(pagerAdapter);
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.addOnPageChangeListener(pagerAdapter);
                    // Opens on the index from the arguments; the pager's resulting item is read
                    // back below, so the header matches the page actually shown.
                    viewPager.setCurrentItem(position);
                    viewPager.setOffscreenPageLimit(1);
                    int position = viewPager.getCurrentItem();
                    myClass.setSkipOption(position, true);
                } else {
                    Methods.showPopUpDismiss(getActivity(), this, getString(R.string.pro_no_job_card), false, parentLayout);
                }
            } else {
                Methods.showPopUpDismiss(getActivity(), this, getString(R.string.pro_no_job_card), false, parentLayout);
            }
        } else {
            goToPermission();
        }
    }

}
