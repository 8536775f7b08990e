/*
 * Shows the job cards related to a reference id from the launching intent, lets the user filter
 * them by name, and opens the one tapped. onCreate reads the extras and, when REF_ID is non-zero,
 * schedules getRelatedJC. That call goes through RelatedjobCardManager, and onRelatedJCSuccess
 * stores the list as originalList and builds the adapter. A tap records the card's ids and URL,
 * and getJobCard fetches the full card through JobCardManager. onJobCardSuccess then passes it to
 * loadJobCard, which puts it in the RelativeJobCardHolder singleton and starts
 * RelativeProcedureActivity. The static API field remembers which of the two fetches ran last, so
 * a retry from the no-connection view repeats the right one.
 */
package com.quanetro.procedures.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.JobCardReferenceAdapter;
import com.quanetro.procedures.managers.JobCardManager;
import com.quanetro.procedures.managers.RelatedjobCardManager;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.RelativeJobCardHolder;
import com.quanetro.procedures.models.RoleJobs;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;
import com.orm.query.Select;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RelatedJobCardActivity extends AppCompatActivity implements
        RelatedjobCardManager.Listener, Methods.RetryListener, JobCardManager.Listener, Network.RetryListener
{
    private static final String TAG = "RelatedJobCardScreen";
    TextViewNormal textHeading;
    private LinearLayout layoutLeft;

    ListView jcListview;
    /**
     * Full list from the last successful fetch; it is null until then, and clearing the search
     * restores the adapter to it.
     */
    List<JobCardReference> originalList;
    /**
     * Current filtered subset; while the search field holds text, item taps index this list rather
     * than originalList.
     */
    List<JobCardReference> searchList;
    RelativeLayout no_result_layout, emptyLayout;
    RelativeLayout layoutLoader;
    private SwipeRefreshLayout swipeToRefreshLayot;
    JobCardReferenceAdapter mAdapter;
    private String featureTitle;
    /**
     * myId, jobCardId and stnId are set when an item is tapped and forwarded as extras in
     * loadJobCard.
     */
    Integer myId;
    Integer jobCardId = null;
    Integer stnId = null;
    String moduleCode = null;
    String stationCode = null;
    /**
     * Passed to JobCardManager with every card request and matched again in onJobCardError and
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RELATIVE = 101;
    /**
     * URL of the last tapped card (or its template URL); reused by onClickRetry and CheckAsync.
     */
    private String mUrl;
    /**
     * 0 when the last request was the related list, 1 when it was a single card; being static, the
     * value is shared by every instance of this screen.
     */
    private static int API;
    RelativeLayout parentLayout;
    /**
     * From the REF_ID extra; 0 when the extra is absent, in which case nothing is fetched and the
     * empty layout is shown.
     */
    int refID;
    boolean isRTL = false;
    ImageView imageLeft, closeicon;

    private RelativeLayout searchLayout;
    private EditTextNormal searchET;
    private LinearLayout searchIcon;
    private RelativeLayout mainLayout, actionBarLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_job_card);
        isRTL= Methods.isRTL(this);
        imageLeft = findViewById(R.id.imageLeft);
        // In right-to-left layouts a different drawable stands in for the back arrow.
        if(isRTL)
        {
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_inactive_ic));
        }
        else
        {
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }

        no_result_layout = findViewById(R.id.no_result_layout);
        layoutLoader = findViewById(R.id.layout_avi_related_jc);
        textHeading = findViewById(R.id.txtHeading);
        parentLayout = findViewById(R.id.parent_related_jc);
        jcListview = findViewById(R.id.related_listview);
        textHeading.setText(getString(R.string.pro_related_job_cards));
        layoutLeft = findViewById(R.id.layoutLeft);
        swipeToRefreshLayot = findViewById(R.id.swipeToRefresh);
        actionBarLayout = findViewById(R.id.search_action_bar);
        searchET = actionBarLayout.findViewById(R.id.search_ET);
        mainLayout = actionBarLayout.findViewById(R.id.main_layout);
        searchLayout = actionBarLayout.findViewById(R.id.search_layout);
        searchIcon = actionBarLayout.findViewById(R.id.layoutRight);
        closeicon = actionBarLayout.findViewById(R.id.close_search_iv);
        emptyLayout = findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);
        // The search bar stays hidden until setRightIn slides it in; INVISIBLE keeps its space in
        // the action bar layout.
        searchLayout.setVisibility(View.INVISIBLE);
        swipeToRefreshLayot.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    AppLogger.addLog("others", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName - RelatedJobCardScreen Swipe refresh" + refID, "");
                    // A pull-to-refresh repeats the same request for the same refID; the spinner
                    // is cleared in the success and error callbacks or when offline.
                    getRelatedJC(refID);
                }
            }
        );
        AppLogger.addLog("PageView ", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName RelatedJobCardScreen", "");
        Intent data = getIntent();
        // data is the same Intent as getIntent(), so when extras are missing the defaults stand:
        // refID 0 and null strings.
        if(getIntent() != null)
        {
            refID = data.getIntExtra("REF_ID", 0);
            moduleCode = data.getStringExtra("MOD_CODE");
            stationCode = data.getStringExtra("STN_CODE");
            featureTitle = data.getStringExtra("list_heading");
        }
        layoutLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName - RelatedJobCardScreen ButtonTapped Search open", "");
                // Search opens only once at least one item has loaded; the adapter gets an empty
                // list, so the list stays blank until text is typed.
                if (originalList.size() > 0)
                {
                    searchList = new ArrayList<>();
                    mAdapter.updateList(searchList);
                    setRightIn(searchLayout);
                }
            }
        });

        closeicon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName - RelatedJobCardScreen ButtonTapped Search close", "");
                // Clearing the text also fires onTextChanged with an empty string, which restores
                // originalList; the explicit restore below repeats it.
                searchET.setText("");
                setRightOut(searchLayout);
                hideKeyboard(RelatedJobCardActivity.this);
                if (no_result_layout.getVisibility() == View.VISIBLE)
                    no_result_layout.setVisibility(View.GONE);
                if (searchList != null && searchList.size() > 0)
                    searchList.clear();
                if (mAdapter != null && originalList != null && originalList.size() > 0)
                    mAdapter.updateList(originalList);
            }
        });

        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Only the IME search action is consumed; any other action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Whitespace-only input is rejected with a toast instead of filtering.
                    if (searchET.getText().toString().trim().length() > 0)
                    {
                        if (no_result_layout.getVisibility() == View.VISIBLE)
                            no_result_layout.setVisibility(View.GONE);
                        findInList(searchET.getText().toString());
                        hideKeyboard(RelatedJobCardActivity.this);
                    }
                    else
                        Toast.makeText(RelatedJobCardActivity.this, getString(R.string.pro_enter_search), Toast.LENGTH_SHORT).show();
                    handled = true;
                }
                return handled;
            }
        });

        searchET.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (no_result_layout.getVisibility() == View.VISIBLE)
                    no_result_layout.setVisibility(View.GONE);
                // Empty text restores the full list; any other text refilters on every keystroke,
                // so the IME search action mostly repeats the same filter.
                if (s.toString().equalsIgnoreCase(""))
                {
                    if (mAdapter != null && originalList != null && originalList.size() > 0)
                        mAdapter.updateList(originalList);
                }
                else
                    findInList(searchET.getText().toString());
            }
        });

        // The first load runs 500 ms later on the main thread's Handler; with refID 0 no request
        // is made at all.
        if(refID !=0)
        {
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    getRelatedJC(refID);
                }

            }, 500);
        }
        else
            emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying this request code reloads the related list, whatever the resultCode.
        if (requestCode == REQUEST_CODE_RELATIVE)
        {
            getRelatedJC(refID);
        }
    }

    @Override
    public void onBackPressed()
    {
        AppLogger.addLog("ButtonClick", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName - RelatedJobCardScreen ButtonTapped - Back", "");
        finish();
        // Uses the reverse of the transition used when RelativeProcedureActivity is opened.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Case-insensitive substring match on getName over originalList, keeping its order; for
     * example, "pump" matches "Hydraulic Pump Check". searchList is rebuilt on each call, and the
     * no-result view shows only when zero items match.
     */
    private void findInList(String strName)
    {
        searchList = new ArrayList<JobCardReference>();
        for (int i = 0; i < originalList.size(); i++)
        {
            JobCardReference item = originalList.get(i);
            if (item.getName().toString().toLowerCase().contains(strName.toLowerCase()))
            {
                searchList.add(item);
            }
        }
        mAdapter.updateList(searchList);
        if(searchList.size()==0)
        {
            no_result_layout.setVisibility(View.VISIBLE);
        }
        else
            no_result_layout.setVisibility(View.GONE);
    }

    /**
     * Needs the network to be both enabled and available. It sets API to 0 so a retry reloads this
     * list, and the outcome arrives in onRelatedJCSuccess or onRelatedJCError. If the request
     * cannot be started, the spinner and loader are hidden here. When offline, this activity is
     * passed as the retry listener, so onNetworkRetry reloads the list.
     */
    public void getRelatedJC(int refId)
    {
        if (Network.isNetworkEnabled(RelatedJobCardActivity.this) && Network.isNetworkAvailable(RelatedJobCardActivity.this))
        {
            try
            {
                layoutLoader.setVisibility(View.VISIBLE);
                API = 0;
                new RelatedjobCardManager().getRelatedJobcards(RelatedJobCardActivity.this, this, refId);
            }
            catch (Exception e)
            {
                swipeToRefreshLayot.setRefreshing(false);
                layoutLoader.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
        else
        {
            swipeToRefreshLayot.setRefreshing(false);
            if (!isFinishing())
            {
                Network.showNoConnection(RelatedJobCardActivity.this, this, parentLayout, false, getWindow());
            }
        }
    }

    public void getJobCard(String jobCardUrl)
    {
        if (Network.isNetworkEnabled(RelatedJobCardActivity.this) && Network.isNetworkAvailable(RelatedJobCardActivity.this))
        {
            try
            {
                layoutLoader.setVisibility(View.VISIBLE);
                API = 1;
                if (jobCardUrl.contains("ftp://"))
                {
                    URL aURL = new URL(jobCardUrl);
                    // A malformed URL throws here and ends in the catch, which hides the loader
                    // and shows the unknown-error toast.
                    String url = aURL.getPath().substring(1, aURL.getPath().length());
                    new JobCardManager().getJobCardFtp(RelatedJobCardActivity.this, this, url, jobCardUrl, REQUEST_CODE_RELATIVE);
                }
                else
                {
                    new JobCardManager().getJobCard(RelatedJobCardActivity.this, this, jobCardUrl, REQUEST_CODE_RELATIVE);
                }
            }
            catch (Exception e)
            {
                layoutLoader.setVisibility(View.GONE);
                Toast.makeText(RelatedJobCardActivity.this, getString(R.string.pro_unknown), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else
        {
            if (!isFinishing())
            {
                // Unlike getRelatedJC, no retry listener is passed here, and the last flag is
                // true.
                Network.showNoConnection(RelatedJobCardActivity.this, null, parentLayout, true, getWindow());
            }
        }
    }

    @Override
    public void onRelatedJCSuccess(final List<JobCardReference> relatedJCList, int REQUEST_CODE)
    {
        // Callbacks that arrive while the activity is finishing are ignored, so no views are
        // touched after it closes.
        if (!isFinishing())
        {
            swipeToRefreshLayot.setRefreshing(false);
            layoutLoader.setVisibility(View.GONE);
            // A null or empty result shows the empty layout and leaves originalList and the
            // adapter as they were.
            if (relatedJCList != null && relatedJCList.size() > 0)
            {
                emptyLayout.setVisibility(View.GONE);
                originalList=relatedJCList;
                searchIcon.setVisibility(View.VISIBLE);
                // A new adapter is built on every successful fetch, so a refresh replaces the
                // previous list and its click listener.
                mAdapter = new JobCardReferenceAdapter(RelatedJobCardActivity.this, R.layout.custom_jobcard_item, relatedJCList);
                jcListview.setAdapter(mAdapter);
                jcListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // While search text is entered the filtered list is displayed, so the
                        // tapped position indexes that list; otherwise the full list is shown.
                        final JobCardReference jobRef = searchET.getText().toString().equals("") ? relatedJCList.get(i) : searchList.get(i);
                        myId = jobRef.getModuleId();
                        jobCardId = jobRef.getId();
                        stnId = jobRef.getStationId();
                        mUrl = jobRef.getUrl();
                        if (mUrl == null || mUrl.equalsIgnoreCase(""))
                            mUrl = jobRef.getTemplateUrl();
                        AppLogger.addLog("ButtonClick", Preferences.getUserId(RelatedJobCardActivity.this), co.quanetro.apputils.Methods.getAppVersion(RelatedJobCardActivity.this), "PageName - RelatedJobCardScreen ButtonTapped - jobcard list click " + jobCardId, "");
                        getJobCard(mUrl);
                    }
                });
                // The showcase is keyed "relatedJobCard", so its display is tracked separately
                // from other screens.
                ShowCaseView.loadShowCase(RelatedJobCardActivity.this, parentLayout, "relatedJobCard");
            }
            else
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Left empty: this screen only requests single job cards from JobCardManager.
     */
    @Override
    public void onJobCardListSuccess(RoleJobs roleJobs, int REQUEST_CODE)
    {
    }

    @Override
    public void onRelatedJCError(String message, int REQUEST_CODE)
    {
        // The error message is not shown; the user only sees the empty layout.
        if (!isFinishing())
        {
            swipeToRefreshLayot.setRefreshing(false);
            layoutLoader.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickRetry()
    {
        // Repeats whichever request last set API: 0 reloads the related list, 1 refetches the card
        // at mUrl.
        if (API == 0)
            getRelatedJC(refID);
        else
            getJobCard(mUrl);
    }

    @Override
    public void onJobCardSuccess(final JobCard jobCard, int REQUEST_CODE)
    {
        // The card is loaded only while the activity is not finishing; otherwise only the loader
        // would be affected.
        if (!isFinishing())
        {
            layoutLoader.setVisibility(View.GONE);
            loadJobCard(jobCard);
        }
    }

    @Override
    public void onJobCardError(String message, int REQUEST_CODE)
    {
        // The loader is hidden even while finishing, and the dialog appears only for requests made
        // with REQUEST_CODE_RELATIVE.
        layoutLoader.setVisibility(View.GONE);
        if (REQUEST_CODE == REQUEST_CODE_RELATIVE)
        {
            Utils.showMessageOK(RelatedJobCardActivity.this, getString(R.string.pro_okay), getString(R.string.proc_not_obtain_job_card),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
            );
        }
    }

    /**
     * The JobCard is passed to the next screen through the RelativeJobCardHolder singleton rather
     * than as an extra. It is stored before startActivity, so the next screen can read it. The
     * ids, codes and refID from this screen travel as extras, and the view-only preference is set
     * to true. A null card only shows a toast.
     */
    public void loadJobCard(JobCard jobCard)
    {
        if (jobCard != null)
        {
            Intent relativeProcedureIntent = new Intent(RelatedJobCardActivity.this, RelativeProcedureActivity.class);
            RelativeJobCardHolder.getInstance().setJobCard(jobCard);
            relativeProcedureIntent.putExtra("JOB_ID", jobCardId);
            relativeProcedureIntent.putExtra("MOD_ID", myId);
            relativeProcedureIntent.putExtra("STN_ID", stnId);
            relativeProcedureIntent.putExtra("MOD_CODE", moduleCode);
            relativeProcedureIntent.putExtra("STN_CODE", stationCode);
            relativeProcedureIntent.putExtra("FEATURE", featureTitle);
            relativeProcedureIntent.putExtra("REF_ID",refID);
            Preferences.setIsViewOnly(this,true);
            startActivity(relativeProcedureIntent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else
            Toast.makeText(this, getString(R.string.pro_unknown), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNetworkRetry()
    {
        // The no-connection retry here always reloads the related list, whatever API holds.
        getRelatedJC(refID);
    }

    /**
     * Static and null-guarded; it uses the decor view's window token, so the keyboard closes
     * whichever view has focus.
     */
    public static void hideKeyboard(Activity activity)
    {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * The view becomes visible when the slide-in starts. When it ends, the search field takes
     * focus before the keyboard is requested, since the input method shows for the view being
     * focused.
     */
    public void setRightIn(final View view)
    {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                searchET.requestFocus();
                showKeyboard(searchET);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * The view is made INVISIBLE only when the slide-out ends, so the animation stays visible
     * while it plays.
     */
    public void setRightOut(final View view)
    {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_out);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        view.startAnimation(animation);
    }


    /**
     * Checks on a background thread whether a job id is already among the unsaved local MyJobCards
     * rows. A match, where fileName equals the id as text (id 42 matches "42"), shows a syncing
     * toast; otherwise getJobCard(mUrl) runs. onPostExecute decides from the alreadyIn field, not
     * from the returned value.
     */
    private class CheckAsync extends AsyncTask<Integer, Void, Boolean>
    {
        Integer jobId;
        Boolean alreadyIn = false;

        @Override
        protected Boolean doInBackground(Integer... integers)
        {
            jobId = integers[0];
            try
            {
                // The local table is queried only when Preferences.getJobCardDb returns true;
                // otherwise alreadyIn stays false.
                if (Preferences.getJobCardDb(RelatedJobCardActivity.this))
                {
                    if (jobId != null)
                    {
                        // Sugar ORM query on the main database, limited to rows whose is_Saved
                        // column is 0.
                        List<MyJobCards> jobCards = Select.from(MyJobCards.class).where("is_Saved = 0").list();
                        if (jobCards != null && jobCards.size() > 0)
                        {
                            for (int i = 0; i < jobCards.size(); i++)
                            {
                                if (String.valueOf(jobId).equalsIgnoreCase(jobCards.get(i).fileName))
                                    alreadyIn = true;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                return false;
            }
            return alreadyIn;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (alreadyIn)
            {
                Toast.makeText(RelatedJobCardActivity.this, getString(R.string.pro_job_card_syncing), Toast.LENGTH_LONG).show();
            }
            else
            {
                getJobCard(mUrl);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses any no-connection pop-up opened by getRelatedJC or getJobCard, so it is not
        // left on the destroyed window.
        Network.dismissPopUp();
    }
}
