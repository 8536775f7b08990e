/*
 * Shows the job cards stored on the device that are not marked done or in error, lets the user
 * narrow them by job card type or by a title search, and opens the tapped card in
 * ProcedureActivity. onResume starts a delayed database load in GetMyJCListFromDB. Its result
 * passes through loadMainView into getFilteredListAdapter, which sets searchList so that a later
 * title search only covers the cards the current type filter shows. filterOptionList collects the
 * distinct job card types seen while loading and feeds the filter dropdown, which opens with a
 * two-stage animation guarded by isAnimationEnd. The JobCardManager callbacks drive a
 * one-at-a-time download chain over nullJobcardList, indexed by counter, which ends by rebuilding
 * the list through checkAndUpdateMainView.
 */
package com.quanetro.procedures.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.HalfJcFilterAdapter;
import com.quanetro.procedures.adapters.HalfJobcardAdapter;
import com.quanetro.procedures.managers.JobCardManager;
import com.quanetro.procedures.models.HalfJcModel;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.RoleJobs;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.orm.query.Select;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements JobCardManager.Listener so that downloads started by getJobCard report back through
 * onJobCardSuccess and onJobCardError with their request code.
 */
public class HalfJcActivity extends AppCompatActivity implements JobCardManager.Listener {

    private static final String TAG = "PendingJobcardScreen";
    /**
     * Cards before any type filter is applied; getFilteredListAdapter filters from this list, and
     * every loadMainView call replaces it.
     */
    private List<HalfJcModel> mJobCardList;
    private LinearLayout imageBack;
    private ListView halfDoneListView;
    private HalfJcModel mJobcard;
    private RelativeLayout layoutAvi;
    private EditTextNormal searchEt;
    private RelativeLayout mainLayout;
    private RelativeLayout searchLayout;
    private LinearLayout layoutRight;
    private ImageView closeSearchIv;
    private TextViewNormal textHeading;
    private RelativeLayout emptyLayout;
    private RelativeLayout noResultLayout;
    private ListView filterListView;
    private ImageView imageLeft;
    private RelativeLayout filterListRelative;
    private TextViewNormal currentFilterTV;
    private LinearLayout filterLinear;
    private ImageView filterIcon;
    private RelativeLayout startRelative;
    private RelativeLayout revealRelative;
    /**
     * Start point of the filter open animation; zero means it has not been captured yet, so it is
     * taken from the first tap and reused afterwards.
     */
    private float mStartX;
    private float mStartY;
    /**
     * When false, the next onResume reloads the list; loadJobCard clears it so that returning from
     * ProcedureActivity refreshes the cards.
     */
    private boolean isComingFromActivity;
    private DisplayMetrics mDisplayMetrics;
    /**
     * True while the filter open animation runs; taps on the filter bar are ignored until the
     * scale animation in showListWithAnimation sets it back to false.
     */
    private boolean isAnimationEnd = false;
    boolean isRTL = false;
    private RelativeLayout filterListviewLayout;

    /**
     * Filled from the tapped card in the list click handler and passed on as intent extras by
     * loadJobCard.
     */
    Integer myId = null, stnId = null;
    String moduleCode = null, stationCode = null;

    String mUrl, featureTitle;
    private TextViewNormal emptyLayoutTv;
    private ImageView searchIcon;
    /**
     * The list a title search filters; getFilteredListAdapter points it at the type-filtered
     * cards, so search results stay within the active filter.
     */
    private List<HalfJcModel> searchList;
    private List<String> filterOptionList;
    /**
     * Active type filter; "Recent" means no type filtering, and any other value is compared with
     * each job card's type, ignoring case.
     */
    private String filterCode = "Recent";
    private float mBottomListStartY;
    private boolean resetBottomList;
    private boolean mIsCancel;
    Integer jobCardId;
    private boolean isExpanded;
    private boolean isFilterShowing;

    /**
     * The same list object that GetMyJCListFromDB returned, so the download chain updates its
     * entries in place before checkAndUpdateMainView reloads it.
     */
    List<HalfJcModel> fullJobcardList;
    private int refID;

    /**
     * Entries whose job card is fetched over the network by the download chain; counter indexes
     * into it from the top down.
     */
    List<HalfJcModel> nullJobcardList;
    /**
     * -1 means the download chain has nothing left to fetch; checkForNullJobcard reads it to
     * decide between fetching and finishing.
     */
    private int counter = -1;
    JobCard jobCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_half_jc);
        isRTL = Methods.isRTL(HalfJcActivity.this);
        imageBack = (LinearLayout) findViewById(R.id.layoutLeft);
        imageLeft = (ImageView) findViewById(R.id.imageLeft);
        // The back button drawable depends on layout direction: right-to-left layouts get
        // skip_inactive_ic and the others get prev_ic.
        if (isRTL) {
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_inactive_ic));
        } else {
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }
        halfDoneListView = (ListView) findViewById(R.id.halfJcListView);
        layoutAvi = (RelativeLayout) findViewById(R.id.layoutAvi);
        searchEt = (EditTextNormal) findViewById(R.id.search_ET);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        layoutRight = (LinearLayout) findViewById(R.id.layoutRight);
        closeSearchIv = (ImageView) findViewById(R.id.close_search_iv);
        textHeading = (TextViewNormal) findViewById(R.id.txtHeading);
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
        noResultLayout = (RelativeLayout) findViewById(R.id.no_result_layout);
        currentFilterTV = (TextViewNormal) findViewById(R.id.currentFilterText);
        filterLinear = (LinearLayout) findViewById(R.id.filter_layout);
        filterListRelative = (RelativeLayout) findViewById(R.id.filter_option_layout);
        filterListView = (ListView) findViewById(R.id.filter_list_view);
        filterIcon = (ImageView) findViewById(R.id.filter_icon);
        revealRelative = (RelativeLayout) findViewById(R.id.revealRelative);
        startRelative = (RelativeLayout) findViewById(R.id.startRelative);
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        filterListviewLayout = findViewById(R.id.filterLisViewLayout);
        emptyLayoutTv = (TextViewNormal) findViewById(R.id.empty_layout_tv);

        // Both animation layers stay hidden until the filter bar is tapped.
        startRelative.setVisibility(View.GONE);
        revealRelative.setVisibility(View.GONE);

        textHeading.setText(getString(R.string.proc_pending_job_cards));
        // INVISIBLE rather than GONE, so the search bar keeps its space while hidden; setRightIn
        // slides it in and setRightOut returns it to this state.
        searchLayout.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.GONE);
        filterListView.setDivider(null);
        // Must run before any of the position and size helpers, since each of them reads
        // mDisplayMetrics.
        setDisplayMetrics();
        AppLogger.addLog("PageView ", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName " + TAG, "");

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        halfDoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Filtering and searching swap adapters, so the item is taken from the adapter
                // currently bound and not from mJobCardList. Its job card is non-null, because
                // entries without one are removed before any adapter is built.
                mJobcard = (HalfJcModel) parent.getAdapter().getItem(position);
                jobCardId = mJobcard.getJobCard().getId();
                myId = mJobcard.getJobCard().getModuleId();
                stnId = mJobcard.getJobCard().getStationId();
                // These ids are kept in fields because loadJobCard reads them from the fields, not
                // from its argument, when it fills the intent extras.
                refID = mJobcard.getRefId();
                AppLogger.addLog("ButtonClick", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName - "+TAG+" ButtonTapped list click " + jobCardId, "");
                loadJobCard(mJobcard);
            }
        });

        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search only opens while the search icon is shown; loadMainView and the filter
                // code hide it when there is nothing to search or while the dropdown is open.
                if (searchIcon.getVisibility() == View.VISIBLE) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName - " + TAG + " ButtonTapped Search open ", "");
                    isExpanded = true;
                    setRightIn(searchLayout);
                }
            }
        });

        closeSearchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName - " + TAG + " ButtonTapped Search close ", "");
                hideKeyboard(HalfJcActivity.this);
                isExpanded = false;
                // Clearing the text fires onTextChanged with an empty string, which already
                // restores the whole searchList; the adapter is rebound here as well.
                searchEt.setText("");
                if (noResultLayout.getVisibility() == View.VISIBLE) {
                    noResultLayout.setVisibility(View.GONE);
                }
                halfDoneListView.setAdapter(null);
                halfDoneListView.setAdapter(getSearchAdapter(searchList));
                setRightOut(searchLayout);
            }
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (noResultLayout.getVisibility() == View.VISIBLE) {
                    noResultLayout.setVisibility(View.GONE);
                }
                // An empty query shows all of searchList again; any other text keeps only the
                // cards whose title contains the trimmed query, ignoring case.
                if (s.toString().equalsIgnoreCase("")) {
                    halfDoneListView.setAdapter(null);
                    halfDoneListView.setAdapter(getSearchAdapter(searchList));
                } else {
                    halfDoneListView.setAdapter(getJobCardReferneceAdapter(searchList, searchEt.getText().toString().trim()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled and consumed. An empty query gets a
                // toast instead of a search, and other actions return false so that default
                // handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEt.getText().toString().trim().length() > 0) {
                        if (noResultLayout.getVisibility() == View.VISIBLE) {
                            noResultLayout.setVisibility(View.GONE);
                        }
                        halfDoneListView.setAdapter(getJobCardReferneceAdapter(searchList, searchEt.getText().toString().trim()));
                        hideKeyboard(HalfJcActivity.this);
                    } else {
                        Toast.makeText(HalfJcActivity.this, getString(R.string.pro_enter_search), Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        filterLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the open animation runs the tap is ignored, so a second tap cannot start
                // overlapping animations.
                if (!isAnimationEnd) {

                    AppLogger.addLog("ButtonClick", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName - " + TAG + " ButtonTapped Filter open ", "");

                    // Opening: the search bar is closed and cleared first, because the search icon
                    // is hidden while the dropdown is up.
                    if (!isFilterShowing) {
                        isAnimationEnd = true;
                        startRelative.setVisibility(View.VISIBLE);
                        filterListRelative.setVisibility(View.VISIBLE);
                        filterListView.setVisibility(View.GONE);
                        filterListviewLayout.setVisibility(View.GONE);
                        isFilterShowing = true;
                        searchIcon.setVisibility(View.GONE);

                        if (isExpanded) {
                            setRightOut(searchLayout);
                            hideKeyboard(HalfJcActivity.this);
                            isExpanded = false;
                            searchEt.setText("");
                        }
                        filterIcon.setImageResource(R.drawable.left_arrow);

                        // The start point is taken on the first tap only, 250 pixels below the
                        // filter bar's top, and reused on later openings.
                        if (mStartX == 0) {
                            mStartX = v.getX();
                            mStartY = v.getY() + 250;
                        }
                        // Target of the growing background. For a 1080 by 1920 screen at density
                        // 3, getFabSize is 165, so x = 540 - 82 + 100 = 558 and y = 1920 - 1200 +
                        // 82 + 100 = 902.
                        final int x = getFinalXPosition();
                        final int y = getFinalYPosition();

                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float progress = (float) valueAnimator.getAnimatedValue();
                                // At progress 0 the view sits at the start point (x + tranX equals
                                // mStartX), and at progress 1 it reaches (x, y). Over the same
                                // span its scale grows from 0 to 2.9 horizontally and 3.2
                                // vertically.
                                float tranX = mStartX - x;
                                float trany = mStartY - y;
                                startRelative.setX((x + tranX) - (tranX * progress));
                                startRelative.setY((y + trany) - (trany * progress));
                                startRelative.setScaleX(2.9f * progress);
                                startRelative.setScaleY(3.2f * progress);
                                startRelative.invalidate();
                            }
                        });

                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                // Once the background has grown it is hidden, and the reveal layer
                                // takes over to bring in the option list.
                                removeFabBackground();
                                showListWithAnimation(y);
                            }
                        });
                        valueAnimator.setDuration(150);
                        valueAnimator.start();
                    } else {
                        // Closing: every dropdown layer is hidden and the search icon returns. No
                        // animation runs, so isAnimationEnd stays false.
                        searchIcon.setVisibility(View.VISIBLE);
                        revealRelative.setVisibility(View.GONE);
                        isFilterShowing = false;
                        filterListRelative.setVisibility(View.GONE);
                        filterIcon.setImageResource(R.drawable.down_arrow);
                        filterListviewLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are the codes from filterOptionList. The chosen code is
                // applied to mJobCardList, the unfiltered cards, so switching filters never
                // compounds them.
                filterCode = (String) parent.getAdapter().getItem(position);
                isFilterShowing = false;
                searchIcon.setVisibility(View.VISIBLE);
                filterListRelative.setVisibility(View.GONE);
                currentFilterTV.setText(getTitleString(filterCode));
                halfDoneListView.setAdapter(getFilteredListAdapter(mJobCardList, filterCode));
                filterListRelative.setVisibility(View.GONE);
                revealRelative.setVisibility(View.GONE);
                filterListviewLayout.setVisibility(View.GONE);
                filterIcon.setImageResource(R.drawable.down_arrow);
                AppLogger.addLog("ButtonClick", Preferences.getUserId(HalfJcActivity.this), co.quanetro.apputils.Methods.getAppVersion(HalfJcActivity.this), "PageName - " + TAG + " ButtonTapped Filter list click " + filterCode, "");
            }
        });
    }

    /**
     * Finishes opening the filter: revealRelative is shown and scaled from 0.7 to 1 over 150 ms.
     * When that ends, the layer is hidden, the option list appears and isAnimationEnd is cleared,
     * so the filter bar responds to taps again.
     */
    private void showListWithAnimation(int y) {
        revealRelative.setVisibility(View.VISIBLE);
        // Circular reveal centred horizontally, at the target y converted to the layer's own
        // coordinates, from radius getFabSize() + 300 to the layer height minus 500. Its end
        // listener also shows the list and hides the layer 10 ms later.
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(revealRelative,
                (mDisplayMetrics.widthPixels / 2), (int) (y - revealRelative.getY()), getFabSize() + 300, revealRelative.getHeight() - 500);
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                filterListView.setVisibility(View.VISIBLE);
                filterListviewLayout.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        revealRelative.setVisibility(View.GONE);
                    }
                }, 10);
            }
        });

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.7f, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                revealRelative.setScaleX(progress);
                revealRelative.setScaleY(progress);
                revealRelative.invalidate();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                revealRelative.setVisibility(View.GONE);
                filterListviewLayout.setVisibility(View.VISIBLE);
                filterListView.setVisibility(View.VISIBLE);
                isAnimationEnd = false;
            }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list loads once per entry: the flag is set before the delayed load, so later resumes
        // skip it until loadJobCard clears the flag. The loader stays visible through the 2000 ms
        // delay and the database query.
        if (!isComingFromActivity) {
            layoutAvi.setVisibility(View.VISIBLE);
            isComingFromActivity = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListFromDb();
                }
            }, 2000);
        }
    }

    public void setDisplayMetrics() {
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    public int getFinalXPosition() {
        // Horizontal centre minus half the FAB width, shifted 100 pixels right; the result is in
        // pixels.
        return mDisplayMetrics.widthPixels / 2 - getFabSize() / 2 + 100;
    }

    public int getFinalYPosition() {
        // Screen height minus 400 dp, plus half the FAB size and 100 pixels, all in pixels.
        return mDisplayMetrics.heightPixels - getFinalYPositionFromBottom() + getFabSize() / 2 + 100;
    }

    /**
     * 55 dp converted to pixels with the display density and truncated; at density 2.75 this gives
     * 151.
     */
    public int getFabSize() {
        return (int) (55 * mDisplayMetrics.density);
    }

    public int getFinalYPositionFromBottom() {
        return (int) (400 * mDisplayMetrics.density);
    }

    private void removeFabBackground() {
        startRelative.setVisibility(View.GONE);
    }

    private void resetBottomListBackground() {
        resetBottomList = false;
    }

    /**
     * Maps a filter code to its localised label. Any code not listed, including a job card type
     * outside these cases, yields an empty string, which leaves the filter label blank.
     */
    private String getTitleString(String code) {
        String title = "";
        switch (code) {
            case "GS":
                title = getString(R.string.pro_survey);
                break;

            case "GVT":
                title = getString(R.string.proc_visual_test);
                break;

            case "GMP":
                title = getString(R.string.proc_main_bord_program);
                break;

            case "GFT":
                title = getString(R.string.proc_functional_test);
                break;

            case "GLT":
                title = getString(R.string.proc_load_test);
                break;

            case "GFA":
                title = getString(R.string.pro_f_assembly);
                break;

            case "GCA":
                title = getString(R.string.pro_c_assembly);
                break;

            case "GP":
                title = getString(R.string.proc_packaging);
                break;

            case "GSA":
                title = getString(R.string.pro_s_assembly);
                break;

            case "GI":
                title = getString(R.string.pro_installation);
                break;

            case "GR":
                title = getString(R.string.pro_repair);
                break;

            case "Recent":
                title = getString(R.string.recent);
                break;
        }

        return title;
    }

    /**
     * The full JobCard object goes through the JobCardHolder singleton, while only ids and codes
     * travel as intent extras. isComingFromActivity is cleared so that onResume reloads the list
     * on return, and view-only mode is switched off before the procedure screen starts. A null
     * argument only shows a toast.
     */
    public void loadJobCard(HalfJcModel jobcard) {
        if (jobcard != null) {
            isComingFromActivity = false;
            Intent intent = new Intent(HalfJcActivity.this, ProcedureActivity.class);
            JobCardHolder.getInstance().setJobCard(jobcard.getJobCard());
            intent.putExtra("JOB_ID", jobCardId);
            intent.putExtra("MOD_ID", myId);
            intent.putExtra("STN_ID", stnId);
            intent.putExtra("MOD_CODE", moduleCode);
            intent.putExtra("STN_CODE", stationCode);
            intent.putExtra("FEATURE", featureTitle);
            intent.putExtra("REF_ID", refID);
            Preferences.setIsViewOnly(HalfJcActivity.this, false);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            Toast.makeText(HalfJcActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Points both mJobCardList and searchList at the new list. A non-empty list rebinds the filter
     * dropdown to filterOptionList and applies the current filterCode. An empty or null list
     * clears the list view and shows the empty message, worded as a download error when isError is
     * true.
     */
    private void loadMainView(List<HalfJcModel> list, boolean isError) {
        mJobCardList = list;
        searchList = list;
        if (list != null && list.size() > 0) {
            if (filterOptionList != null && filterOptionList.size() > 0) {
                filterListView.setAdapter(null);
                filterListView.setAdapter(new HalfJcFilterAdapter(HalfJcActivity.this, R.layout.filter_list_item, filterOptionList));
            }
            layoutRight.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            currentFilterTV.setText(getTitleString(filterCode));
            halfDoneListView.setAdapter(null);
            halfDoneListView.setAdapter(getFilteredListAdapter(mJobCardList, filterCode));

        } else {
            searchIcon.setVisibility(View.INVISIBLE);
            halfDoneListView.setAdapter(null);
            if (isError)
                showEmptyLayout(false, true);
            else
                showEmptyLayout(false, false);
        }
    }

    /**
     * Returns null for a null or empty list, and a ListView given a null adapter shows no rows.
     */
    public HalfJobcardAdapter getJobCardReferneceAdapter(List<HalfJcModel> list) {
        HalfJobcardAdapter halfJobcardAdapter = null;
        if (list != null && list.size() > 0) {
            halfJobcardAdapter = new HalfJobcardAdapter(HalfJcActivity.this, R.layout.half_done_jc_adapter, list);
        }
        return halfJobcardAdapter;
    }

    /**
     * As a side effect, makes list the new search base, so later queries filter this list; returns
     * null when the list is null or empty.
     */
    public HalfJobcardAdapter getSearchAdapter(List<HalfJcModel> list) {
        HalfJobcardAdapter halfJobcardAdapter = null;
        searchList = list;
        if (list != null && list.size() > 0) {
            halfJobcardAdapter = new HalfJobcardAdapter(HalfJcActivity.this, R.layout.half_done_jc_adapter, searchList);
        }
        return halfJobcardAdapter;
    }


    /**
     * Case-insensitive substring match on each card's title; for example, the query "pump" keeps
     * "Main Pump Check". When nothing matches, an empty adapter is still returned and the
     * no-result layout is shown; only a null or empty list gives null.
     */
    public HalfJobcardAdapter getJobCardReferneceAdapter(List<HalfJcModel> list, String searchTxt) {
        HalfJobcardAdapter halfJobcardAdapter = null;
        searchList = list;
        List<HalfJcModel> jobCardList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            if (noResultLayout.getVisibility() == View.VISIBLE) {
                noResultLayout.setVisibility(View.GONE);
            }
            for (int i = 0; i < searchList.size(); i++) {
                HalfJcModel jcRef = searchList.get(i);
                if (jcRef.getTitle().toLowerCase().contains(searchTxt.toLowerCase())) {
                    jobCardList.add(jcRef);
                }
            }

            if (jobCardList.size() == 0) {
                noResultLayout.setVisibility(View.VISIBLE);
            }
            halfJobcardAdapter = new HalfJobcardAdapter(HalfJcActivity.this, R.layout.half_done_jc_adapter, jobCardList);
        }
        return halfJobcardAdapter;
    }

    /**
     * Builds the adapter for one type code, or for every card when filterCode is "Recent", and
     * resets searchList to the cards it shows so the title search runs inside the filter. Matching
     * ignores case, so type "gvt" matches code "GVT". A code with no matching card is removed from
     * filterOptionList, and the empty message is placed below the filter bar so the filter can
     * still be changed.
     */
    public HalfJobcardAdapter getFilteredListAdapter(List<HalfJcModel> list, String filterCode) {
        HalfJobcardAdapter halfJobcardAdapter = null;
        mJobCardList = list;
        if (mJobCardList != null && mJobCardList.size() > 0) {
            searchIcon.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            if (!filterCode.equalsIgnoreCase("Recent")) {
                if (noResultLayout.getVisibility() == View.VISIBLE) {
                    noResultLayout.setVisibility(View.GONE);
                }
                List<HalfJcModel> jobCardList = new ArrayList<>();
                for (int i = 0; i < mJobCardList.size(); i++) {
                    HalfJcModel jcRef = mJobCardList.get(i);
                    if (jcRef.getJobCard().getType().toLowerCase().equalsIgnoreCase(filterCode.toLowerCase())) {
                        jobCardList.add(jcRef);
                    }
                }

                if (jobCardList.size() == 0) {
                    searchIcon.setVisibility(View.GONE);
                    filterOptionList.remove(filterCode);
                    showEmptyLayout(true, false);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
                searchList = jobCardList;
                halfJobcardAdapter = new HalfJobcardAdapter(HalfJcActivity.this, R.layout.half_done_jc_adapter, jobCardList);
            } else {
                emptyLayout.setVisibility(View.GONE);
                searchList = mJobCardList;
                halfJobcardAdapter = new HalfJobcardAdapter(HalfJcActivity.this, R.layout.half_done_jc_adapter, mJobCardList);
            }
        } else {
            showEmptyLayout(false, false);
            searchIcon.setVisibility(View.GONE);
        }
        return halfJobcardAdapter;
    }

    /**
     * Chooses the message by isError, then anchors the empty layout below the filter bar when
     * showBelowFilter is true, or below the search action bar otherwise. addRule replaces any
     * earlier BELOW rule, so repeated calls switch the anchor.
     */
    private void showEmptyLayout(boolean showBelowFilter, boolean isError) {
        if (isError) {
            emptyLayoutTv.setText(getString(R.string.app_no_pending_jobcard_download_error));
        } else {
            emptyLayoutTv.setText(getString(R.string.you_don_t_have_any_pending_jobcards));
        }
        if (showBelowFilter) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.filter_top_layout);
            emptyLayout.setLayoutParams(layoutParams);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.search_action_bar);
            emptyLayout.setLayoutParams(layoutParams);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * filterOptionList is rebuilt on every load with "Recent" first, and the loader adds each job
     * card type after it. The task runs on the thread pool executor, so it does not queue behind
     * other AsyncTasks on the serial executor.
     */
    private void getListFromDb() {
        layoutAvi.setVisibility(View.VISIBLE);
        filterOptionList = new ArrayList<>();
        filterOptionList.add("Recent");
        new GetMyJCListFromDB().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the card list off the main thread and hands it to loadMainView on the main thread.
     */
    private class GetMyJCListFromDB extends AsyncTask<Void, Void, List<HalfJcModel>> {
        List<HalfJcModel> jobCardList;

        @Override
        protected List<HalfJcModel> doInBackground(Void... voids) {

            jobCardList = new ArrayList<>();
            nullJobcardList = new ArrayList<>();
            // Only records with is_Error = 0 and has_Job_Done = 0 are read, newest update first;
            // onPostExecute re-sorts them by the job card's own time.
            List<MyJobCards> list = Select.from(MyJobCards.class).where("is_Error = 0 and has_Job_Done = 0").orderBy("date_Updated DESC").list();
            if (list != null && list.size() > 0) {

                for (int i = 0; i < list.size(); i++) {
                    HalfJcModel jobReference = null;
                    JobcardReferenceOffline jobcardReference = null;
                    Features modules = null;
                    MyJobCards myJC = list.get(i);
                    JobCard jobCard = null;
                    if (myJC != null) {
                        // fileName is both the name of the stored job card file and the job card
                        // id. It is parsed with Integer.valueOf, so a non-numeric name throws
                        // NumberFormatException, and it is reused in the jco_Id lookup. A missing
                        // or empty file leaves jobCard null.
                        String jobCardDisplay = Methods.readFromFile(HalfJcActivity.this, list.get(i).fileName);
                        if (jobCardDisplay != null && !jobCardDisplay.equalsIgnoreCase("")) {
                            jobCard = RoleJobsActivity.parseJobcardString(jobCardDisplay, Integer.valueOf(list.get(i).fileName));
                        }

                        // Without a matching reference row no model is built, and the record is
                        // skipped.
                        jobcardReference = Select.from(JobcardReferenceOffline.class).where("jco_Id = " + myJC.fileName).first();
                        if (jobcardReference != null) {
                            modules = Select.from(Features.class).where("mid = " + jobcardReference.moduleId).first();
                            jobReference = new HalfJcModel();
                            jobReference.setJobCard(jobCard);
                            jobReference.setTitle(jobcardReference.description);
                            jobReference.setDescription(jobcardReference.name);
                            jobReference.setRefId(jobcardReference.referenceId);
                            // The image comes from the feature code when a Features row matches
                            // the module id, and otherwise from the reference's own image field.
                            if (modules != null) {
                                jobReference.setImageUrl(co.quanetro.apputils.Methods.getImageUrlFromCode(modules.code, 1));
                            } else {
                                jobReference.setImageUrl(jobcardReference.image);
                            }
                            jobReference.setJobCardId(jobcardReference.jcoId);
                            jobReference.setJobCardUrl(jobcardReference.url);
                        }
                    }

                    // When both the parsed card and the reference exist, a fresh model replaces
                    // the one built above, with the same title, description, ref id and image.
                    if (jobCard != null && jobcardReference != null) {
                        jobReference = new HalfJcModel();
                        jobReference.setJobCard(jobCard);
                        jobReference.setTitle(jobcardReference.description);
                        jobReference.setDescription(jobcardReference.name);
                        jobReference.setRefId(jobcardReference.referenceId);
                        if (modules != null)
                            jobReference.setImageUrl(co.quanetro.apputils.Methods.getImageUrlFromCode(modules.code, 1));
                        else
                            jobReference.setImageUrl(jobcardReference.image);
                    }
                    // Models with a null job card are still added here and are removed in
                    // onPostExecute; only models with a job card add its type to the filter
                    // options.
                    if (jobReference != null) {
                        if (jobReference.getJobCard() != null) {
                            addModuleCodeToList(jobReference.getJobCard().getType());
                        }
                        jobCardList.add(jobReference);
                    }
                }
            }
            return jobCardList;
        }

        @Override
        protected void onPostExecute(List<HalfJcModel> jobCardList) {
            // fullJobcardList shares this list object, so the removals and the sort below also
            // apply to it.
            fullJobcardList = jobCardList;
            if (jobCardList != null && jobCardList.size() > 0) {
                // walk backwards so removals do not skip entries
                for (int i = jobCardList.size() - 1; i >= 0; i--) {
                    HalfJcModel resp = jobCardList.get(i);
                    if (resp.getJobCard() == null)
                        jobCardList.remove(resp);
                }
                // Sorts by the job card's date time, newest first. The comparator puts t1 before
                // the first argument, so for times 5 and 9 compare returns 1 and the card with 9
                // comes first.
                Collections.sort(jobCardList, new Comparator<HalfJcModel>() {
                    @Override
                    public int compare(HalfJcModel halfJcModel, HalfJcModel t1) {
                        return Long.compare(t1.getJobCard().getDateTime(), halfJcModel.getJobCard().getDateTime());
                    }
                });
            }
            layoutAvi.setVisibility(View.GONE);
            loadMainView(jobCardList, false);
            super.onPostExecute(jobCardList);
        }
    }

    /**
     * Looks up the record whose file_Name is the given id and whose is_Saved is 0, and reads that
     * id's file; onPostExecute only hides the loader.
     */
    private class CheckDbForHalfDone extends AsyncTask<Integer, Void, JobCard> {

        Boolean isHalfDone = false;
        Integer jobId;
        JobCard jobCard;

        @Override
        protected JobCard doInBackground(Integer... integers) {
            jobId = integers[0];
            MyJobCards checkForHalfDone = Select.from(MyJobCards.class).where("file_Name = " + jobId + " and is_Saved = " + 0).first();
            if (checkForHalfDone != null) {
                String fileString = Methods.readFromFile(HalfJcActivity.this, String.valueOf(jobId));
                if (fileString != null && !fileString.equalsIgnoreCase("")) {
                    if (jobCard != null)
                        isHalfDone = true;
                }
            }
            return jobCard;
        }

        @Override
        protected void onPostExecute(JobCard jc) {
            super.onPostExecute(jc);
            layoutAvi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onJobCardSuccess(JobCard jobCard, int REQUEST) {
        if (REQUEST == 401) {
            counter--;
           addJobcardToMainList(jobCard);
        }
    }

    @Override
    public void onJobCardListSuccess(RoleJobs jobs, int REQUEST) {

    }

    @Override
    public void onJobCardError(String error, int REQUEST) {
        if (REQUEST == 401) {
           counter--;
           checkForNullJobcard();
        }
    }

    /**
     * Matches entries by jobCardId against the downloaded card's id. Every match receives the card
     * and adds its type to the filter options, and then the chain continues.
     */
    private void addJobcardToMainList(JobCard jobCard) {
        if (fullJobcardList != null && fullJobcardList.size() > 0 ) {
            for(int i=0; i<fullJobcardList.size();i++){
                if(fullJobcardList.get(i).getJobCardId() == jobCard.getId().intValue()){
                    fullJobcardList.get(i).setJobCard(jobCard);
                    addModuleCodeToList(jobCard.getType());
                }
            }
        }
        checkForNullJobcard();
    }

    /**
     * Continues the download chain. A counter of -1 means nothing is left, so the loader is hidden
     * and the view rebuilt; otherwise the entry at counter is fetched with request 401. For
     * example, counter 1 fetches index 1, its callback drops counter to 0 and fetches index 0, and
     * the next callback reaches -1 and finishes.
     */
    private void checkForNullJobcard(){
        if(counter == -1){
            layoutAvi.setVisibility(View.GONE);
            checkAndUpdateMainView();
        }else if(counter > -1){
            getJobCard(nullJobcardList.get(counter).getJobCardUrl(),401);
        }
    }

    /**
     * Drops entries still lacking a job card, iterating from the end. If that empties a non-empty
     * list, the empty message shows the download error text; a list that was null or empty from
     * the start gets the plain empty text.
     */
    private void checkAndUpdateMainView() {
        if(fullJobcardList != null && fullJobcardList.size()>0){
            // walk backwards so removals do not skip entries
            for(int i = fullJobcardList.size() - 1; i >= 0; i--){
                HalfJcModel halfJcModel = fullJobcardList.get(i);
                if(halfJcModel.getJobCard() == null){
                    fullJobcardList.remove(halfJcModel);
                }
            }
            if(fullJobcardList.size() == 0){
                loadMainView(fullJobcardList,true);
            }else{
                loadMainView(fullJobcardList,false);
            }
        }else{
            loadMainView(fullJobcardList,false);
        }
    }

    /**
     * Starts a download only when the network is both enabled and available; otherwise
     * JobCardManager is not called. For FTP URLs the path without its leading slash is passed as
     * the user name, so a path of /abc gives abc; other URLs use the plain getJobCard call.
     * Exceptions such as a malformed URL are printed and swallowed.
     */
    public void getJobCard(String url, int REQUEST) {
        if (Network.isNetworkEnabled(HalfJcActivity.this) && Network.isNetworkAvailable(HalfJcActivity.this)) {
            try {
                if(url.contains("ftp://")) {
                    URL mUrl = new URL(url);
                    String userName = mUrl.getPath();
                    userName = userName.substring(1, mUrl.getPath().length());
                    JobCardManager jobCardManager = new JobCardManager();
                    jobCardManager.getJobCardFtp(this, this, userName, url, REQUEST);
                }else {
                    JobCardManager jobCardManager = new JobCardManager();
                    jobCardManager.getJobCard(this, this, url, REQUEST);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds each type once; null codes, and calls made before getListFromDb has created the list,
     * are ignored.
     */
    private void addModuleCodeToList(String code) {
        if (code != null && filterOptionList != null) {
            if (!filterOptionList.contains(code))
                filterOptionList.add(code);
        }
    }
    /**
     * Hides the soft keyboard through the decor view's window token, whichever view has focus.
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    private static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Slides the view in with right_in. It becomes visible when the animation starts, and at the
     * end the search field takes focus and the keyboard opens so the user can type straight away.
     */
    private void setRightIn(final View view) {

        Animation animt = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animt.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                searchEt.requestFocus();
                showKeyboard(searchEt);
            }
        });
        view.startAnimation(animt);
    }

    /**
     * Slides the view out with right_out and sets it INVISIBLE only when the animation ends, so it
     * stays drawn while it moves out.
     */
    private void setRightOut(final View view) {

        Animation animt = AnimationUtils.loadAnimation(this, R.anim.right_out);
        animt.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(animt);
    }

    /**
     * Flag 0 requests an ordinary show. The field needs focus for this to take effect, which
     * setRightIn gives it first.
     */
    private void showKeyboard(View editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }
}
