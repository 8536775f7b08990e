/*
 * Shows one job card as a screen: a header with title and description that can be expanded, a
 * progress bar with a count of answered procedures, the list of procedures, a customer panel that
 * slides open, and a submit action confirmed through a popup. newInstance packs the listener, job
 * card and identifiers into the arguments, and onCreateView unpacks them. onViewCreated binds the
 * views and works out screen heights, and onActivityCreated wires the click handlers. On each
 * onResume the RxBus subscription is renewed and loadJobCard runs; it counts answered procedures,
 * stores the counts in shared static fields and fills the list. Taps on items, back and submit
 * reach the host through the listener, and a view-only preference changes several of these paths.
 */
package com.quanetro.procedures.fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.procedures.R;
import com.quanetro.procedures.activities.RelatedJobCardActivity;
import com.quanetro.procedures.adapters.FeatureAdapter;
import com.quanetro.procedures.managers.LocationGeo;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.NumberProc;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.RxBus;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.maps.model.LatLng;
import com.wang.avi.AVLoadingIndicatorView;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment whose state arrives only through the arguments Bundle, so it should be created through
 * newInstance rather than the empty constructor.
 */
public class ListFragment extends Fragment {

    /**
     * Argument keys for the Bundle built in newInstance; HEADING, REFID, MODULE_CODE and
     * STATION_CODE are also reused as extra names when gotoNextActivity starts
     * RelatedJobCardActivity.
     */
    private static final String HEADING = "list_heading";
    private static final String LISTENER = "list_listener";
    private static final String JOBCARD = "list_jobcard";
    private static final String REFID = "REF_ID";
    private static final String MODULE_CODE = "MOD_CODE";
    private static final String STATION_CODE = "STN_CODE";

    /**
     * Collapsed header height in dp, converted with dpToPx wherever it is used; loadJobCard's
     * posted runnable sets it to 101.
     */
    private int topHeight = 90;
    /**
     * Host callback for back, item and submit events; it comes out of the arguments as a
     * Serializable, so the host's implementation must be serializable.
     */
    Methods.FragmentActionTwoListener mListener;
    ListView listFeature;
    RelativeLayout itemHeader, dragView, actionBarLayout;
    TextViewCustom textDesc;
    TextViewNormal textTitle;
    TextViewNormal textHeading;
    String heading;
    RelativeLayout root;
    JobCard myJobCard = null;
    FeatureAdapter featureAdapter = null;
    LinearLayout layoutShow;
    TextViewNormal textShow;
    RelativeLayout layoutTop;
    RelativeLayout submitLayout;
    /**
     * True while the header is expanded by more_iv; the description runnable in loadJobCard reads
     * it to choose between 2 lines and unlimited lines.
     */
    Boolean isExpanded = false;
    DisplayMetrics dm;
    ScrollView scrollView;
    private int preLast;
    /**
     * Usable screen height in pixels: the display height minus 101 dp for the header and minus the
     * status bar height, or 25 dp when that height is unknown.
     */
    private int height;
    /**
     * Pixel height the header animates to when expanded; onViewCreated derives it from height, and
     * loadJobCard replaces it from the description's line count when there are more than two
     * lines.
     */
    private int expandTop;
    ImageView more_iv;
    private ImageView iv_imageBack;
    private int mLastFirstVisibleItem;
    String moduleCode, stationCode;
    TextViewNormal textNumber;
    StackedHorizontalProgressBar progressBar;
    private ImageView closeIV;
    private LinearLayout dummyLayout;
    /**
     * These are static, so every ListFragment instance shares them, and so does whatever else
     * reads them. Only loadJobCard writes them, and it sets them to 0 when the job card has no
     * procedures.
     */
    public static int progresProc, totalProc = 0;
    private TextViewNormal custNameDummyTv;
    private TextViewNormal custNameOrigTv;
    private TextViewNormal custPhoneTv;
    private TextViewNormal custEmailTv;
    private TextViewNormal custNotesTv;
    private TextViewNormal custAddressTv;
    /**
     * True while the customer panel is opened full screen by dummyLayout and false after closeIV
     * shrinks it back.
     */
    boolean isShown = false;
    boolean isRTL = false;
    private LinearLayout relatedJcIV;
    /**
     * Debounce flag for submitLayout: set on the first tap and cleared 400 ms later by a Handler
     * callback.
     */
    private boolean isClicked = false;
    /**
     * The view-only notice popup; kept so showPopup can dismiss a previous one before building a
     * new one.
     */
    private PopupWindow pw;
    private RelativeLayout parentListFragment, shadowLayout;
    private ImageView relatedImg;
    /**
     * The submit confirmation popup; its button handlers dismiss it through this field, so it must
     * be assigned before any of them can run.
     */
    private PopupWindow resultPopup = null;
    LinearLayout imageBack;
    private ImageView imageLeft;
    AVLoadingIndicatorView navigation_loader;
    private ImageView navIcon;
    private ImageView callIcon;
    private boolean isPopupShowing;
    /**
     * RxBus subscription made in initializeEventBus; onResume and onDestroy unsubscribe it so only
     * one subscriber stays active.
     */
    private Subscription subscribe;
    int statusHeight;
    /**
     * Line count of the laid-out description, capped at 7 once it exceeds 2, and passed to the
     * adapter through updateLineCount.
     */
    private int lineCount;
    LinearLayout mainContentLayout;
    LinearLayout relatedJCLayout;
    /**
     * Reference id taken from the arguments; Bundle.getInt returns 0 when the key is missing, so
     * this is never null after onCreateView.
     */
    Integer refID;

    public ListFragment() {

    }

    /**
     * Builds the fragment with all its inputs in a Bundle; the listener and job card go in through
     * putSerializable, so both must implement Serializable or the put or the later save of state
     * fails.
     */
    public static Fragment newInstance(Context c, Methods.FragmentActionTwoListener listener, JobCard jobCard, String heading, int refId, String moduleCode, String stationCode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(LISTENER, listener);
        bundle.putSerializable(JOBCARD, jobCard);
        bundle.putString(HEADING, heading);
        bundle.putInt(REFID, refId);
        bundle.putString(MODULE_CODE, moduleCode);
        bundle.putString(STATION_CODE, stationCode);
        // Fragment.instantiate creates the fragment by class name and attaches the bundle as its
        // arguments, which onCreateView reads back.
        return Fragment.instantiate(c,
                ListFragment.class.getName(),
                bundle);
    }

    /**
     * Inflates the layout and copies every argument into fields before returning the view;
     * onViewCreated and all later steps depend on these fields being set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container,
                false);
        // getArguments() is assumed non-null, which holds only when the fragment came from
        // newInstance.
        mListener = (Methods.FragmentActionTwoListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        heading = getArguments().getString(HEADING);
        refID = getArguments().getInt(REFID);
        moduleCode = getArguments().getString(MODULE_CODE);
        stationCode = getArguments().getString(STATION_CODE);
        root = (RelativeLayout) view.findViewById(R.id.rootContainer);
        return view;
    }

    /**
     * Binds every view field, sets the progress bar to 0 of 100 and computes the pixel heights the
     * header animation uses; the failure-prone part is wrapped so that an exception only prints a
     * trace and leaves the fields it had not reached at their defaults.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textHeading = (TextViewNormal) view.findViewById(R.id.txtHeading);
        if (heading != null) {
            textHeading.setText(Methods.getStringFormatA(heading));
        }

        isRTL = Methods.isRTL(getActivity());
        relatedImg = view.findViewById(R.id.relatedImg);
        imageBack = view.findViewById(R.id.imageBack);
        imageLeft = view.findViewById(R.id.imageLeft);
        // In right-to-left layouts the same drawable is rotated 180 degrees so the
        // related-job-card arrow points the other way.
        if (isRTL) {
            relatedImg.setImageDrawable(getActivity().getDrawable(R.drawable.related_jobcard));
            relatedImg.setRotation(180);
        } else {
            relatedImg.setImageDrawable(getActivity().getDrawable(R.drawable.related_jobcard));
        }
        listFeature = (ListView) view.findViewById(R.id.listFeature);
        textDesc = (TextViewCustom) view.findViewById(R.id.txtDesc);
        textTitle = (TextViewNormal) view.findViewById(R.id.txtTitle);
        layoutTop = (RelativeLayout) view.findViewById(R.id.layoutTop);
        actionBarLayout = (RelativeLayout) view.findViewById(R.id.actionBarLayout);
        submitLayout = (RelativeLayout) view.findViewById(R.id.submitLayout);
        scrollView = (ScrollView)view. findViewById(R.id.scrollView);
        layoutShow = (LinearLayout) view.findViewById(R.id.layoutShow);
        textShow = (TextViewNormal) view.findViewById(R.id.txtShow);
        more_iv = (ImageView) view.findViewById(R.id.more_iv);
        iv_imageBack = (ImageView) view.findViewById(R.id.iv_imageBack);
        progressBar = (StackedHorizontalProgressBar) view.findViewById(R.id.progressBar);
        // Progress is expressed as a percentage, which matches the 0 to 100 value loadJobCard
        // computes.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        itemHeader = (RelativeLayout) view.findViewById(R.id.headerLayout);
        textNumber = (TextViewNormal) view.findViewById(R.id.txtNumber);
        dragView = view.findViewById(R.id.dragView);
        mainContentLayout = (LinearLayout)view.findViewById(R.id.original_layout);
        relatedJCLayout = (LinearLayout)view.findViewById(R.id.related_jc_layout);
        closeIV = view.findViewById(R.id.close_iv);
        dummyLayout = (LinearLayout)view. findViewById(R.id.dummy_title_layout);
        custNameDummyTv = (TextViewNormal)view. findViewById(R.id.cust_name_dummy);
        custNameOrigTv = (TextViewNormal)view. findViewById(R.id.cust_name_orig);
        custPhoneTv = (TextViewNormal)view. findViewById(R.id.cust_phone_tv);
        custEmailTv = (TextViewNormal)view. findViewById(R.id.cust_email_tv);
        custNotesTv = (TextViewNormal) view.findViewById(R.id.cust_notes_tv);
        custAddressTv = (TextViewNormal) view.findViewById(R.id.cust_address_tv);
        relatedJcIV = (LinearLayout)view. findViewById(R.id.related_jc_iv);
        navigation_loader = (AVLoadingIndicatorView) view.findViewById(R.id.avi);
        navIcon = (ImageView) view.findViewById(R.id.nav_icon);
        parentListFragment = (RelativeLayout)view. findViewById(R.id.parent_list_fragment);
        shadowLayout = (RelativeLayout)view. findViewById(R.id.layoutShadow_list_fragment);
        callIcon = (ImageView) view.findViewById(R.id.call_icon);
        listFeature.setDividerHeight(1);

        try
        {

            statusHeight = Preferences.getStatusHeight(getActivity());

            dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example with a 1920 px screen, density 3 and a 72 px status bar: height = 1920 - 303
            // - 72 = 1545, and expandTop below becomes 1545 - 303 = 1242.
            if (statusHeight > 0) {
                height = dm.heightPixels - dpToPx(101) - statusHeight;
            } else {
                height = dm.heightPixels - dpToPx(101) - dpToPx(25);
            }
            // Starting value only; when the description runs past two lines, loadJobCard's posted
            // runnable overwrites it.
            expandTop = height - dpToPx(101);
            // View-only users get an invisible related-job-card button (its space stays reserved),
            // and the showcase tour is only loaded for other users.
            if (Preferences.getIsViewOnly(getActivity())) {
                relatedJcIV.setVisibility(View.INVISIBLE);
            } else {
                relatedJcIV.setVisibility(View.VISIBLE);
                ShowCaseView.loadShowCase(getActivity(), parentListFragment, "procedureList");
            }

            // Collapse the customer panel when the job card has no customer name
            if (myJobCard != null && (myJobCard.getCustomer() == null || myJobCard.getCustomer().getFirstName() == null || myJobCard.getCustomer().getFirstName().isEmpty())) {
                // A height of 0 hides the bottom panel entirely, unlike the 40 dp collapsed bar
                // closeIV restores; the margins are raw pixels, since setMargins takes pixels.
                RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(0));
                rr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rr.setMargins(10, 0, 10, 0);
                dragView.setLayoutParams(rr);
                dummyLayout.setVisibility(View.GONE);
                mainContentLayout.setVisibility(View.GONE);
                relatedJCLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            // Any exception here only prints a trace, so the fragment keeps running with whatever
            // fields were set before the failure.
            ex.printStackTrace();
        }

    }

    /**
     * Subscribes to the app-wide RxBus with work on the io scheduler and delivery on the main
     * thread, since the handlers touch views; onResume unsubscribes any old subscription before
     * calling this.
     */
    private void initializeEventBus() {
        subscribe = RxBus.toObserverable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object object) {
                        // A LatLng event hides the loader and makes the navigation icon open a geo
                        // URI for those coordinates; the activity check keeps events that arrive
                        // after the screen closes from touching it.
                        if(object instanceof LatLng) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                navigation_loader.setVisibility(View.GONE);
                                final LatLng latLng = (LatLng) object;
                                navIcon.setVisibility(View.VISIBLE);
                                navIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Builds a URI of the form geo:lat,lng? from the double
                                        // values; with lat 32.1 and lng 34.8 it reads
                                        // geo:32.1,34.8? and is handed to any app that handles
                                        // ACTION_VIEW.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + String.valueOf(latLng.latitude) + "," + String.valueOf(latLng.longitude) + "?"));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Any other event whose string form equals LatLong Error, ignoring
                            // case, only hides the loader, leaving the navigation icon as it was.
                            if(object.toString().equalsIgnoreCase("LatLong Error"))
                            {
                                navigation_loader.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Shows the loader and asks LocationGeo to resolve the location text; this fragment's RxBus
     * subscriber is what hides the loader again, on a LatLng or the error string.
     */
    private void checkForNavigation(String location) {
        navigation_loader.setVisibility(View.VISIBLE);
        new LocationGeo().getLatLng(getActivity(), location);
    }


    /**
     * Wires the click handlers here rather than in onViewCreated; all view fields are bound by
     * then, and the view-only notice is scheduled once per call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onBackClicked();
                }
            }
        });
        iv_imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onBackClicked();
                }
            }
        });
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Taps within 400 ms of an accepted tap are ignored; for example, a double tap 150
                // ms apart opens one popup, not two.
                if (!isClicked) {
                    isClicked = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClicked = false;
                        }
                    }, 400);

                    // progresProc is the static count, so it reflects whichever loadJobCard call
                    // ran last, not necessarily this instance.
                    if (myJobCard != null) {
                        // A job card counts as empty here when no procedure has an answer
                        // (progresProc is 0). That value comes from the last loadJobCard call.
                        if (progresProc > 0) {
                            showResultPopup(false);
                        } else {
                            showResultPopup(true);
                        }
                    }
                }
            }
        });

        more_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between two description lines at the collapsed height and unlimited
                // lines at expandTop, animating the header's height between the two pixel values.
                if (isExpanded) {
                    more_iv.setImageResource(R.drawable.moredescription);
                    textDesc.setMaxLines(2);
                    textTitle.setMaxLines(1);
                    // Collapsing animates from expandTop down to topHeight in pixels; with density
                    // 2 and topHeight 101 the end height is 202 px.
                    animateView(actionBarLayout, expandTop, dpToPx(topHeight));
                    isExpanded = false;
                } else {
                    more_iv.setImageResource(R.drawable.up);
                    textDesc.setMaxLines(Integer.MAX_VALUE);
                    textTitle.setMaxLines(Integer.MAX_VALUE);
                    // Expanding runs the same animation in reverse, from the collapsed height up
                    // to expandTop.
                    animateView(actionBarLayout, dpToPx(topHeight), expandTop);
                    isExpanded = true;
                }
            }
        });
        // Opens the customer panel over the whole parent with a dark translucent background; the
        // isShown guard makes repeat taps do nothing until closeIV resets it.
        dummyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(!isShown)
                {
                    dragView.setBackgroundColor(getResources().getColor(R.color.dark_transparent));
                    RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    rr.setMargins(0,0,0,0);
                    dragView.setLayoutParams(rr);
                    mainContentLayout.setVisibility(View.VISIBLE);
                    // The related-job-card section stays hidden for view-only users even with the
                    // panel open.
                    if(!Preferences.getIsViewOnly(getActivity()))
                        relatedJCLayout.setVisibility(View.VISIBLE);
                    dummyLayout.setVisibility(View.GONE);
                    isShown = true;
                }

            }
        });

        // Returns the panel to a 40 dp bar pinned to the bottom with its transparent background,
        // and hides the full content again.
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isShown) {
                    dragView.setBackground(getResources().getDrawable(R.drawable.transparent_rectangle));
                    // The height goes through dpToPx, but the 10 side margins below are raw
                    // pixels.
                    RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
                    rr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rr.setMargins(10, 0, 10, 0);
                    dragView.setLayoutParams(rr);
                    dummyLayout.setVisibility(View.VISIBLE);
                    mainContentLayout.setVisibility(View.GONE);
                    relatedJCLayout.setVisibility(View.GONE);
                    isShown = false;
                }

            }
        });

        relatedJCLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextActivity();
            }
        });

        relatedJcIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextActivity();
            }
        });

        // For view-only users the notice is scheduled 800 ms later; the activity is rechecked when
        // it fires, since the fragment may have been detached by then.
        if(Preferences.getIsViewOnly(getActivity())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // showPopup sets the loaded flag itself, so while that flag stays set this
                        // delayed path does not show the notice again.
                        if (!Preferences.getIsLoaded(getActivity())) {
                            showPopup();
                        }
                    }
                }
            }, 800);
        }

        // Opens the dialer with the shown phone text only when it has non-blank content.
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(custPhoneTv.getText().toString().trim().length() > 0) {
                    // ACTION_DIAL only fills in the number in the dialer and does not place the
                    // call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+custPhoneTv.getText()));
                    startActivity(callIntent);
                }
            }
        });

    }

    /**
     * Opens RelatedJobCardActivity with the same identifiers and heading this fragment received,
     * using the argument key names as extra names, then swaps in a right-in, left-out transition.
     */
    private void gotoNextActivity()
    {
        if(getActivity() != null) {
            Intent intent = new Intent(getActivity(), RelatedJobCardActivity.class);
            intent.putExtra(REFID, refID);
            intent.putExtra(MODULE_CODE, moduleCode);
            intent.putExtra(STATION_CODE, stationCode);
            intent.putExtra(HEADING, heading);
            startActivity(intent);

            // overridePendingTransition has to follow startActivity to apply to that transition.
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Re-runs on every return to the screen, so the list and counts are rebuilt from myJobCard
     * each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Drops the previous subscription first; without this each resume would add another
        // subscriber and the LatLng handler would run once per resume.
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
        initializeEventBus();
        // Runs after the views from onViewCreated are bound, since loadJobCard writes to them
        // directly.
        loadJobCard();
    }

    /**
     * Ends the bus subscription so no further events reach this fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Fills the header from the job card, shows a zero-progress message, then, if procedures
     * exist, counts answered ones with setStatus, updates the shared counts, progress bar and
     * message, posts the count on RxBus and installs a new FeatureAdapter with its click handler.
     * Finally it measures the description after layout to size the header.
     */
    public void loadJobCard() {
        if (myJobCard != null) {
            if (myJobCard.getTitle() != null) {
                textTitle.setText((myJobCard.getTitle()));
            }
            if (myJobCard.getDescription() != null) {
                // Lines are unlimited before the text is set so the posted runnable measures the
                // full line count; it then drops back to two lines unless the header is expanded.
                textDesc.setMaxLines(Integer.MAX_VALUE);
                textDesc.setText((myJobCard.getDescription()));

            } else {
                // With no description, the text, its show-more row and the more button are all
                // hidden.
                textDesc.setVisibility(View.GONE);
                layoutShow.setVisibility(View.GONE);
                more_iv.setVisibility(View.GONE);
            }

            // Placeholder message for zero progress; for a language code other than en, iw or he,
            // msg stays null.
            String msg = null;
            if (RestClient.getLanguageCode().equalsIgnoreCase("en")) {
                msg = "0 " + getString(R.string.pro_status_one) + " 0 " + getString(R.string.pro_status_two);
            } else if (RestClient.getLanguageCode().equalsIgnoreCase("iw") || RestClient.getLanguageCode().equalsIgnoreCase("he")) {
                // Fixed Hebrew template in which * and # are replaced by the completed and total
                // counts, both 0 here.
                msg = "הושלמו * שלבים מתוך #".replace("*", "" + 0 + "").replace("#", "" + 0 + "");
            }
            textNumber.setText(msg);

            // With no procedures the progress and the list are left as they are, and the static
            // counts are reset to 0.
            if (myJobCard.getProcedures() == null || myJobCard.getProcedures().size() <= 0) {
                textDesc.setMaxLines(Integer.MAX_VALUE);
                progresProc = 0;
                totalProc = 0;
            } else {
                List<BaseClass> baseClassList = myJobCard.getProcedures();
                if (baseClassList != null && baseClassList.size() > 0) {
                    // Stores the procedure count in the shared static field that the submit
                    // handler and showResultPopup read.
                    totalProc = baseClassList.size();
                    int setStatus = setStatus(baseClassList);
                    progresProc = setStatus;
                    NumberProc numberProc = new NumberProc();
                    numberProc.setNumberProc(progresProc);
                    // Sends the answered count on RxBus as a NumberProc so other subscribers can
                    // follow progress.
                    RxBus.send(numberProc);

                    // Rounded percentage of answered procedures; for example 3 of 7 gives 3 / 7 *
                    // 100 = 42.857, which rounds to 43.
                    int progressPercent = Math.round(((float) setStatus / (float) totalProc) * 100f);

                    progressBar.setProgress(progressPercent);

                    String msg1 = null;
                    if (RestClient.getLanguageCode().equalsIgnoreCase("en")) {
                        // English text uses pro_status_two when there is exactly one procedure and
                        // pro_status_three otherwise; the Hebrew branch makes the same split with
                        // its own templates.
                        if (totalProc == 1) {
                            msg1 = setStatus + " " + getString(R.string.pro_status_one) + " " + totalProc + " " + getString(R.string.pro_status_two);
                        } else {
                            msg1 = setStatus + " " + getString(R.string.pro_status_one) + " " + totalProc + " " + getString(R.string.pro_status_three);
                        }
                    } else if (RestClient.getLanguageCode().equalsIgnoreCase("iw") || RestClient.getLanguageCode().equalsIgnoreCase("he")) {
                        if (totalProc == 1) {
                            msg1 = "* מתוך שלב 1 הושלמו".replace("*", "" + setStatus);
                        } else {
                            msg1 = "הושלמו * שלבים מתוך #".replace("*", "" + setStatus + "").replace("#", "" + totalProc + "");
                        }

                    }
                    textNumber.setText(msg1);
                    // A new adapter is built on every call with the job card's own procedure list.
                    featureAdapter = new FeatureAdapter(getActivity(), R.layout.feature_list_item,
                            baseClassList);

                    if (listFeature != null) {
                        // Clearing the adapter before setting the new one forces the list to drop
                        // its old rows.
                        listFeature.setAdapter(null);
                        listFeature.setAdapter(featureAdapter);

                        listFeature.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                                // Records that the item was opened from the list before the host
                                // handles the click.
                                Preferences.setFromList(getActivity(), true);
                                if (!Preferences.getIsViewOnly(getActivity())) {
                                    // For normal users the click reaches the host only when
                                    // isFirstnClick allows it, passing the item's type and its id
                                    // minus one as an index; an id of 1 becomes index 0.
                                    if (featureAdapter.isFirstnClick(pos))
                                        mListener.onItemClicked(featureAdapter.getList().get(pos).getType(), featureAdapter.getList().get(pos).getId() - 1);
                                } else {
                                    // For view-only users the result of isCickable decides between
                                    // forwarding the click and showing the view-only notice.
                                    if (!featureAdapter.isCickable(pos)) {
                                        mListener.onItemClicked(featureAdapter.getList().get(pos).getType(), featureAdapter.getList().get(pos).getId() - 1);
                                    } else {
                                        showPopup();
                                    }
                                }
                            }
                        });
                    }
                }

                // Size the header once the description has been laid out
                textDesc.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after layout, so getLineCount reflects the description as wrapped
                        // at the real width.
                        lineCount = textDesc.getLineCount();
                        // Beyond two lines the expanded height becomes up to 7 lines of 17 dp plus
                        // the 101 dp header; with 9 lines and density 2 that is 7 * 34 + 202 = 440
                        // px.
                        if (textDesc.getLineCount() > 2) {
                            if (lineCount > 7) {
                                lineCount = 7;
                            }
                            expandTop = (lineCount * dpToPx(17));
                            expandTop = expandTop + dpToPx(101);
                        }
                        // Only a two-line description resizes the header immediately, to 101 dp;
                        // other counts just set topHeight for the next collapse animation.
                        if (lineCount == 2) {
                            topHeight = 101;
                            updateLayoutTop();
                        } else {
                            topHeight = 101;
                        }
                        if (lineCount > 2) {
                            more_iv.setVisibility(View.VISIBLE);
                        } else {
                            more_iv.setVisibility(View.GONE);
                        }
                        // Hands the line count to the adapter, which is null if this job card had
                        // no procedures.
                        updateLineCount(lineCount);
                        // Restores the visible line limit that the full measurement lifted,
                        // keeping an expanded header expanded.
                        if (isExpanded) {
                            textDesc.setMaxLines(Integer.MAX_VALUE);
                        } else {
                            textDesc.setMaxLines(2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the header's layout params with full width and topHeight converted to pixels, which
     * drops any other rules the old params carried.
     */
    private void updateLayoutTop() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(topHeight));
        actionBarLayout.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing before an adapter exists, so a job card without procedures never receives the
     * count.
     */
    public void updateLineCount(int lineCount) {
        if (featureAdapter != null) {
            featureAdapter.setLineCount(lineCount);
        }
    }

    /**
     * Animates a view's height in pixels from the start to the end value over 300 ms, easing in
     * and out; the view must already have layout params, since each frame writes their height
     * directly.
     */
    public void animateView(final View v, int startingHeight, int endingHeight) {
        ValueAnimator anim = ValueAnimator.ofInt(startingHeight, endingHeight);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // Each frame sets the height and requests a new layout; without requestLayout the
                // change would not show until something else triggered a layout.
                v.getLayoutParams().height = value.intValue();
                v.requestLayout();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    /**
     * Converts dp to pixels with the system display density and truncates; at density 2.625,
     * dpToPx(17) gives 44.625, which becomes 44.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Counts the procedures that already hold an answer
    private int setStatus(List<BaseClass> list) {
        // Each procedure adds at most one, so the result ranges from 0 to the list size; items
        // with a null type or an unlisted type code count as unanswered.
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            BaseClass bc = list.get(i);
            // Skipping a null type keeps the string switch from throwing on it.
            if(bc.getType() == null) continue;
            switch (bc.getType()) {
                case "TXT":
                    // Each cast relies on the type code matching the model class; a mismatched
                    // pair throws ClassCastException and stops the count.
                    Text text= (Text) bc;
                    if(text.getText()!=null){
                        count = count+1;
                    }
                    break;
                case "SSR":
                    SingleSelect singleSelect= (SingleSelect) bc;
                    if(singleSelect.getSelectedId()!=null){
                        count = count+1;
                    }
                    break;
                case "IMG":
                    Image image= (Image) bc;
                    // A still image counts as answered with either local data or a remote URL.
                    if(image.getImageData()!=null || image.getImageUrl()!=null){
                        count = count+1;
                    }
                    break;
                case "MSC":
                    MultiSelect multiSelect= (MultiSelect) bc;
                    if(multiSelect.getSelectedIndices()!=null && multiSelect.getSelectedIndices().size()>0){
                        count = count+1;
                    }
                    break;
                case "NUM":
                    com.quanetro.procedures.models.Number number= (com.quanetro.procedures.models.Number) bc;
                    if(number.getNumber()!=null){
                        count = count+1;
                    }
                    break;
                case "LOC":
                    Location location= (Location) bc;
                    // A location counts only when both latitude and longitude are set.
                    if(location.getLat()!=null && location.getLong()!=null){
                        count = count+1;
                    }
                    break;
                case "BC":
                    BarCode barCode= (BarCode) bc;
                    if(barCode.getBarcode()!=null){
                        count = count+1;
                    }
                    break;
                case "RGX":
                    Regex regex= (Regex) bc;
                    // A regex answer must be non-null and non-empty, unlike text, which only needs
                    // to be non-null.
                    if(regex.getValue() != null && !regex.getValue().isEmpty()){
                        count = count+1;
                    }
                    break;
                case "IMGS":
                    MultipleImages multipleImages= (MultipleImages) bc;
                    boolean imgAdded = false;
                    // A multiple-image procedure counts once when at least one item has data or a
                    // URL; for example three items of which only one has a URL still add exactly
                    // 1.
                    if(multipleImages.getImageItemsList()!=null && multipleImages.getImageItemsList().size()>0){
                        for(ImageItems image1: multipleImages.getImageItemsList()){
                            if(image1.getImageData() != null || image1.getImageUrl() != null) {
                                imgAdded = true;
                            }
                        }

                        if(imgAdded){
                            count = count+1;
                        }
                    }
                    break;
                case "VDO":
                    VideoAbility videoAbility= (VideoAbility) bc;
                    if(videoAbility.getVideoData()!=null || videoAbility.getVideoUrl()!=null){
                        count = count+1;
                    }
                    break;
                case "MSG":
                    Message message= (Message) bc;
                    // A message counts as answered once it carries a user id.
                    if(message.getUserId() != null){
                        count = count+1;
                    }
                    break;
                case "DATE":
                    Date date= (Date) bc;
                    if(date.getSelectedDate() != null){
                        count = count+1;
                    }
                    break;
            }
        }
        return count;
    }

    /**
     * Shows the view-only notice full screen, centered on the fragment's parent view, replacing
     * any notice already open, and records through Preferences that it has been shown.
     */
    private void showPopup() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (pw != null) {
                pw.dismiss();
            }
            // The flag is set before the popup is built, so the delayed check in onActivityCreated
            // skips the notice from then on.
            Preferences.setIsLoaded(getActivity(), true);
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.is_view_only_popup, null);
            LinearLayout okay = (LinearLayout) layout.findViewById(R.id.okay_linear);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                }
            });
            pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pw.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_window));
            pw.setTouchable(true);
            pw.setOutsideTouchable(true);
            pw.setFocusable(true);
            pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            pw.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A press inside the content view's drawing rectangle passes through to the
                    // popup's buttons; a press outside it dismisses the popup and consumes the
                    // event, and all other actions pass through.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Rect rect = new Rect();
                        pw.getContentView().getDrawingRect(rect);
                        if (rect.contains((int) event.getX(), (int) event.getY())) {
                            return false;
                        } else {
                            pw.dismiss();
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            });
            // The dismiss listener is empty, so closing the notice changes no state in this
            // fragment.
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
            pw.setContentView(layout);
            pw.showAtLocation(parentListFragment, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Plays the fade-in animation and makes the view visible as it starts, so a hidden view
     * becomes visible and then fades in.
     */
    public void fadeIn(final View v) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        v.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility must be set when the animation starts, or a hidden view would animate
                // without being drawn.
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
     * Plays the fade-out animation and hides the view once it ends; INVISIBLE keeps the view's
     * space in the layout.
     */
    public void fadeOut(final View v) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        v.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting INVISIBLE only at the end lets the fade play in full first.
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }

    /**
     * Shows the submit confirmation: an oops message when nothing is answered, or a confirmation
     * with the answered/total count that can call onSubmitClicked(true) on the host; any popup
     * already open is dismissed first.
     */
    private void showResultPopup(boolean isEmptyJobCard)
    {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (resultPopup != null) {
                resultPopup.dismiss();
            }
            // Set true while the popup is up, and reset by each button that dismisses it.
            isPopupShowing = true;
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_incomplete_submission, null);
            LinearLayout oopsLayout = (LinearLayout) layout.findViewById(R.id.oops_layout);
            TextViewNormal popTitle = (TextViewNormal) layout.findViewById(R.id.pop_title);
            LinearLayout okayLeftLayout = (LinearLayout) layout.findViewById(R.id.pop_okay_left);
            LinearLayout popSubmitLayout = (LinearLayout) layout.findViewById(R.id.pop_submit);
            ImageView popImage = (ImageView) layout.findViewById(R.id.pop_image);
            TextViewNormal popDesc1 = (TextViewNormal) layout.findViewById(R.id.pop_desc_1);
            TextViewNormal popDesc2 = (TextViewNormal) layout.findViewById(R.id.pop_desc_2);
            LinearLayout incompleteLayout = (LinearLayout) layout.findViewById(R.id.incomplete_layout);
            LinearLayout popTextViewLayout = (LinearLayout) layout.findViewById(R.id.pop_text_view_layout);
            popDesc2.setVisibility(View.VISIBLE);
            popDesc1.setVisibility(View.VISIBLE);
            popTextViewLayout.setVisibility(View.VISIBLE);
            String desc1 = null;

            // Answered over total from the shared static counts; with 3 of 7 answered this is
            // "3/7".
            String desc2 = String.valueOf(progresProc) + "/" + totalProc;
            // In the empty case only the oops button is wired, so the only way out from the
            // layout's own controls is closing the popup.
            if (isEmptyJobCard) {
                oopsLayout.setVisibility(View.VISIBLE);
                incompleteLayout.setVisibility(View.GONE);
                popTitle.setText(R.string.proc_oops);
                popImage.setImageResource(R.drawable.ic_oops);
                popDesc1.setVisibility(View.GONE);
                popDesc2.setText(R.string.proc_empty_jobcard);
                oopsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultPopup.dismiss();
                        isPopupShowing = false;
                    }
                });
            } else {
                oopsLayout.setVisibility(View.GONE);
                incompleteLayout.setVisibility(View.VISIBLE);
                popTitle.setText(R.string.proc_are_you_sure);
                popImage.setImageResource(R.drawable.ic_incomplete_submission);
                // With every procedure answered, the count line is hidden and the full-completion
                // text is shown; otherwise the count line stays and the incomplete-submission text
                // is used.
                if (progresProc == totalProc) {
                    popTitle.setText(R.string.proc_confirm_submssion);
                    popDesc1.setVisibility(View.GONE);
                    popDesc2.setText(R.string.proc_full_completion);
                } else {
                    popDesc1.setVisibility(View.VISIBLE);
                    popTitle.setText(R.string.proc_confirm_submssion);
                    popDesc2.setText(R.string.proc_submit_incomplte_jobcar);
                }

                // Builds the count line as the only string, a space, the count and then the steps
                // text; the same steps_completed_1 string is used whether progresProc is 1 or not.
                desc1 = getString(R.string.only) + " " + desc2;
                if (progresProc == 1) {
                    desc1 = desc1 + " " + getString(R.string.steps_completed_1);
                } else {
                    desc1 = desc1 + " " + getString(R.string.steps_completed_1);
                }

                // Highlight the "progress/total" part that follows the leading word
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(desc1);
                // The span starts at index 5, so it covers desc2 only when the only string plus
                // its space is five characters; with desc2 "3/7" it spans indexes 5 to 8.
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 5, (5 + desc2.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bpBlue)), 5, (5 + desc2.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                popDesc1.setText(spannableStringBuilder);

                okayLeftLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultPopup.dismiss();
                        isPopupShowing = false;
                    }
                });

                popSubmitLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultPopup.dismiss();
                        isPopupShowing = false;
                        if (mListener != null) {
                            mListener.onSubmitClicked(true);
                        }
                    }
                });
            }

            // The popup is not focusable, unlike the view-only notice.
            resultPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

            resultPopup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_window));
            resultPopup.setTouchable(true);
            resultPopup.setOutsideTouchable(true);
            resultPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // This later call overrides the earlier setOutsideTouchable(true), so touches outside
            // the content are not delivered to it.
            resultPopup.setOutsideTouchable(false);
            resultPopup.setContentView(layout);
            resultPopup.showAtLocation(parentListFragment, Gravity.CENTER, 0, 0);
        }
    }
}
