/*
 * Lists the job card templates for one module and station, and opens a chosen template in the job
 * card creator. onCreate reads the module and station ids, the codes and the builder flags from
 * the intent, wires up the header and buttons, and after 500 ms calls getJobCardAssigned. That
 * call asks TemplateManager for templates, and onTemplateSuccess fills the ListView through
 * loadTemplate. Choosing a template, either by an item click or by the adapter's edit callback,
 * stores its url, id and file name in fields and calls getJobCard. On success, onJobCardSuccess
 * hands the job card to the JobCardHolder singleton and starts JobCardCreatorActivity; when that
 * screen returns, the templates reload. The retry callbacks reuse the stored fields, and the
 * loading overlay layoutAvi is shown before each request and hidden by each success and error
 * callback.
 */
package dev.android.create_and_assign.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.procedures.adapters.JobCardAdapter;
import com.quanetro.procedures.managers.JobCardManager;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.managers.TemplateManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to provide received role job card templates to assign and display to the user
 * @see TemplateManager
 * @see JobCardAdapter
 */
public class TemplateListActivity extends AppCompatActivity implements Methods.RetryListener,
        TemplateManager.Listener, JobCardManager.Listener, Network.RetryListener, JobCardAdapter.EditJobCardListener, ShowCaseView.Listener {

    /**
     * Request code for both launches of JobCardCreatorActivity; onActivityResult reloads the
     * templates whenever it matches, whatever the result code.
     */
    private final static int REQUEST_CODE_TEMPLATE = 101;
    private static String TAG = "TemplateListScreen";
    /**
     * These stay null unless the intent carries a nonzero MID or SID; while moduleId is null,
     * onCreate schedules no template request.
     */
    Integer moduleId = null;
    Integer stationId = null;
    String mCode = null;
    String sCode = null;
    /**
     * Raw intent values, which default to 0 when the extras are missing.
     */
    int mid = 0, sid = 0;
    /**
     * mUrl, tid and fileName hold the last selected template, so onClickRetry can repeat the same
     * getJobCard call.
     */
    String mUrl = null;
    int tid = 0;

    TextViewNormal textHeading, description;

    String toolBarName;

    LinearLayout layoutLeft, layoutRight;
    ImageView imageLeft, ivCreateJobCard;
    RelativeLayout layoutAvi, parentLayout, emptyLayout;
    ListView templateList;

    Button createJobCard;

    /**
     * hasBuilderPermission shows the create button and the longer empty-list text;
     * IsJobCardBuilder switches the list to edit mode and shows ivCreateJobCard and the showcase.
     */
    Boolean hasBuilderPermission = false, IsJobCardBuilder = false;
    boolean isRTL=false;

    /**
     * Forwarded as the FILENAME extra when a fetched job card opens in the creator.
     */
    String fileName = null;
    private boolean isAlreadyShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        // The back arrow's drawable is picked by layout direction, so in RTL layouts it shows
        // skip_ic in place of prev_ic.
        isRTL=Methods.isRTL(this);

        imageLeft=findViewById(R.id.imageLeft);
        if (isRTL){
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_ic));
        } else{
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }

        layoutRight=findViewById(R.id.layoutRight);
        // INVISIBLE rather than GONE, so the right toolbar slot keeps its space and the heading
        // stays in place.
        layoutRight.setVisibility(View.INVISIBLE);

        layoutLeft=findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);

        textHeading=findViewById(R.id.txtHeading);

        layoutAvi=findViewById(R.id.layoutAvi);
        layoutAvi.setVisibility(RelativeLayout.GONE);

        parentLayout=findViewById(R.id.parentLayout);

        emptyLayout=findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        description=findViewById(R.id.description);
        createJobCard=findViewById(R.id.buttonCreateJobCard);
        ivCreateJobCard=findViewById(R.id.ivCreateJobCard);

        // The font file name comes from a string resource, and createFromAsset throws if no such
        // asset exists under fonts/.
        Typeface tfRegular = Typeface.createFromAsset(TemplateListActivity.this.getAssets(),
                "fonts/"+getString(R.string.button_jcb));
        createJobCard.setTypeface(tfRegular);

        templateList=findViewById(R.id.templateList);
        toolBarName=getString(R.string.caa_select_job_card);

        AppLogger.addLog("PageView ",Preferences.getUserId(this),
                co.quanetro.apputils.Methods.getAppVersion(this),"PageName "+TAG,"");

        Intent intent = getIntent();
        if (intent!=null){
            // getStringExtra returns null when NAME is absent, so in that case toolBarName ends up
            // null rather than the default set above.
            toolBarName=intent.getStringExtra("NAME");
            mid=intent.getIntExtra("MID",0);
            sid=intent.getIntExtra("SID",0);
            mCode=intent.getStringExtra("MCODE");
            sCode=intent.getStringExtra("SCODE");
            // The hasExtra checks keep both flags false unless the caller sends them.
            if (intent.hasExtra("BUILDER")) {
                hasBuilderPermission=intent.getBooleanExtra("BUILDER",false);
            }
            if (intent.hasExtra("IsJobCardBuilder")) {
                IsJobCardBuilder = intent.getBooleanExtra("IsJobCardBuilder", false);
            }
            textHeading.setText(getString(R.string.caa_select_job_card));
            if (IsJobCardBuilder){
                ivCreateJobCard.setVisibility(View.VISIBLE);
                // Runs only in builder mode and only after every view has been looked up, so
                // findViewWithTag on parentLayout can find the tagged buttons.
                loadShowCase();
            } else {
                ivCreateJobCard.setVisibility(View.GONE);
            }
        }

        if (hasBuilderPermission) {

            String text = getString(R.string.caa_no_templates_one)+" "+getString(R.string.caa_no_templates_two);
            description.setText(text);
            createJobCard.setVisibility(View.VISIBLE);
        }

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        createJobCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBuilder();
            }
        });

        // A 0 id is treated as no id; for example, with no MID extra mid is 0, moduleId stays null
        // and no fetch is scheduled.
        if (mid != 0)
            moduleId = mid;
        if (sid != 0)
            stationId = sid;

        if (moduleId!=null){
            // The Handler is created on the main thread, so the delayed fetch runs on the UI
            // thread about 500 ms after onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getJobCardAssigned(moduleId, stationId, mCode, 0);
                }
            },500);
        }

        ivCreateJobCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the builder flag in preferences before opening the creator with
                // IsJobCardBuilder false and no template id.
                Preferences.setBuilder(TemplateListActivity.this, true);
                Intent intent = new Intent(TemplateListActivity.this, JobCardCreatorActivity.class);
                intent.putExtra("MID", mid);
                intent.putExtra("SID", stationId);
                intent.putExtra("MCODE",mCode);
                intent.putExtra("SCODE",sCode);
                intent.putExtra("NAME",toolBarName);
                intent.putExtra("IsJobCardBuilder",false);
                startActivityForResult(intent, REQUEST_CODE_TEMPLATE);
                overridePendingTransition(com.quanetro.procedures.R.anim.right_in, com.quanetro.procedures.R.anim.left_out);
            }
        });
    }

    public void goToBuilder() {
        // Implicit intent resolved by action string; startActivity throws
        // ActivityNotFoundException if no installed activity declares this action.
        Intent intent = new Intent("dev.android.create_and_assign.JobcardTypeActivity");
        intent.putExtra("ISFROMRT", true);
        startActivity(intent);
        overridePendingTransition(com.quanetro.procedures.R.anim.right_in, com.quanetro.procedures.R.anim.left_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the list with userId 0 after the creator closes, so changes made there show
        // up.
        if (requestCode == REQUEST_CODE_TEMPLATE) {
            getJobCardAssigned(moduleId, stationId, mCode, 0);
        }
    }

    /**
     * Method to handle on back press event on this activity
     */
    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick",Preferences.getUserId(this),
                co.quanetro.apputils.Methods.getAppVersion(this),"PageName - "+TAG+" ButtonTapped - Back","");
        finish();
        overridePendingTransition(com.quanetro.procedures.R.anim.left_in, com.quanetro.procedures.R.anim.right_out);
    }

    private void loadShowCase() {
        // Works only when the showcase database exists; it loads the rows whose view_Name is
        // "createNew".
        if (Preferences.hasShowcaseDb(this)) {
            isAlreadyShown = true;
            List<View> views = new ArrayList<>();
            List<ShowCaseObject> objectList = new ArrayList<>();
            String[] selectionArgs = {"createNew"};
            //Retrieve showCase data from db
            List<ShowCaseObject> list = ShowCaseObject.find(ShowCaseObject.class,
                    "view_Name = ? ", selectionArgs);
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    ShowCaseObject obj = list.get(i);
                    if (!obj.isViewed()) {
                        View v = null;
                        // Only rows of the button component type are matched, by the tag equal to
                        // their component id; a row is added only when its view is found, which
                        // keeps views and objectList index-aligned.
                        if (obj.getComponentType().equalsIgnoreCase(getString(R.string.button))) {
                            v = parentLayout.findViewWithTag(String.valueOf(obj.getComponentId()));
                        }
                        if (v != null) {
                            views.add(v);
                            objectList.add(obj);
                        }
                    }
                }
                if (views.size() > 0 && objectList.size() > 0) {
                    // Shows the matched views one after another, with this activity as the
                    // ShowCaseView listener.
                    new ShowCaseView().createSquential(this, this, views, objectList);
                }
            }
        }
    }

    @Override
    public void onTemplateSuccess(List<JobCardTemplate> jobCardTemplateList, int code) {

        // Callbacks can arrive after finish(), so the UI is touched only while the activity is not
        // finishing.
        if (!isFinishing()) {
            layoutAvi.setVisibility(RelativeLayout.GONE);
            // A null or empty list shows emptyLayout, whose text depends on hasBuilderPermission.
            if (jobCardTemplateList != null && jobCardTemplateList.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                loadTemplate(jobCardTemplateList);//Method to load template listView
            } else
                emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTemplateError(String msg, int code) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(RelativeLayout.GONE);
            // A null message falls back to the generic unknown-error string.
            if (msg != null) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onJobCardSuccess(JobCard jobCard, int tid) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(RelativeLayout.GONE);
            Intent intent = new Intent(this, JobCardCreatorActivity.class);
            // The JobCard object goes through the JobCardHolder singleton; only ids, codes, names
            // and flags travel as extras.
            JobCardHolder.getInstance().setJobCard(jobCard);
            intent.putExtra("TID", tid);
            intent.putExtra("MID", moduleId);
            intent.putExtra("SID", stationId);
            intent.putExtra("MCODE", mCode);
            intent.putExtra("SCODE", sCode);
            intent.putExtra("NAME", toolBarName);
            intent.putExtra("FILENAME", fileName);
            intent.putExtra("IsJobCardBuilder", IsJobCardBuilder);
            startActivityForResult(intent, REQUEST_CODE_TEMPLATE);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    @Override
    public void onJobCardError(String msg, int code) {
        if (!isFinishing()) {
            // Clears the builder flag, then shows a full popup; since this activity is a
            // Methods.RetryListener, onClickRetry can repeat getJobCard.
            Preferences.setBuilder(this, false);
            layoutAvi.setVisibility(RelativeLayout.GONE);
            Methods.showPopUpFull(this, this, getString(R.string.caa_no_job_card), false, parentLayout);
        }
    }

    @Override
    public void onJobCardListSuccess(RoleJobs roleJobs, int tid) {
        //do nothing
    }

    @Override
    public void onSequenceSuccess(boolean isSequenced) {
        //do nothing
    }

    @Override
    public void clickedEditJobCard(JobCardTemplate obj) {
        // The edit path from the adapter; it stores the same fields as an item click but sets the
        // builder flag to true.
        mUrl = obj.getUrl();
        tid = obj.getId();
        fileName = obj.getFileName();
        Preferences.setBuilder(this, true);
        getJobCard(mUrl, tid);
        AppLogger.addLog("ButtonClick", Preferences.getUserId(this),
                co.quanetro.apputils.Methods.getAppVersion(this), "PageName - " + TAG + " ButtonTapped Template selected - " + obj.getId(), "");
    }

    @Override
    public void onClickRetry() {
        // Repeats the last request; if no template was chosen yet, mUrl is null, so getJobCard
        // throws inside its try block and ends in the generic toast.
        getJobCard(mUrl, tid);
    }

    /**
     * Method to set received template data to ListView and implement on item click listener
     * @param jobCardTemplateList :List<JobCardTemplate> Job card templates to load to ListView
     */
    public void loadTemplate(final List<JobCardTemplate> jobCardTemplateList)
    {
        // Passing this as the edit listener routes the adapter's edit taps to clickedEditJobCard.
        JobCardAdapter adapter = new JobCardAdapter(this, com.quanetro.procedures.R.layout.custom_jobcard_item, jobCardTemplateList, this);
        adapter.isFromJobCardAssignment(IsJobCardBuilder);
        templateList.setAdapter(adapter);

        // In builder mode no item click is set, so a template can only be opened through the
        // adapter's edit callback.
        if (!IsJobCardBuilder) {
            templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                    // position indexes the same list that was handed to the adapter, so it points
                    // to the row that was tapped.
                    mUrl = jobCardTemplateList.get(position).getUrl();
                    tid = jobCardTemplateList.get(position).getId();
                    fileName = jobCardTemplateList.get(position).getFileName();
                    Preferences.setBuilder(TemplateListActivity.this, false);
                    getJobCard(mUrl, tid);
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(TemplateListActivity.this),
                            co.quanetro.apputils.Methods.getAppVersion(TemplateListActivity.this),
                            "PageName - " + TAG + " ButtonTapped Template selected - " + jobCardTemplateList.get(position).getId(), "");

                }
            });
        }
    }

    /**
     * Method to get job card templates based on selected job or specific user to TemplateManager
     * @param moduleId :Integer module id to get related job card templates
     * @param stationId :Integer station id of the job
     * @param masterCode :String master code of the job
     * @param userId :int id of the specific user
     */
    public void getJobCardAssigned(Integer moduleId, Integer stationId, String masterCode, int userId) {

        // Both checks must pass; otherwise a no-connection popup appears, and onNetworkRetry
        // repeats this call.
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this))
        {
            try {
                layoutAvi.setVisibility(RelativeLayout.VISIBLE);
                // Results come back through onTemplateSuccess or onTemplateError; only exceptions
                // thrown while starting the request reach the catch, which hides the overlay and
                // shows a toast.
                new TemplateManager().getTemplates(this, this,
                        moduleId, stationId, masterCode, userId);
            } catch (Exception e) {
                layoutAvi.setVisibility(RelativeLayout.GONE);
                Toast.makeText(TemplateListActivity.this, getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            if (!isFinishing()) {
                Network.showNoConnection(this,this,parentLayout,false,getWindow());
            }
        }
    }

    /**
     * Method to get specific job card using received template url and template id from JobCardManager
     * @param mUrl :String url of the specific job card template to get jobcard
     * @param tid :int template id of the job card
     */
    public void getJobCard(String mUrl, int tid) {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {

            try {
                layoutAvi.setVisibility(RelativeLayout.VISIBLE);
                // FTP urls are detected by substring, and the resource is the url path without its
                // leading slash; for example, path "/dir/card.json" becomes "dir/card.json". A
                // malformed url, or an empty path where substring(1, 0) throws, falls into the
                // catch below.
                if (mUrl.contains("ftp://")) {//If FTP job card template URL
                    URL url = new URL(mUrl);
                    String resource = url.getPath().substring(1, url.getPath().length());
                    new JobCardManager().getJobCardFtp(this, this, resource, mUrl, tid);
                } else {
                    new JobCardManager().getJobCard(this, this, mUrl, tid);
                }
            } catch (Exception e) {
                layoutAvi.setVisibility(RelativeLayout.GONE);
                Toast.makeText(TemplateListActivity.this, getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            if (!isFinishing()) {
                Network.showNoConnection(this,this,parentLayout,true,getWindow());
            }
        }
    }

    /**
     * Method to dismiss popup views while destroying this activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any no-connection popup that is still showing, after the superclass teardown.
        Network.dismissPopUp();
    }

    /**
     * Method to retry getting job card templates implemented from Network.RetryListener interface
     * using previous moduleId, stationId, masterCode.
     */
    @Override
    public void onNetworkRetry() {
        // Repeats the template request with the stored module, station and master code, and userId
        // 0.
        getJobCardAssigned(moduleId, stationId, mCode, 0);
    }
}
