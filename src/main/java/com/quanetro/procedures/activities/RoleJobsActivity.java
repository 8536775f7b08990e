/*
 * Lists the job cards available to one module and station, on two tabs: "assigned" job card
 * references and "start new" templates. onStart waits 500 ms and calls getRoleJobs. When online,
 * JobCardManager returns the list to onJobCardListSuccess, FilterRoleJobs drops references that
 * are waiting to sync, and loadMainView builds the tabs and list adapters. When offline,
 * CheckJCListFromDb builds a references-only list from the local tables. Tapping a reference first
 * looks for a half-finished local copy and only then downloads it; tapping a template asks for a
 * customer name and assigns a new card, which then follows the same path. A loaded card goes into
 * the JobCardHolder singleton, ProcedureActivity is started, and the static parse helpers turn
 * stored JSON back into JobCard models.
 */
package com.quanetro.procedures.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.JobCardAdapter;
import com.quanetro.procedures.adapters.JobCardReferenceAdapter;
import com.quanetro.procedures.managers.JobCardAssignManager;
import com.quanetro.procedures.managers.JobCardManager;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Customer;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.SlidingTabLayoutTwo;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.orm.query.Select;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is the listener for three callback sources: JobCardManager for list and single-card
 * results, JobCardAssignManager for assigning a template, and the Methods and Network retry
 * popups, which call back into onClickRetry and onNetworkRetry.
 */
public class RoleJobsActivity extends AppCompatActivity implements JobCardManager.Listener, Methods.RetryListener, JobCardAssignManager.Listener, Network.RetryListener {

    /**
     * Also used as the urlId value meaning the reference's own URL is being fetched;
     * onActivityResult reloads the list when a result comes back with this request code.
     */
    private static final int REQUEST_CODE_JOB = 101;
    Button createJobCard;
    /**
     * Read from the BUILDER extra; when true the empty screen shows the builder description and
     * the create button.
     */
    Boolean hasBuilderPermission = false;
    /**
     * The customer-name popup from showCustomerPopup; it is kept in a field so onBackPressed and
     * the popup's own buttons can dismiss it.
     */
    PopupWindow pw;
    TextViewNormal description;
    private static final String TAG = "RolejobsScreen";
    RelativeLayout emptyLayout;
    /**
     * True while the search bar is open; a tab change uses it to decide whether the current search
     * text must be applied to the new tab's list.
     */
    private boolean isExpanded = false;
    SlidingTabLayoutTwo tabs;
    ListView jobCardList;

    //Class and data types
    RoleJobs mRoleJobs;
    /**
     * The reference list most recently handed to an adapter; each reference-adapter getter
     * overwrites it from mRoleJobs.
     */
    List<JobCardReference> jobCardReferenceList;
    /**
     * The template list most recently handed to an adapter; each template-adapter getter
     * overwrites it.
     */
    List<JobCardTemplate> jobCardTemplateList;
    /**
     * The template chosen in the customer popup, stored after an assign request is sent.
     */
    JobCardTemplate mJobCardTemplate;
    /**
     * URL of the job card to fetch; it is set before CheckDbForHalfDone runs because that task's
     * onPostExecute passes mUrl and urlId to getJobCard.
     */
    String mUrl;
    //Layout Views
    LinearLayout layoutRight, layoutLeft, topLayout;
    RelativeLayout actionBarLayout, parentLayout, mainLayout, searchLayout, layoutAvi;
    TextViewNormal textHeading;
    ImageView imageLeft;
    private EditTextNormal searchEt;
    private ImageView closeSearchIv;
    private boolean isListenerCalled = false;
    //Variables
    Integer myId = null;
    /**
     * Stays null when the StationId extra is missing or 0; CheckJCListFromDb then queries every
     * offline card of the module instead of one station.
     */
    Integer stnId = null;
    String moduleCode = null;
    String stationCode = null;
    String featureTitle;
    /**
     * True when loadMainView built a single tab; onPageChanged then ignores page changes so ITEM
     * keeps the value loadMainView forced.
     */
    boolean onlyOne = false;
    Integer jobCardId;
    /**
     * Selected tab: 0 is the assigned references and 1 is the start-new templates. It is static,
     * so getItem() can read it without an instance and the value outlives this activity; onCreate
     * resets it to 0.
     */
    private static int ITEM;
    /**
     * Kind of the last request sent: 0 single job card, 1 role job list, 2 template assignment.
     * onJobCardError and onClickRetry branch on it.
     */
    private static int API;
    /**
     * Marks which URL mUrl holds: REQUEST_CODE_JOB for the reference's own URL, or 102 when the
     * template URL was used as a fallback. onJobCardError picks its message from this value.
     */
    Integer urlId = null;
    private RelativeLayout noResultLayout;
    /**
     * True while the customer popup is open, so the back key dismisses the popup instead of
     * finishing.
     */
    private boolean isPopupShowing;
    /**
     * The reference being opened, either tapped in the list or returned by an assignment.
     */
    JobCardReference mJobCardReference;

    /**
     * Reference id of the card being opened, passed to ProcedureActivity as REF_ID.
     */
    private int refID;
    /**
     * Whether the layout is right-to-left; it chooses the back-arrow drawable.
     */
    boolean isRTL = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_jobs);
        isRTL=Methods.isRTL(this);
        //Getting Intent Values
        int v1 = getIntent().getIntExtra("ModuleId", 0);
        int v2 = getIntent().getIntExtra("StationId", 0);
        if(v1 != 0){
            myId = v1;
        }
        if(v2 != 0){
            stnId = v2;
        }
        moduleCode = getIntent().getStringExtra("ModuleCode");
        stationCode = getIntent().getStringExtra("StationCode");
        featureTitle = getIntent().getStringExtra("JobCardTitle");
        hasBuilderPermission = getIntent().getBooleanExtra("BUILDER",false);

        //getting views
        imageLeft = (ImageView) findViewById(R.id.imageLeft);
        // In right-to-left layouts the back button uses a different drawable so that it points the
        // other way.
        if(isRTL){
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_inactive_ic));
        }else{
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }
        layoutAvi = (RelativeLayout) findViewById(R.id.layoutAvi);
        // Loading overlay; each network call shows it and each callback hides it.
        layoutAvi.setVisibility(View.GONE);
        parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);

        noResultLayout = (RelativeLayout)findViewById(R.id.no_result_layout);

        //Getting Custom Actionbar Views
        actionBarLayout = (RelativeLayout) findViewById(R.id.search_action_bar);
        searchEt = (EditTextNormal)actionBarLayout.findViewById(R.id.search_ET);
        mainLayout = (RelativeLayout) actionBarLayout.findViewById(R.id.main_layout);
        searchLayout = (RelativeLayout) actionBarLayout.findViewById(R.id.search_layout);
        layoutRight = (LinearLayout) actionBarLayout.findViewById(R.id.layoutRight);
        closeSearchIv = (ImageView)actionBarLayout.findViewById(R.id.close_search_iv);
        textHeading = (TextViewNormal) actionBarLayout.findViewById(R.id.txtHeading);
        layoutLeft = (LinearLayout) actionBarLayout.findViewById(R.id.layoutLeft);

        topLayout = (LinearLayout)findViewById(R.id.topLayout);
        // Kept invisible, not GONE, until loadMainView knows how many tabs to build.
        topLayout.setVisibility(View.INVISIBLE);
        //setting things
        textHeading.setText(Methods.getStringFormatA(featureTitle));

        // The search button and the search bar start hidden; loadMainView shows the button only
        // when there is at least one list to search.
        layoutRight.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);

        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        description = (TextViewNormal)findViewById(R.id.description);
        createJobCard = (Button)findViewById(R.id.buttonCreateJobCard);

        // Loads the button font from the assets folder, using a file name taken from a string
        // resource.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.button_book));
        createJobCard.setTypeface(font);

        AppLogger.addLog("PageView " , Preferences.getUserId(RoleJobsActivity.this),co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this),"PageName RolejobsScreen","");
        // Users with builder permission get the builder description text and a visible create
        // button on the empty screen.
        if(hasBuilderPermission){
            String temp = getString(R.string.pro_no_templates_one);
            description.setText(temp);
            createJobCard.setVisibility(View.VISIBLE);
        }


        //click listener
        jobCardList = (ListView)findViewById(R.id.jobCardList);
        // When online, a tap opens a reference or starts assigning a template. When offline, only
        // the assigned tab can open a card, from the offline tables; the start-new tab shows the
        // no-connection popup.
        jobCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //get jobcard Id and check eligibility
                if (Network.isNetworkEnabled(RoleJobsActivity.this) && Network.isNetworkAvailable(RoleJobsActivity.this)) {
                    // Taps are ignored until a list has loaded into mRoleJobs.
                    if(mRoleJobs !=null) {
                        if (ITEM == 0) {
                            mJobCardReference = (JobCardReference)parent.getAdapter().getItem(position);
                            AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped JobCardSelected   " +mJobCardReference.getId(),"");

                            // Prefers the reference's own URL. If that is null or empty, the
                            // template URL is used and urlId becomes 102, so a failed fetch shows
                            // the no-job-card message instead of the bad-URL message.
                            mUrl = mJobCardReference.getUrl();
                            urlId = REQUEST_CODE_JOB;
                            refID = mJobCardReference.getReferenceId();
                            if(mUrl == null || mUrl.isEmpty()){
                                //use template url
                                mUrl = mJobCardReference.getTemplateUrl();
                                urlId = 102;
                            }
                            jobCardId = mJobCardReference.getId();

                            AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped JobCardSelected   " +jobCardId,"");

                            // CheckDbForHalfDone loads a started but unfinished local copy of this
                            // card if one exists; only when none is found does it download the
                            // card from mUrl.
                            new CheckDbForHalfDone().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCardId);
                        } else {
                            // A template row cannot be opened directly; a customer name is asked
                            // for first, and the template is then assigned on the server.
                            JobCardTemplate temp = (JobCardTemplate)parent.getAdapter().getItem(position);
                            showCustomerPopup(temp);
                        }
                    }
                } else {
                    // Offline path: the card must already be in the offline table;
                    // CheckForJobcardInDb parses it and opens it.
                    if(ITEM==0){
                        //load the jobcard from the offline db
                        mJobCardReference = (JobCardReference)parent.getAdapter().getItem(position);
                        refID = mJobCardReference.getReferenceId();
                        new CheckForJobcardInDb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mJobCardReference.getId());
                    } else {
                        if(!isFinishing())Network.showNoConnection(RoleJobsActivity.this,null,parentLayout,true, getWindow());
                    }
                }
            }
        });

        //set search function
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A new keystroke clears any earlier "no results" notice before the list is
                // filtered again.
                if(noResultLayout.getVisibility() == View.VISIBLE){
                    noResultLayout.setVisibility(View.GONE);
                }
                // An empty box restores the full list for the current tab. Any other text is
                // trimmed and filtered: for example, "  " becomes "" in findInList, and
                // contains("") matches every row, so every row is shown.
                if(charSequence.toString().equalsIgnoreCase("")){
                    if (ITEM == 0) {
                        // The adapter is cleared first so that a null adapter from the getter (an
                        // empty list) leaves no stale rows behind.
                        jobCardList.setAdapter(null);
                        jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                        //jobcard
                    } else {
                        //start new
                        jobCardList.setAdapter(null);
                        jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                    }
                } else {
                    //check for the search string in jobcard list
                    findInList(searchEt.getText().toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Handles the keyboard's search key. An empty query shows a toast instead of filtering,
        // and returning true consumes the action so the keyboard does not act on it too.
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEt.getText().toString().trim().length() > 0) {
                        //check for the search string in jobcard list
                        if(noResultLayout.getVisibility() == View.VISIBLE){
                            noResultLayout.setVisibility(View.GONE);
                        }
                        findInList(searchEt.getText().toString().trim());
                        hideKeyboard(RoleJobsActivity.this);

                    } else {
                        Toast.makeText(RoleJobsActivity.this, getString(R.string.pro_enter_search), Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Closes the search bar. setText("") already fires onTextChanged, which restores the list;
        // the explicit reset that follows does the same thing again before the bar slides out.
        closeSearchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(RoleJobsActivity.this);
                isExpanded = false;
                searchEt.setText("");
                if(noResultLayout.getVisibility() == View.VISIBLE){
                    noResultLayout.setVisibility(View.GONE);
                }
                isListenerCalled = false;
                if(ITEM==0){
                    jobCardList.setAdapter(null);
                    jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                }else{
                    jobCardList.setAdapter(null);
                    jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                }

                setRightOut(searchLayout);
            }
        });

        tabs = (SlidingTabLayoutTwo)findViewById(R.id.tabs);


        // ITEM is static, so it can still hold the tab of an earlier instance; the screen always
        // starts on the assigned tab.
        ITEM = 0;
        // The left action-bar button finishes the activity with a reverse slide animation.
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
        // Opens the search bar; isExpanded tells later tab changes to keep applying the query.
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped RoleJobList Search Open ","");
                isExpanded = true;
                setRightIn(searchLayout);
            }
        });

        createJobCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToBuilder();
            }
        });

        // Runs only after data has loaded and only when two tabs exist. It stores the new tab in
        // ITEM and shows that tab's list, filtered by the query if the search bar is open and
        // holds text.
        tabs.setOnPageChangeListener(new SlidingTabLayoutTwo.Listener() {
            @Override
            public void onPageChanged(int position) {
                if(mRoleJobs != null) {
                    if(!onlyOne) {
                        if(noResultLayout.getVisibility() == View.VISIBLE){
                            noResultLayout.setVisibility(View.GONE);
                        }
                        ITEM = position;
                        if (ITEM == 0) {
                            AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped RoleJobList Assigned ","");
                            if(isExpanded){
                                if(searchEt.getText().toString().trim().length()>0) {
                                    findInList(searchEt.getText().toString().trim());
                                }else{
                                    jobCardList.setAdapter(null);
                                    jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                                }
                            }else {
                                //jobcard
                                jobCardList.setAdapter(null);
                                jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                            }
                        } else {
                            AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped RoleJobList  StartNew ","");
                            if(isExpanded){
                                if(searchEt.getText().toString().trim().length()>0) {
                                    jobCardList.setAdapter(null);
                                    findInList(searchEt.getText().toString().trim());
                                }else{
                                    jobCardList.setAdapter(null);
                                    jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                                }
                            }else {
                                //start new
                                jobCardList.setAdapter(null);
                                jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                            }
                        }
                    }
                }
            }
        });
        // Gives both tabs equal width in the tab strip.
        tabs.setDistributeEvenly(true);
    }

    /**
     * Starts the job card builder through an implicit intent action instead of a class reference.
     * The ISFROMRT extra is set to true for the receiving screen.
     */
    public void goToBuilder(){
        Intent iBuilder = new Intent("dev.android.create_and_assign.JobcardTypeActivity");
        iBuilder.putExtra("ISFROMRT", true);
        startActivity(iBuilder);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Posted 500 ms later on the main thread. Because it runs on every onStart, returning from
        // ProcedureActivity also reloads the list; ignoreMainView true lets an offline start fall
        // back to the local tables.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getRoleJobs(myId, stnId, true);
            }
        },500);
    }

    /**
     * Reloads the list when a result returns for REQUEST_CODE_JOB; offline, this shows the
     * no-connection popup instead of the local list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_JOB) {
            getRoleJobs(myId, stnId,false);
        }
    }

    /**
     * Swaps in a filtered adapter for whichever tab ITEM names; the filtering getters also show or
     * hide noResultLayout.
     */
    private void findInList(String textToFind) {
        //check jobcard list for the search string
        if (ITEM == 0) {
            jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs,textToFind));
            //jobcard
        } else {
            jobCardList.setAdapter(getJobCardAdapter(mRoleJobs,textToFind));
            //start new
        }

    }

    /**
     * Filtering needs database reads, so it runs on the thread pool; the result reaches the UI in
     * FilterRoleJobs.onPostExecute.
     */
    @Override
    public void onJobCardListSuccess(RoleJobs roleJobs, int thisApi) {
        new FilterRoleJobs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,roleJobs);
    }

    /**
     * Callbacks can arrive after finish(); the isFinishing check keeps them from starting
     * ProcedureActivity from a closing screen.
     */
    @Override
    public void onJobCardSuccess(JobCard jobCard, int thisApi) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            loadJobCard(jobCard);
        }
    }

    /**
     * API 0 means the single-card download failed, and urlId tells whether it was the template
     * fallback (102) or the reference URL. API 1 means the list failed, and a full popup offers a
     * retry that comes back through onClickRetry.
     */
    @Override
    public void onJobCardError(String error, int thisApi) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            if (API == 0) {
                if(urlId == 102) {
                    Methods.showErrorPopup(RoleJobsActivity.this, getString(R.string.pro_no_job_card), parentLayout);
                }else{
                    Methods.showErrorPopup(RoleJobsActivity.this, getString(R.string.pro_no_job_card_url), parentLayout);
                }
            } else if (API == 1) {
                Methods.showPopUpFull(RoleJobsActivity.this, RoleJobsActivity.this, getString(R.string.pro_no_job_card_unknown), false, parentLayout);
            }
        }
    }

    /**
     * Only a failed list request (API 1) is sent again from here; for API 0 this method starts no
     * request.
     */
    @Override
    public void onClickRetry() {
        if(API==0){
            //check retry API
            if(urlId==REQUEST_CODE_JOB){

            }
        } else if(API==1){
            getRoleJobs(myId, stnId, false);
        }
    }

    /**
     * With the customer popup open, back only dismisses the popup; the popup's dismiss listener
     * then clears isPopupShowing.
     */
    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick", "", co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped - Back","");
        if(!isPopupShowing) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }else{
        if(pw != null){
            pw.dismiss();
        }
    }
    }

    /**
     * Static access to the selected tab, for code that has no reference to this activity.
     */
    public static int getItem() {
        return ITEM;
    }

    /**
     * Returns null for a null or empty template list; the callers pass that to setAdapter, which
     * leaves the list empty. A null roleJobs is not checked here.
     */
    public JobCardAdapter getJobCardAdapter(RoleJobs roleJobs) {
        List<JobCardTemplate> listModule = roleJobs.getJobCardTemplateList();

        jobCardTemplateList = listModule;


        if (jobCardTemplateList != null && jobCardTemplateList.size() > 0) {
            return new JobCardAdapter(RoleJobsActivity.this, R.layout.custom_jobcard_item, jobCardTemplateList, null);
        } else {
            return null;
        }
    }

    /**
     * Keeps templates whose name contains the query, ignoring case. For example, "pump" keeps
     * "Water Pump Check" and drops "Fence Repair". When nothing matches, noResultLayout is shown
     * and an empty adapter is still returned.
     */
    public JobCardAdapter getJobCardAdapter(RoleJobs roleJobs,String textToFind) {
        List<JobCardTemplate> listModule = roleJobs.getJobCardTemplateList();

        jobCardTemplateList = listModule;


        if (jobCardTemplateList != null && jobCardTemplateList.size() > 0) {
            if(noResultLayout.getVisibility() == View.VISIBLE){
                noResultLayout.setVisibility(View.GONE);
            }
            List<JobCardTemplate> tempList = new ArrayList<>();
            JobCardTemplate temp;
            for(int i=0; i<jobCardTemplateList.size(); i++){
                temp = jobCardTemplateList.get(i);
                if(temp.getName().toLowerCase().contains(textToFind.toLowerCase())){
                    tempList.add(temp);
                }
            }
            if(tempList.size()==0){
                noResultLayout.setVisibility(View.VISIBLE);
            }
            JobCardAdapter mAdapter = new JobCardAdapter((RoleJobsActivity) RoleJobsActivity.this, R.layout.custom_jobcard_item, tempList, null);
            // Marks the adapter as used for the role-jobs list, not for job card assignment.
            mAdapter.isFromJobCardAssignment(false);
            return mAdapter;
        } else {
            return null;
        }
    }

    /**
     * Unlike the template getter, this one returns null for a null roleJobs, so the search and
     * close handlers are safe to call before any data arrives.
     */
    public JobCardReferenceAdapter getJobCardReferneceAdapter(RoleJobs roleJobs) {
        if(roleJobs != null) {
            List<JobCardReference> listModule = roleJobs.getJobCardReferenceList();

            jobCardReferenceList = listModule;


            if (jobCardReferenceList != null && jobCardReferenceList.size() > 0) {
                return new JobCardReferenceAdapter(RoleJobsActivity.this, R.layout.custom_jobcard_item, jobCardReferenceList);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Reference search matches the description, not the name, with the same case-insensitive
     * substring test and no-results handling as the template search.
     */
    public JobCardReferenceAdapter getJobCardReferneceAdapter(RoleJobs roleJobs,String textToFind) {
        List<JobCardReference> listModule = roleJobs.getJobCardReferenceList();

        jobCardReferenceList = listModule;


        if (jobCardReferenceList != null && jobCardReferenceList.size() > 0) {
            if(noResultLayout.getVisibility() == View.VISIBLE){
                noResultLayout.setVisibility(View.GONE);
            }
            List<JobCardReference> tempList = new ArrayList<>();
            JobCardReference temp;
            for(int i=0; i<jobCardReferenceList.size(); i++){
                temp = jobCardReferenceList.get(i);
                if(temp.getDescription().toLowerCase().contains(textToFind.toLowerCase())){
                    tempList.add(temp);
                }
            }
            if(tempList.size()==0){
                noResultLayout.setVisibility(View.VISIBLE);
            }
            JobCardReferenceAdapter mAdapter =new JobCardReferenceAdapter((RoleJobsActivity) RoleJobsActivity.this, R.layout.custom_jobcard_item, tempList);

            return mAdapter;
        } else {
            return null;
        }
    }

    /**
     * Online, it sets API to 1 and asks JobCardManager for the list of the current tab ITEM; the
     * reply comes through onJobCardListSuccess. Offline, the onStart call (ignoreMainView true)
     * builds the list from the offline tables, and every other caller gets the no-connection
     * popup, whose retry calls onNetworkRetry.
     */
    public void getRoleJobs(Integer moduleId, Integer stationId, boolean ignoreMainView) {
        if (Network.isNetworkEnabled(RoleJobsActivity.this) && Network.isNetworkAvailable(RoleJobsActivity.this)) {
            try {
                layoutAvi.setVisibility(View.VISIBLE);
                API = 1;
                JobCardManager mJobCardManager = new JobCardManager();
                mJobCardManager.getRoleJobs(RoleJobsActivity.this, RoleJobsActivity.this, moduleId, stationId, ITEM);
            } catch (Exception ex) {
                Toast.makeText(RoleJobsActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } else {
            if(ignoreMainView) {
                //get jobcard list from offline db
                new CheckJCListFromDb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                if (!isFinishing())
                    Network.showNoConnection(RoleJobsActivity.this, RoleJobsActivity.this, parentLayout, false, getWindow());
            }
        }
    }

    /**
     * Asks the server to create a job card from template id for the given customer name, with API
     * set to 2. The reply arrives in onJobCardAssignSuccess or onJobCardAssignError.
     */
    public void getJobCardAssigned(int id, String cusName) {
        if (Network.isNetworkEnabled(RoleJobsActivity.this) && Network.isNetworkAvailable(RoleJobsActivity.this)) {
            try {
                layoutAvi.setVisibility(View.VISIBLE);
                API = 2;
                JobCardAssignManager mJobCardAssignManager = new JobCardAssignManager();
                mJobCardAssignManager.getJobCardAssigned(RoleJobsActivity.this, RoleJobsActivity.this, id,ITEM,cusName);
            } catch (Exception ex) {
                Toast.makeText(RoleJobsActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } else {
            if (!isFinishing())
                Network.showNoConnection(RoleJobsActivity.this, null, parentLayout, true, getWindow());
        }
    }

    /**
     * Downloads one job card with API set to 0. FTP URLs are passed as a directory path and the
     * full URL; all other URLs go to the plain download. A malformed URL or a null url is caught
     * and shown as the generic error toast.
     */
    public void getJobCard(String url, int urlId) {
        if (Network.isNetworkEnabled(RoleJobsActivity.this) && Network.isNetworkAvailable(RoleJobsActivity.this)) {
            try {
                layoutAvi.setVisibility(View.VISIBLE);
                API = 0;

                JobCardManager mJobCardManager = new JobCardManager();

                if (url.contains("ftp://")) {
                    URL ftpurl = new URL(url);


                    String getDirectory = ftpurl.getPath().substring(1, ftpurl.getPath().length());


                    mJobCardManager.getJobCardFtp(RoleJobsActivity.this, RoleJobsActivity.this, getDirectory, url, urlId);
                } else {
                    mJobCardManager.getJobCard(RoleJobsActivity.this, RoleJobsActivity.this, url, urlId);
                }

            } catch (Exception ex) {
                Toast.makeText(RoleJobsActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } else {
            if (!isFinishing())
                Network.showNoConnection(RoleJobsActivity.this, null, parentLayout, true, getWindow());
        }
    }

    /**
     * The JobCard itself travels through the JobCardHolder singleton, and only ids, codes and the
     * title go in the intent. ProcedureActivity must therefore read the holder before anything
     * else replaces its card.
     */
    public void loadJobCard(JobCard jobCard) {
        if (jobCard != null) {
            Intent iProcedure = new Intent(RoleJobsActivity.this, ProcedureActivity.class);

            //add the jobcard to the global jobcard object

            JobCardHolder jHolder = JobCardHolder.getInstance();
            jHolder.setJobCard(jobCard);

            iProcedure.putExtra("JOB_ID", jobCardId);
            iProcedure.putExtra("MOD_ID", myId);
            iProcedure.putExtra("STN_ID", stnId);
            iProcedure.putExtra("MOD_CODE", moduleCode);
            iProcedure.putExtra("STN_CODE", stationCode);
            iProcedure.putExtra("FEATURE", featureTitle);
            iProcedure.putExtra("REF_ID",refID);

            // Opens the card for editing, not as view-only.
            Preferences.setIsViewOnly(RoleJobsActivity.this,false);

                startActivity(iProcedure);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);

        } else {
            Toast.makeText(RoleJobsActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An assigned template comes back as a reference and is opened exactly like a tapped
     * reference: own URL first, template URL with urlId 102 otherwise, then the half-done check
     * before downloading.
     */
    @Override
    public void onJobCardAssignSuccess(JobCardReference jobcard, int type) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            mJobCardReference = jobcard;
            mUrl = jobcard.getUrl();
            refID = mJobCardReference.getReferenceId();
            urlId = REQUEST_CODE_JOB;
            if(mUrl == null || mUrl.isEmpty()){
                //use templateurl
                urlId = 102;
                mUrl = mJobCardReference.getTemplateUrl();
            }
            jobCardId = mJobCardReference.getId();
            new CheckDbForHalfDone().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobCardId);
        }
    }

    /**
     * A failed assignment only shows an error popup; the customer popup is already gone, so the
     * user has to tap the template again.
     */
    @Override
    public void onJobCardAssignError(String error, int type) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            Methods.showErrorPopup(RoleJobsActivity.this, getString(R.string.pro_error_assigning), parentLayout);
        }
    }

    /**
     * Retry from the no-connection popup reloads the list, this time without the offline fallback.
     */
    @Override
    public void onNetworkRetry() {
        getRoleJobs(myId, stnId,  false);
    }

    /**
     * Returns true when the list has no child views or its first visible child starts at the top
     * edge.
     */
    private boolean listIsAtTop(ListView listView) {
        if (listView.getChildCount() == 0) return true;
        return listView.getChildAt(0).getTop() == 0;
    }

    /**
     * Multiplies by the system display density and truncates. For example, 16 dp at density 2.0 is
     * 32 px, and 15 dp at density 1.5 is 22 px (22.5 truncated).
     */
    public int dpToPx(int dp) {
        int px = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }

    /**
     * Hides the soft keyboard using the decor view's window token, so it works whichever view has
     * focus; HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * The bar becomes visible when the slide starts so that the slide can be seen; focus and the
     * keyboard wait until the slide ends.
     */
    public void setRightIn(final View v) {
        Animation slide_in_right = AnimationUtils.loadAnimation(RoleJobsActivity.this, R.anim.right_in);
        slide_in_right.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchEt.requestFocus();
                showKeyboard(searchEt);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(slide_in_right);
    }

    /**
     * The bar is hidden only after the slide ends; hiding it earlier would cut the animation off.
     */
    public void setRightOut(final View v) {
        Animation slide_out_right = AnimationUtils.loadAnimation(RoleJobsActivity.this, R.anim.right_out);
        slide_out_right.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(slide_out_right);
    }

    public void showKeyboard(View mEditText) {
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, 0);
        }
    }

    /**
     * Collects unviewed showcase entries for this screen whose component type is "button" and
     * whose views can be found. The views and their entries are added in pairs, so index i in both
     * lists belongs to one step, and ShowCaseView shows them in order.
     */
    private void loadShowCase() {
        if (Preferences.hasShowcaseDb(RoleJobsActivity.this)) {
            List<View> showCaseViews = new ArrayList<>();
            List<ShowCaseObject> showCaseObjects = new ArrayList<>();
            List<ShowCaseObject> storedShowcase = ShowCaseObject.listAll(ShowCaseObject.class);
            if (storedShowcase != null && storedShowcase.size() > 0) {
                for (int i = 0; i < storedShowcase.size(); i++) {
                    View mView;
                    ShowCaseObject temp = storedShowcase.get(i);
                    if (!temp.isViewed() && temp.getViewName().equalsIgnoreCase("rolejobList")) {
                        //possible view
                        mView = null;
                        if (temp.getComponentType().equalsIgnoreCase("button")) {
                            //tab views are looked up in the tab strip
                            if (temp.getComponentId().equals(10004) || temp.getComponentId().equals(10005)) {
                                // 10004 and 10005 are the tab ids loadMainView passes to the tab
                                // strip, so those tags are looked up there; all other tags are
                                // looked up in the main layout.
                                mView = tabs.findViewWithTag(String.valueOf(temp.getComponentId()));
                            } else {
                                mView = parentLayout.findViewWithTag(String.valueOf(temp.getComponentId()));
                            }

                        }
                        if (mView != null) {
                            showCaseViews.add(mView);
                            showCaseObjects.add(temp);
                        }
                    }
                }


                if (showCaseViews.size() > 0 && showCaseObjects.size() > 0) {
                    ShowCaseView.createSquential(RoleJobsActivity.this, showCaseViews, showCaseObjects);
                }
            }
        }
    }
    /**
     * Dismisses any no-connection popup still open, so it does not outlive the activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Network.dismissPopUp();
    }

    /**
     * True when the offline job card table has a row with this id, meaning the card can be opened
     * without a network.
     */
    private boolean isJobcardDownnloaded(Integer jobcardId){
        JobCardOffline jobcard = (JobCardOffline)Select.from(JobCardOffline.class).where("m_id = "+jobcardId).first();
        if(jobcard != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Parses a stored job card JSON string; the id always comes from the argument, not the JSON.
     * Text whose top-level value is not an object returns null. Any exception is caught: if it
     * happens before the JobCard exists the result is null, otherwise the fields read so far are
     * returned.
     */
    public static JobCard parseJobcardString(String jcData, int jobcardId) {
        JobCard jobCard = null;
        try {
            if (new JSONTokener(jcData).nextValue() instanceof JSONObject) {
                JSONObject jcObject = new JSONObject(jcData);
                jobCard = new JobCard();
                jobCard.setId(jobcardId);
                if (!jcObject.isNull("ReferenceId")) {
                    jobCard.setReferenceId(jcObject.getInt("ReferenceId"));
                }
                if (!jcObject.isNull("RoleId")) {
                    jobCard.setUserId(jcObject.getInt("RoleId"));
                }
                if (!jcObject.isNull("DateTime")) {
                    jobCard.setDateTime(jcObject.getLong("DateTime"));
                }
                if (!jcObject.isNull("Type")) {
                    jobCard.setType(jcObject.getString("Type"));
                }
                if (!jcObject.isNull("Title")) {
                    jobCard.setTitle(jcObject.getString("Title"));
                }
                if (!jcObject.isNull("Description")) {
                    jobCard.setDescription(jcObject.getString("Description"));
                }
                if (!jcObject.isNull("ModuleId")) {
                    jobCard.setModuleId(jcObject.getInt("ModuleId"));
                }
                if (!jcObject.isNull("StationId")) {
                    jobCard.setStationId(jcObject.getInt("StationId"));
                }
                if (!jcObject.isNull("ImageUrl")) {
                    jobCard.setImageUrl(jcObject.getString("ImageUrl"));
                }
                if (!jcObject.isNull("Lat")) {
                    jobCard.setLat(jcObject.getDouble("Lat"));
                }
                if (!jcObject.isNull("Long")) {
                    jobCard.setLong(jcObject.getDouble("Long"));
                }
                if (!jcObject.isNull("ReportURL")) {
                    jobCard.setReportURL(jcObject.getString("ReportURL"));
                }
                // The customer is read only when "Customer" is a JSON object; any other value
                // leaves the job card without a customer.
                if (!jcObject.isNull("Customer") && jcObject.get("Customer") instanceof JSONObject) {
                    JSONObject customerObject = jcObject.getJSONObject("Customer");
                    Customer customer = new Customer();
                    if (!customerObject.isNull("FirstName")) {
                        customer.setFirstName(customerObject.getString("FirstName"));
                    }
                    if (!customerObject.isNull("LastName")) {
                        customer.setLastName(customerObject.getString("LastName"));
                    }
                    if (!customerObject.isNull("Email")) {
                        customer.setEmail(customerObject.getString("Email"));
                    }
                    if (!customerObject.isNull("Phone")) {
                        customer.setPhone(customerObject.getString("Phone"));
                    }
                    if (!customerObject.isNull("Phone")) {
                        customer.setPhone(customerObject.getString("Phone"));
                    }
                    if (!customerObject.isNull("RefId")) {
                        customer.setRefId(customerObject.getInt("RefId"));
                    }
                    if (!customerObject.isNull("Notes")) {
                        customer.setNotes(customerObject.getString("Notes"));
                    }
                    if (!customerObject.isNull("Address")) {
                        customer.setAddress(customerObject.getString("Address"));
                    }
                    jobCard.setCustomer(customer);
                }
                // Procedures stay null unless "Procedures" is a non-empty array.
                jobCard.setProcedures(null);
                if (!jcObject.isNull("Procedures") && jcObject.get("Procedures") instanceof JSONArray) {
                    JSONArray procedureArray = jcObject.getJSONArray("Procedures");
                    if (procedureArray.length() > 0) {
                        List<BaseClass> procedures = new ArrayList<>();
                        for (int i = 0; i < procedureArray.length(); i++) {
                            JSONObject procedureObject = procedureArray.getJSONObject(i);
                            // Each element must be an object; a non-object throws, and the outer
                            // catch returns the card without procedures. Elements with no Type, or
                            // with a type not listed below, are skipped, so the list can be
                            // shorter than the array.
                            if (!procedureObject.isNull("Type")) {
                                //map each procedure type to its model
                                switch (procedureObject.getString("Type")) {
                                    case "IMG":
                                        procedures.add(getImage(procedureObject));
                                        break;
                                    case "IMGS":
                                        procedures.add(getMultipleImages(procedureObject));
                                        break;
                                    case "BC":
                                        procedures.add(getBarcode(procedureObject));
                                        break;
                                    case "VDO":
                                        procedures.add(getVideo(procedureObject));
                                        break;
                                    case "LOC":
                                        procedures.add(getLocation(procedureObject));
                                        break;
                                    case "TXT":
                                        procedures.add(getText(procedureObject));
                                        break;
                                    case "NUM":
                                        procedures.add(getNumber(procedureObject));
                                        break;
                                    case "DATE":
                                        procedures.add(getDate(procedureObject));
                                        break;
                                    case "SSR":
                                        procedures.add(getSingleSelect(procedureObject));
                                        break;
                                    case "MSC":
                                        procedures.add(getMultiSelect(procedureObject));
                                        break;
                                    case "MSG":
                                        procedures.add(getMessage(procedureObject));
                                        break;
                                    case "RGX":
                                        procedures.add(getRegex(procedureObject));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        jobCard.setProcedures(procedures);
                    }
                }
            } else {
                jobCard = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jobCard;
    }

    /**
     * This and the other procedure helpers below catch their own exceptions. A bad field leaves
     * the rest of that procedure unset but still adds it, and the other procedures keep parsing.
     */
    private static MultipleImages getMultipleImages(JSONObject jsonObject) {
        MultipleImages multipleImages = new MultipleImages();
        try {
            if (!jsonObject.isNull("Id")) {
                multipleImages.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                multipleImages.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                multipleImages.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                multipleImages.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                multipleImages.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                multipleImages.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                multipleImages.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                multipleImages.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                multipleImages.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                multipleImages.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
            // Each image object becomes one ImageItems entry with whatever of URL, data and
            // description it has; an empty or missing array leaves the item list unset.
            if (!jsonObject.isNull("Images") && jsonObject.get("Images") instanceof JSONArray) {
                JSONArray imageArray = jsonObject.getJSONArray("Images");
                if (imageArray.length() > 0) {
                    List<ImageItems> imageItemsList = new ArrayList<>();
                    for (int i = 0; i < imageArray.length(); i++) {
                        JSONObject imageObject = imageArray.getJSONObject(i);
                        ImageItems item = new ImageItems();
                        if (!imageObject.isNull("ImageUrl")) {
                            item.setImageUrl(imageObject.getString("ImageUrl"));
                        }
                        if (!imageObject.isNull("ImageData")) {
                            item.setImageData(imageObject.getString("ImageData"));
                        }
                        if (!imageObject.isNull("Description")) {
                            item.setDescription(imageObject.getString("Description"));
                        }
                        imageItemsList.add(item);
                    }
                    multipleImages.setImageItemsList(imageItemsList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return multipleImages;
    }

    /**
     * Image procedure: the common fields plus the stored image URL, the inline image data, and
     * whether a location is needed.
     */
    public static Image getImage(JSONObject jsonObject) {
        Image image = new Image();
        try {
            if (!jsonObject.isNull("Id")) {
                image.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                image.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                image.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                image.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                image.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                image.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                image.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                image.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                image.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("ImageUrl")) {
                image.setImageUrl(jsonObject.getString("ImageUrl"));
            }
            if (!jsonObject.isNull("ImageData")) {
                image.setImageData(jsonObject.getString("ImageData"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                image.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Location procedure: coordinates, two address lines, and whether the point was picked by
     * hand.
     */
    public static Location getLocation(JSONObject jsonObject) {
        Location location = new Location();
        try {
            if (!jsonObject.isNull("Id")) {
                location.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                location.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                location.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                location.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                location.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                location.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                location.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                location.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                location.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("AddressLine1")) {
                location.setAddressLine1(jsonObject.getString("AddressLine1"));
            }
            if (!jsonObject.isNull("AddressLine2")) {
                location.setAddressLine2(jsonObject.getString("AddressLine2"));
            }
            if (!jsonObject.isNull("isManuallyPicked")) {
                location.setManuallyPicked(jsonObject.getBoolean("isManuallyPicked"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                location.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return location;
    }

    /**
     * Barcode procedure: the scanned value plus the URL or data of its image.
     */
    public static BarCode getBarcode(JSONObject jsonObject) {
        BarCode barCode = new BarCode();
        try {
            if (!jsonObject.isNull("Id")) {
                barCode.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                barCode.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                barCode.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                barCode.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                barCode.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                barCode.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                barCode.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                barCode.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                barCode.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Barcode")) {
                barCode.setBarcode(jsonObject.getString("Barcode"));
            }
            if (!jsonObject.isNull("ImageUrl")) {
                barCode.setImageUrl(jsonObject.getString("ImageUrl"));
            }
            if (!jsonObject.isNull("ImageData")) {
                barCode.setImageData(jsonObject.getString("ImageData"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                barCode.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return barCode;
    }

    /**
     * Video procedure: URL or inline data, and the duration as an int.
     */
    private static VideoAbility getVideo(JSONObject jsonObject) {
        VideoAbility video = new VideoAbility();
        try {
            if (!jsonObject.isNull("Id")) {
                video.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                video.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                video.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                video.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                video.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                video.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                video.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                video.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                video.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("VideoUrl")) {
                video.setVideoUrl(jsonObject.getString("VideoUrl"));
            }
            if (!jsonObject.isNull("VideoData")) {
                video.setVideoData(jsonObject.getString("VideoData"));
            }
            if (!jsonObject.isNull("Duration")) {
                video.setDuration(jsonObject.getInt("Duration"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                video.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return video;
    }

    /**
     * Free-text procedure; the entered text is in "Text".
     */
    public static Text getText(JSONObject jsonObject) {
        Text text = new Text();
        try {
            if (!jsonObject.isNull("Id")) {
                text.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                text.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                text.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                text.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                text.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                text.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                text.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                text.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                text.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Text")) {
                text.setText(jsonObject.getString("Text"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                text.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * The number is read as a double and wrapped with new BigDecimal(double), which keeps the
     * double's exact binary value. For example, 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625.
     */
    public static com.quanetro.procedures.models.Number getNumber(JSONObject jsonObject) {
        com.quanetro.procedures.models.Number number = new com.quanetro.procedures.models.Number();
        try {
            if (!jsonObject.isNull("Id")) {
                number.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                number.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                number.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                number.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                number.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                number.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                number.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                number.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                number.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Number")) {
                number.setNumber(new BigDecimal(jsonObject.getDouble("Number")));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                number.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return number;
    }

    /**
     * Date procedure; the chosen date is read as a long from "SelectedDate".
     */
    public static Date getDate(JSONObject jsonObject) {
        Date date = new Date();
        try {
            if (!jsonObject.isNull("Id")) {
                date.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                date.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                date.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                date.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                date.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                date.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                date.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                date.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                date.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("SelectedDate")) {
                date.setSelectedDate(jsonObject.getLong("SelectedDate"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                date.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Single-choice procedure: the chosen option id and value, plus the option list. The list is
     * set only when "OptionList" is a non-empty array.
     */
    public static SingleSelect getSingleSelect(JSONObject jsonObject) {
        SingleSelect singleSelect = new SingleSelect();
        try {
            if (!jsonObject.isNull("Id")) {
                singleSelect.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                singleSelect.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                singleSelect.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                singleSelect.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                singleSelect.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                singleSelect.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                singleSelect.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                singleSelect.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                singleSelect.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("SelectedId")) {
                singleSelect.setSelectedId(jsonObject.getInt("SelectedId"));
            }
            if (!jsonObject.isNull("SelectedValue")) {
                singleSelect.setSelectedValue(jsonObject.getString("SelectedValue"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                singleSelect.setShortDescription(jsonObject.getString("ShortDescription"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                singleSelect.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
            if (!jsonObject.isNull("OptionList") && jsonObject.get("OptionList") instanceof JSONArray) {
                JSONArray optionArray = jsonObject.getJSONArray("OptionList");
                if (optionArray.length() > 0) {
                    List<Options> optionList = new ArrayList<>();
                    for (int i = 0; i < optionArray.length(); i++) {
                        JSONObject optionObject = optionArray.getJSONObject(i);
                        Options option = new Options();
                        if (!optionObject.isNull("OptionId")) {
                            option.setOptionId(optionObject.getInt("OptionId"));
                        }
                        if (!optionObject.isNull("OptionText")) {
                            option.setOptionText(optionObject.getString("OptionText"));
                        }
                        optionList.add(option);
                    }
                    singleSelect.setOptionList(optionList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return singleSelect;
    }

    /**
     * Multi-choice procedure. The chosen ids go to the selected indices and the chosen texts to
     * the selected values; each list is set only when its array is non-empty.
     */
    public static MultiSelect getMultiSelect(JSONObject jsonObject) {
        MultiSelect multiSelect = new MultiSelect();
        try {
            if (!jsonObject.isNull("Id")) {
                multiSelect.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                multiSelect.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                multiSelect.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                multiSelect.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                multiSelect.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                multiSelect.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                multiSelect.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                multiSelect.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                multiSelect.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                multiSelect.setShortDescription(jsonObject.getString("ShortDescription"));
            }
            if (!jsonObject.isNull("SelectedIds") && jsonObject.get("SelectedIds") instanceof JSONArray) {
                JSONArray idArray = jsonObject.getJSONArray("SelectedIds");
                if (idArray.length() > 0) {
                    List<Integer> selectedIds = new ArrayList<>();
                    for (int i = 0; i < idArray.length(); i++) {
                        selectedIds.add(Integer.valueOf(idArray.getInt(i)));
                    }
                    multiSelect.setSelectedIndices(selectedIds);
                }
            }
            if (!jsonObject.isNull("SelectedValues") && jsonObject.get("SelectedValues") instanceof JSONArray) {
                JSONArray valueArray = jsonObject.getJSONArray("SelectedValues");
                if (valueArray.length() > 0) {
                    List<String> selectedValues = new ArrayList<>();
                    for (int i = 0; i < valueArray.length(); i++) {
                        selectedValues.add(valueArray.getString(i));
                    }
                    multiSelect.setSelectedValues(selectedValues);
                }
            }
            if (!jsonObject.isNull("NeedLOC")) {
                multiSelect.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
            if (!jsonObject.isNull("OptionList") && jsonObject.get("OptionList") instanceof JSONArray) {
                JSONArray optionArray = jsonObject.getJSONArray("OptionList");
                if (optionArray.length() > 0) {
                    List<Options> optionList = new ArrayList<>();
                    for (int i = 0; i < optionArray.length(); i++) {
                        JSONObject optionObject = optionArray.getJSONObject(i);
                        Options option = new Options();
                        if (!optionObject.isNull("OptionId")) {
                            option.setOptionId(optionObject.getInt("OptionId"));
                        }
                        if (!optionObject.isNull("OptionText")) {
                            option.setOptionText(optionObject.getString("OptionText"));
                        }
                        optionList.add(option);
                    }
                    multiSelect.setOptionList(optionList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return multiSelect;
    }

    /**
     * Message procedure: body text, HTML flag, and a delay time read as a long.
     */
    public static Message getMessage(JSONObject jsonObject) {
        Message message = new Message();
        try {
            if (!jsonObject.isNull("Id")) {
                message.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                message.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                message.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                message.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                message.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                message.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                message.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                message.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                message.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("DelayTime")) {
                message.setDelayTime(jsonObject.getLong("DelayTime"));
            }
            if (!jsonObject.isNull("MessageBody")) {
                message.setMessageBody(jsonObject.getString("MessageBody"));
            }
            if (!jsonObject.isNull("IsHTML")) {
                message.setIsHTML(jsonObject.getBoolean("IsHTML"));
            }
            if (!jsonObject.isNull("ShortDescription")) {
                message.setShortDescription(jsonObject.getString("ShortDescription"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                message.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Regex-validated input procedure: the pattern, the hint text, and the entered value.
     */
    public static Regex getRegex(JSONObject jsonObject) {
        Regex regex = new Regex();
        try {
            if (!jsonObject.isNull("Id")) {
                regex.setId(jsonObject.getInt("Id"));
            }
            if (!jsonObject.isNull("RoleId")) {
                regex.setUserId(jsonObject.getInt("RoleId"));
            }
            if (!jsonObject.isNull("DateTime")) {
                regex.setDateTime(jsonObject.getLong("DateTime"));
            }
            if (!jsonObject.isNull("Type")) {
                regex.setType(jsonObject.getString("Type"));
            }
            if (!jsonObject.isNull("Title")) {
                regex.setTitle(jsonObject.getString("Title"));
            }
            if (!jsonObject.isNull("Description")) {
                regex.setDescription(jsonObject.getString("Description"));
            }
            if (!jsonObject.isNull("CanSkip")) {
                regex.setCanSkip(jsonObject.getBoolean("CanSkip"));
            }
            if (!jsonObject.isNull("Lat")) {
                regex.setLat(jsonObject.getDouble("Lat"));
            }
            if (!jsonObject.isNull("Long")) {
                regex.setLong(jsonObject.getDouble("Long"));
            }
            if (!jsonObject.isNull("Regex")) {
                regex.setRegex(jsonObject.getString("Regex"));
            }
            if (!jsonObject.isNull("HintText")) {
                regex.setHintText(jsonObject.getString("HintText"));
            }
            if (!jsonObject.isNull("Value")) {
                regex.setValue(jsonObject.getString("Value"));
            }
            if (!jsonObject.isNull("NeedLOC")) {
                regex.setNeedLOC(jsonObject.getBoolean("NeedLOC"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return regex;
    }

    /**
     * Offline list: reads the module's stored references, limited to one station when stnId is
     * set, and keeps those that are marked worked and whose job card is stored in the offline
     * table. The template list is null, so loadMainView builds only the assigned tab.
     */
    private class CheckJCListFromDb extends AsyncTask<Void,Void, RoleJobs> {
        @Override
        protected RoleJobs doInBackground(Void... voids) {
            List<JobcardReferenceOffline> temp;
            List<JobCardReference> finalList = new ArrayList<>();
            if(stnId == null) {
                //all job cards for the module
                temp = (List<JobcardReferenceOffline>) Select.from(JobcardReferenceOffline.class).where("module_Id = " + myId).list();
            }else{
                //get specific job cards
                temp = (List<JobcardReferenceOffline>) Select.from(JobcardReferenceOffline.class).where("module_Id = " + myId + " and station_Id= "+stnId).list();
            }
            if(temp != null && temp.size() > 0){
                for(int i = 0; i<temp.size(); i++){
                    JobcardReferenceOffline jcRefTemp = temp.get(i);
                    // Both checks must pass: an entry whose card was never downloaded is left out,
                    // because CheckForJobcardInDb could not open it.
                    if(jcRefTemp.isWorked){
                        if(isJobcardDownnloaded(jcRefTemp.jcoId)){
                            JobCardReference item = new JobCardReference();
                            item.setDateTime(jcRefTemp.dateTime);
                            item.setDescription(jcRefTemp.description);
                            item.setId(jcRefTemp.jcoId);
                            item.setImage(jcRefTemp.image);
                            item.setModuleId(jcRefTemp.moduleId);
                            item.setName(jcRefTemp.name);
                            item.setReferenceId(jcRefTemp.referenceId);
                            item.setRoleId(jcRefTemp.roleId);
                            item.setStationId(jcRefTemp.stationId);
                            item.setTemplateUrl(jcRefTemp.templateUrl);
                            item.setUrl(jcRefTemp.url);
                            finalList.add(item);
                        }
                    }
                }
            }
            RoleJobs offline = new RoleJobs();
            offline.setJobCardReferenceList(finalList);
            offline.setJobCardTemplateList(null);
            return offline;
        }

        @Override
        protected void onPostExecute(RoleJobs roleJobs) {
            loadMainView(roleJobs);
        }
    }

    /**
     * Looks for a MyJobCards row named after this job id that is not yet done, and reads the file
     * of the same name. Parsed JSON counts as half-done and reopens the local progress; otherwise
     * the card is downloaded again.
     */
    private class CheckDbForHalfDone extends AsyncTask<Integer,Void,Boolean>{
        Integer jobId;
        Boolean isHalfDone = false;
        JobCard jobCard ;
        @Override
        protected Boolean doInBackground(Integer... integers) {
            jobId = integers[0];

            MyJobCards memory = (MyJobCards)Select.from(MyJobCards.class).where("file_Name = "+jobId+" and has_Job_Done = 0").first();
            if(memory != null){
                String jcData = Methods.readFromFile(RoleJobsActivity.this,String.valueOf(jobId));
                // A null or empty file is treated like a missing row, so the card is downloaded
                // fresh.
                if(jcData != null && !jcData.equalsIgnoreCase("")){
                    //load this as from memory
                    jobCard = parseJobcardString(jcData,jobId);
                    if(jobCard != null){
                        isHalfDone = true;
                    }
                }
            }
            return isHalfDone;
        }

        @Override
        protected void onPostExecute(Boolean isHalfDone) {
            super.onPostExecute(isHalfDone);
            // When no half-done copy exists, the download uses mUrl and urlId, which the caller
            // set before starting this task.
            if(!isHalfDone){
                getJobCard(mUrl, urlId);
            }else{
                layoutAvi.setVisibility(View.GONE);
                loadJobCard(jobCard);
            }
        }
    }

    /**
     * Checks whether this job id is among the finished but unsaved MyJobCards rows. If it is, a
     * toast says the card is still syncing; otherwise it is downloaded with mUrl and urlId. A
     * database exception counts as not found.
     */
    private class CheckAsync extends AsyncTask<Integer, Void, Boolean> {

        Integer jobId;
        Boolean alreadyIn = false;

        @Override
        protected Boolean doInBackground(Integer... integers) {
            jobId = integers[0];
            try {
                if (Preferences.getJobCardDb(RoleJobsActivity.this) && jobId != null) {
                    //check
                    List myJobCards = Select.from(MyJobCards.class).where("is_Saved = 0 and has_Job_Done = 1").list();
                    if (myJobCards != null && myJobCards.size() > 0) {

                        for (int i = 0; i < myJobCards.size(); i++) {
                            String dataTemp = ((MyJobCards) myJobCards.get(i)).fileName;
                            if (String.valueOf(jobId).equalsIgnoreCase(dataTemp)) {
                                alreadyIn = true;
                            }
                        }

                    }
                }
            } catch (Exception ex) {
                return false;
            }
            return alreadyIn;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(alreadyIn){
                Toast.makeText(RoleJobsActivity.this,getString(R.string.pro_job_card_syncing),Toast.LENGTH_LONG).show();
            }else{
                getJobCard(mUrl, urlId);
            }
        }
    }

    /**
     * Removes from the server list every reference still waiting to sync. The ids come from
     * SynchingIds, merged with the file names of finished, unsaved, error-free MyJobCards rows.
     * For example, SynchingIds {5} and a MyJobCards file "7" give {5, 7}, so references 3, 5 and 7
     * reduce to 3. When SynchingIds is empty, nothing is filtered.
     */
    private class FilterRoleJobs extends AsyncTask<RoleJobs, Void, RoleJobs> {
        @Override
        protected RoleJobs doInBackground(RoleJobs... roleJobs) {
            RoleJobs jobCard = roleJobs[0];
            //remove jobcards that are already in the sync list

            List<SynchingIds> synchingIds = SynchingIds.listAll(SynchingIds.class);
            if (synchingIds != null && synchingIds.size() > 0) {
                //check job cards from myjobcard list too
                List<MyJobCards> myJobcard = (List<MyJobCards>) Select.from(MyJobCards.class).where("is_Saved = 0 and is_Error = 0 and has_Job_Done = 1").orderBy("date_Updated").list();
                if(myJobcard != null && myJobcard.size()>0){
                    for(int i=0; i< myJobcard.size(); i++){
                        String fileStr = myJobcard.get(i).fileName.trim();
                        boolean found = false;
                        for(int j = 0; j<synchingIds.size(); j++){
                            String temp =String.valueOf(synchingIds.get(j).mId).trim();
                            if(temp.equalsIgnoreCase(fileStr)){
                                found = true;
                            }
                        }
                        if(!found){
                            SynchingIds item = new SynchingIds();
                            // File names are turned into integers here, so only numeric names can
                            // be merged into the id list.
                            item.mId = Integer.valueOf(fileStr);
                            synchingIds.add(item);
                        }
                    }
                }
                List<JobCardReference> mainList;
                mainList = jobCard.getJobCardReferenceList();
                if (mainList != null && mainList.size() > 0) {
                    for (int i = 0; i < synchingIds.size(); i++) {
                        SynchingIds temp = synchingIds.get(i);
                        for (int j = 0; j < mainList.size(); j++) {
                            JobCardReference tempJC = mainList.get(j);
                            // Both ids are Integer objects, so equals compares values; == would
                            // compare references for values outside the Integer cache.
                            if (tempJC.getId().equals(temp.mId)) {
                                mainList.remove(tempJC);
                            }
                        }
                    }
                    jobCard.setJobCardReferenceList(null);
                    jobCard.setJobCardReferenceList(mainList);
                }
            }
            return jobCard;
        }

        @Override
        protected void onPostExecute(RoleJobs roleJobs) {
            // The overlay is hidden and the view loaded on the UI thread; an exception there is
            // logged rather than crashing the activity.
            try {
                layoutAvi.setVisibility(View.GONE);
                loadMainView(roleJobs);

            } catch (Exception ex) {
                Log.e("error", ex.getLocalizedMessage());
            }
        }
    }
    /**
     * Offline open: reads the stored JSON for the tapped reference. An unsaved MyJobCards row for
     * the id means local progress exists, so the progress file is used instead of the downloaded
     * copy. When no offline row exists, nothing is shown.
     */
    private class CheckForJobcardInDb extends AsyncTask<Integer,Void,String>{
        int jobcardID;
        @Override
        protected String doInBackground(Integer... integers) {
            jobcardID = integers[0];
            JobCardOffline jobCard = (JobCardOffline)Select.from(JobCardOffline.class).where("m_Id = "+integers[0]).first();
            if(jobCard != null){
               return jobCard.jobcard;
            }else{
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            JobCard fromJson = null;
            if(s != null){
                MyJobCards memory = (MyJobCards)Select.from(MyJobCards.class).where("file_Name = "+String.valueOf(jobcardID)+" and is_Saved = 0").first();
                if(memory != null){
                    String jcData = Methods.readFromFile(RoleJobsActivity.this,String.valueOf(jobcardID));
                    if(jcData != null && !jcData.equalsIgnoreCase("")){
                        //load this as from memory
                        fromJson = parseJobcardString(jcData,jobcardID);
                    }else{
                        // The progress record exists but its file is empty or missing; this toast
                        // is followed by the null-card toast below.
                        Toast.makeText(RoleJobsActivity.this,getString(R.string.file_not_exist),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    fromJson = parseJobcardString(s,jobcardID);
                }
                if (fromJson != null) {
                    loadJobCard(fromJson);
                } else {
                    Toast.makeText(RoleJobsActivity.this, getString(R.string.jobcard_null), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
    /**
     * Keeps roleJobs in mRoleJobs for the click, search and tab handlers, then picks the layout.
     * Non-empty references and templates give two tabs and keep the current ITEM. Only one list
     * gives one tab and forces ITEM to 0 or 1. No data, or a null result, shows the empty layout.
     */
    private void loadMainView(RoleJobs roleJobs){
        mRoleJobs = roleJobs;
        if(mRoleJobs!=null) {
            emptyLayout.setVisibility(View.GONE);
            if (mRoleJobs.getJobCardReferenceList() != null && mRoleJobs.getJobCardReferenceList().size() > 0 && mRoleJobs.getJobCardTemplateList() != null && mRoleJobs.getJobCardTemplateList().size() > 0) {
                //both shown
                onlyOne = false;

                layoutRight.setVisibility(View.VISIBLE);
                String[] tabName, tabId;
                tabName = new String[2];
                tabName[0] = getString(R.string.pro_assigned);
                tabName[1] = getString(R.string.pro_start_new);

                tabId = new String[2];
                // These ids become tags on the tab views; loadShowCase finds the tabs by these
                // tags.
                tabId[0] = "10004";
                tabId[1] = "10005";

                tabs.setViewPager(tabName, tabId);
                topLayout.setVisibility(View.VISIBLE);
                if (ITEM == 0) {
                    jobCardList.setAdapter(null);
                    jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                } else {
                    jobCardList.setAdapter(null);
                    jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                }
                loadShowCase();
            } else if (mRoleJobs.getJobCardReferenceList() != null && mRoleJobs.getJobCardReferenceList().size() > 0) {
                //only assigned; single tab
                layoutRight.setVisibility(View.VISIBLE);
                onlyOne = true;
                // With a single tab, no page change will fire, so ITEM is set here to the list
                // actually shown.
                ITEM = 0;
                String[] tabName, tabId;
                tabName = new String[1];
                tabName[0] = getString(R.string.pro_assigned);

                tabId = new String[1];
                tabId[0] = "10004";

                tabs.setViewPager(tabName, tabId);
                topLayout.setVisibility(View.VISIBLE);
                jobCardList.setAdapter(null);
                jobCardList.setAdapter(getJobCardReferneceAdapter(mRoleJobs));
                loadShowCase();
            } else if (mRoleJobs.getJobCardTemplateList() != null && mRoleJobs.getJobCardTemplateList().size() > 0) {
                //only start new; single tab
                layoutRight.setVisibility(View.VISIBLE);
                onlyOne = true;
                ITEM = 1;
                String[] tabName, tabId;
                tabName = new String[1];
                tabName[0] = getString(R.string.pro_start_new);

                tabId = new String[1];
                tabId[0] = "10005";

                tabs.setViewPager(tabName, tabId);
                topLayout.setVisibility(View.VISIBLE);
                jobCardList.setAdapter(null);
                jobCardList.setAdapter(getJobCardAdapter(mRoleJobs));
                loadShowCase();
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a popup with the template's name and description and a customer-name field. Submit
     * needs a non-blank name and a connection; it then dismisses the popup and calls
     * getJobCardAssigned. The left button only closes the popup. isPopupShowing is set first so
     * that back dismisses it.
     */
    private void showCustomerPopup(final JobCardTemplate jobCardTemp){
        isPopupShowing = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate a custom view using layout inflater

        View view = inflater.inflate(R.layout.layout_incomplete_submission, null);

        LinearLayout errorLayout = (LinearLayout) view.findViewById(R.id.oops_layout);
        TextViewNormal title = (TextViewNormal) view.findViewById(R.id.pop_title);
        TextViewNormal subtitle = (TextViewNormal) view.findViewById(R.id.pop_sub_title);
        ImageView icon = (ImageView) view.findViewById(R.id.pop_image);
        LinearLayout textViewLayout = (LinearLayout) view.findViewById(R.id.pop_text_view_layout);
        LinearLayout customerNameEdit = (LinearLayout) view.findViewById(R.id.pop_customer_edit_linear);
        LinearLayout errorLine1 = (LinearLayout) view.findViewById(R.id.pop_okay_left);
        LinearLayout incompleteLayout = (LinearLayout)view.findViewById(R.id.incomplete_layout);

        final EditTextNormal customerEdit = (EditTextNormal) view.findViewById(R.id.pop_customer_edit);
        LinearLayout submit = (LinearLayout) view.findViewById(R.id.pop_submit);

        customerNameEdit.setVisibility(View.VISIBLE);
        textViewLayout.setVisibility(View.GONE);
        subtitle.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        incompleteLayout.setVisibility(View.VISIBLE);

        title.setText(jobCardTemp.getName());
        subtitle.setText(jobCardTemp.getDescription());
        //image
        icon.setImageResource(R.drawable.customer_icon);


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //double check
                String temmp = customerEdit.getText().toString().trim();
                AppLogger.addLog("ButtonClick", Preferences.getUserId(RoleJobsActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleJobsActivity.this), "PageName - RolejobsScreen ButtonTapped RoleJobList Save CustomerName  ","");
                // The trimmed name must not be empty; a name of only spaces shows the toast
                // instead of sending a request.
                if(temmp.length()>0){
                    //continue
                    //hide the keyboard
                    IBinder token = customerEdit.getWindowToken();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(token, 0);
                    if (Network.isNetworkEnabled(RoleJobsActivity.this) && Network.isNetworkAvailable(RoleJobsActivity.this)) {

                        // Dismissing first fires the dismiss listener, which also clears
                        // isPopupShowing; the card is then requested with the template id and the
                        // entered name.
                        pw.dismiss();
                        getJobCardAssigned(jobCardTemp.getId(),temmp);
                        isPopupShowing = false;
                        mJobCardTemplate = jobCardTemp;
                    } else {
                        Network.showNoConnection(RoleJobsActivity.this, null, parentLayout, true, getWindow());
                    }
                }else{
                    Toast.makeText(RoleJobsActivity.this,getString(R.string.customer_details_empty),Toast.LENGTH_SHORT).show();
                }
            }
        });

        errorLine1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
                isPopupShowing = false;
            }
        });

        // Initialize a new instance of popup window

        pw = new PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        );

        // Every way of closing the popup, including pw.dismiss() calls and back, clears the flag
        // that onBackPressed checks.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isPopupShowing = false;
            }
        });

        // Get a drawable instance
        Drawable d = ContextCompat.getDrawable(RoleJobsActivity.this,R.drawable.popup_window);
        // A background drawable is set on the popup window along with its touch settings.
        pw.setBackgroundDrawable(d);
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        // Update the view with new height wrap content
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The later call wins, so touches outside the popup are not sent to it.
        pw.setOutsideTouchable(false);

        pw.setContentView(view);

        // Focusable, so the customer field can take keyboard input inside the popup.
        pw.setFocusable(true);

        //show the popup window in the center of the parent layout
        pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

}
