/*
 * Shows a selectable list of roles, fetched for a station or module code, and posts an assignment
 * of the chosen roles, ending in a success or failure popup. onCreate reads the launch extras and
 * schedules getRoles. RoleManager reports back through onRoleSuccess or onRoleError, which fill
 * the list through loadRoles. The assign button goes through assignToRole to one of two postAssign
 * overloads, chosen by whether a job card is held. AssignManager then reports through
 * onAssignSuccess or onAssignError, which open showResultPopup. roleListOriginal keeps the full
 * fetched list for the username search, roleAdapter is rebuilt on every reload, and isPopupShowing
 * blocks the back button while a result popup is open.
 */
package dev.android.create_and_assign.activities;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.adapters.RoleAdapter;
import dev.android.create_and_assign.managers.AssignManager;
import dev.android.create_and_assign.managers.RoleManager;
import dev.android.create_and_assign.models.Roles;
import dev.android.create_and_assign.restservices.RestClient;
import dev.android.create_and_assign.restservices.jsonpostobjects.Assign;
import dev.android.create_and_assign.restservices.jsonpostobjects.PostCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for three sources: RoleManager delivers the fetched roles, AssignManager
 * delivers the outcome of the assignment, and Network calls onNetworkRetry from its no-connection
 * view, which fetches the roles again.
 */
public class RoleListActivity extends AppCompatActivity implements RoleManager.Listener, AssignManager.Listener, Network.RetryListener {

    /**
     * Used as the page name in every log entry written by this screen.
     */
    private static String TAG = "RoleListScreen";
    /**
     * onActivityResult reloads the roles only when a result comes back with this request code.
     */
    private static final int REQUEST_CODE_ROLES = 101;

    ImageView imageLeft;
    LinearLayout layoutLeft;
    TextViewNormal textHeading;
    LinearLayout layoutRight;
    RelativeLayout emptyLayout;
    RelativeLayout parentLayout,assignButton;
    ListView roleList;
    PopupWindow pw;
    RelativeLayout searchActionBar;
    private ImageView closeSearchIv;

    RelativeLayout searchLayout;
    RelativeLayout layoutAvi;
    private EditTextNormal searchEt;
    private RelativeLayout noResultLayout;
    /**
     * Holds the full list from the last non-empty fetch, and the search filters from it. Because
     * it starts empty, a search made before any load finds nothing.
     */
    private List<Roles> roleListOriginal = new ArrayList<>();
    /**
     * These four stay null unless the matching intent extra is non-zero, so a missing id is sent
     * to the managers as null rather than 0.
     */
    Integer templateId=null;
    Integer referenceId=null;
    Integer moduleId=null;
    Integer stationId=null;
    /**
     * Taken from the shared holder and may be null. Whether it is null decides which postAssign
     * overload assignToRole calls.
     */
    JobCard mJobCard;
    /**
     * Stays null until the first loadRoles call, which is why the assign click checks it before
     * reading the selection.
     */
    RoleAdapter roleAdapter=null;
    int tid=0;
    int rid=0;
    int mid=0;
    int sid=0;
    /**
     * The empty default is overwritten by getStringExtra, which returns null when the CustomerName
     * extra is missing.
     */
    private String customerName="";
    String mCode=null;
    String sCode=null;
    /**
     * Set to true while the result popup is open. onBackPressed does nothing while it is set, and
     * each popup button sets it back to false.
     */
    private boolean isPopupShowing = false;
    private boolean isRTL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_list);
        // Stored once and used only to pick the back-arrow drawable.
        isRTL = Methods.isRTL(RoleListActivity.this);
        searchActionBar = (RelativeLayout) findViewById(R.id.actionBar);
        imageLeft = searchActionBar.findViewById(R.id.imageLeft);
        layoutRight =  searchActionBar.findViewById(R.id.layoutRight);
        layoutLeft =  searchActionBar.findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);
        textHeading =  searchActionBar.findViewById(R.id.txtHeading);
        searchLayout =  searchActionBar.findViewById(R.id.search_layout);
        searchEt =  searchActionBar.findViewById(R.id.search_ET);
        closeSearchIv =  searchActionBar.findViewById(R.id.close_search_iv);

        emptyLayout = (RelativeLayout)findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);
        layoutAvi = (RelativeLayout)findViewById(R.id.layoutAvi);
        // This progress overlay stays hidden until getRoles or postAssign starts a request, and
        // each manager callback hides it again.
        layoutAvi.setVisibility(View.GONE);
        parentLayout = (RelativeLayout)findViewById(R.id.parentLayout);
        assignButton = (RelativeLayout)findViewById(R.id.assignButton);
        roleList = (ListView)findViewById(R.id.roleList);
        textHeading.setText(getString(R.string.caa_select_user));

        // Logs a page view with the current user id and app version.
        AppLogger.addLog("PageView ",Preferences.getUserId(this),co.quanetro.apputils.Methods.getAppVersion(this),"PageName "+TAG,"");

        // In right-to-left layouts the back arrow has to point the other way, so the next-arrow
        // drawable serves as the back icon.
        if(isRTL){
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.arrow_next));
        }else{
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.arrow_pre));
        }
        // getIntExtra returns the default 0 when an extra is missing, so 0 is read as absent in
        // the checks below.
        Intent higher = getIntent();
        if(higher!=null){
            tid=higher.getIntExtra("TID",0);
            rid=higher.getIntExtra("RID",0);
            mid=higher.getIntExtra("MID",0);
            sid=higher.getIntExtra("SID",0);
            customerName=higher.getStringExtra("CustomerName");
            mCode=higher.getStringExtra("MCODE");
            sCode=higher.getStringExtra("SCODE");
        }
        // For example, a TID of 7 makes templateId 7, while a missing TID or a TID of 0 leaves
        // templateId null.
        if(tid!=0){
            templateId=tid;
        }
        if(rid!=0){
            referenceId=rid;
        }
        if(mid!=0){
            moduleId=mid;
        }

        if(sid!=0){
            stationId=sid;
        }
        mJobCard = JobCardHolder.getInstance().getJobCard();
        // The Handler is created on the main thread, so getRoles runs on the UI thread half a
        // second after onCreate rather than inline.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getRoles();
            }
        }, 500);
        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped "+"Assign ","");
                // A null adapter means no role list has been loaded yet, so there is no selection
                // to read.
                if(roleAdapter!=null){
                    assignToRole(roleAdapter.getRoleList());
                }else{
                    Toast.makeText(RoleListActivity.this,getString(R.string.caa_unknown),Toast.LENGTH_SHORT).show();
                }
            }
        });
        // onRoleSuccess makes layoutRight visible only after a non-empty list arrives, so the
        // search can only be opened once there is something to filter.
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped "+"Search open ","");
                setRightIn(searchLayout);
            }
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // noResultLayout is assigned at the end of onCreate. That is early enough, because
                // this listener only runs on later text changes.
                if (noResultLayout.getVisibility() == View.VISIBLE)
                    noResultLayout.setVisibility(View.GONE);
                // An empty query restores the full list. The adapter is detached first, and
                // loadRoles then builds a new one over roleListOriginal.
                if (charSequence.toString().equalsIgnoreCase("")) {
                    roleList.setAdapter(null);
                    loadRoles(roleListOriginal);
                } else {
                    // Reads the field text rather than charSequence, lowercased and trimmed, so
                    // for example "  An " is searched as "an".
                    findInList(searchEt.getText().toString().toLowerCase().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME search action is consumed. Any other action returns false, so the
                // default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A query of only spaces trims to length 0 and shows a toast instead of
                    // searching.
                    if (searchEt.getText().toString().trim().length() > 0) {
                        if (noResultLayout.getVisibility() == View.VISIBLE)
                            noResultLayout.setVisibility(View.GONE);
                        findInList(searchEt.getText().toString().toLowerCase().trim());
                        RoleListActivity.hideKeyboard(RoleListActivity.this);
                    } else {
                        Toast.makeText(RoleListActivity.this,getString(R.string.caa_no_search_text),Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        closeSearchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped "+"Search close ","");
                // Setting the text to empty also fires onTextChanged, which reloads the full list;
                // after that the list is reloaded explicitly and the bar slides out.
                RoleListActivity.hideKeyboard(RoleListActivity.this);
                searchEt.setText("");
                if (noResultLayout.getVisibility() == View.VISIBLE)
                    noResultLayout.setVisibility(View.GONE);
                roleList.setAdapter(null);
                loadRoles(roleListOriginal);
                setRightOut(searchLayout);
            }
        });

        // Looked up after the listeners above are attached. Those listeners only dereference it
        // when they fire, which happens after onCreate returns.
        noResultLayout = (RelativeLayout) findViewById(R.id.no_result_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Any other request code is passed to the superclass only, and the list is left as it is.
        if (requestCode == REQUEST_CODE_ROLES) {
            getRoles();
        }
    }

    @Override
    public void onRoleSuccess(List<Roles> rolesList,int methodCODE) {
        // Skips UI updates when the callback arrives after the activity has begun finishing.
        if(!isFinishing()){
            layoutAvi.setVisibility(View.GONE);
            // A null or empty result shows the empty state and leaves roleListOriginal and the
            // search button unchanged.
            if(rolesList!=null&&rolesList.size()>0){
                emptyLayout.setVisibility(View.GONE);
                // Keeps this list as the source that the search filters from and returns to.
                roleListOriginal = rolesList;
                layoutRight.setVisibility(View.VISIBLE);
                loadRoles(rolesList);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRoleError(String message,int methodCODE) {
        // Shows the server message when there is one, and the generic unknown-error text
        // otherwise.
        if(!isFinishing()){
            layoutAvi.setVisibility(View.GONE);

            if(message!=null){
                Toast.makeText(RoleListActivity.this,message, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(RoleListActivity.this,getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAssignSuccess(int methodCODE) {
        layoutAvi.setVisibility(View.GONE);
        if(!isFinishing()){
            showResultPopup(true);
        }
    }

    @Override
    public void onAssignError(String message, int methodCODE) {
        if(!isFinishing()){
            layoutAvi.setVisibility(View.GONE);
            showResultPopup(false);
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped - "+"Back","");
        // While a result popup is open, back is ignored; the popup's own buttons are the only way
        // out.
        if(!isPopupShowing){
            finish();
            overridePendingTransition(com.quanetro.procedures.R.anim.left_in, com.quanetro.procedures.R.anim.right_out);
        }
    }
    /**
     * Collects the ids of the selected roles in list order and posts them. For example, if A (id
     * 4) and C (id 9) are selected and B is not, the ids are [4, 9]. An empty list and a list with
     * nothing selected both show the same user-limit toast.
     */
    public void assignToRole(List<Roles> roleList){
        if(roleList!=null&&roleList.size()>0){
            List<Integer> idList = null;
            for(int i=0;i<roleList.size();i++){
                if(roleList.get(i).getSelected()){
                    // The id list is created only when the first selected role is found, so a null
                    // list means nothing was selected.
                    if(idList==null){
                        idList = new ArrayList<>();
                    }
                    idList.add(roleList.get(i).getRoleId());
                }
            }
            if(idList!=null&&idList.size()>0){
                // Without a job card, only the ids, template id and reference id are posted. With
                // one, the job card and the module and station ids and codes go through the other
                // overload.
                if(mJobCard==null){
                    postAssign(idList,templateId,referenceId);
                }else{
                    postAssign(idList,referenceId);
                }
            }else{
                Toast.makeText(RoleListActivity.this,getString(R.string.caa_user_limit),Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(RoleListActivity.this,getString(R.string.caa_user_limit),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Requests the roles only when the network is both enabled and available, and shows the
     * progress overlay while it waits. The result comes back through onRoleSuccess or onRoleError.
     */
    public void getRoles(){
        if(Network.isNetworkEnabled(RoleListActivity.this)&& Network.isNetworkAvailable(RoleListActivity.this)){
            try{
                layoutAvi.setVisibility(View.VISIBLE);
                PostCode postCode;
                // The station code takes priority. For example, if both SCODE "X" and MCODE "Y"
                // were passed, the request is built with "X", and mCode is used only when sCode is
                // null.
                if(sCode!=null){
                    postCode = new PostCode(sCode);
                }else{
                    postCode = new PostCode(mCode);
                }
                RoleManager roleManager = new RoleManager();
                roleManager.getRoles(this,RoleListActivity.this,postCode);
            }catch (Exception e){
                Toast.makeText(RoleListActivity.this,getString(R.string.caa_unknown),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else{
            if(!isFinishing()){
                // Passes this activity as the retry listener with the flag false, so a retry from
                // the no-connection view reaches onNetworkRetry and fetches again.
                Network.showNoConnection(RoleListActivity.this,this, parentLayout,false,getWindow());
            }
        }
    }
    /**
     * Builds an Assign body from the ids, the template id, the current time converted by
     * Methods.fromMilliTo, the reference id and the customer name. The outcome arrives through
     * onAssignSuccess or onAssignError.
     */
    public void postAssign(List<Integer> idList,Integer templateId,Integer referenceId){
        if(Network.isNetworkEnabled(RoleListActivity.this)&& Network.isNetworkAvailable(RoleListActivity.this)){
            try{
                layoutAvi.setVisibility(View.VISIBLE);
                Assign assign = new Assign(idList,templateId, Methods.fromMilliTo(System.currentTimeMillis()),referenceId,customerName);
                AssignManager assignManager = new AssignManager();
                assignManager.postAssign(RoleListActivity.this,this,assign);
            }catch (Exception e){
                Toast.makeText(RoleListActivity.this,getString(R.string.caa_unknown),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else{
            if(!isFinishing()){
                // No retry listener is passed here, and the flag is true, unlike the no-connection
                // call in getRoles.
                Network.showNoConnection(RoleListActivity.this,null, parentLayout,true,getWindow());
            }
        }
    }
    /**
     * Used when a job card is held. It sends the job card with its title and description, the
     * module and station ids and codes, and the templateId field alongside the ids.
     */
    public void postAssign(List<Integer> idList,Integer referenceId){
        if(Network.isNetworkEnabled(RoleListActivity.this)&& Network.isNetworkAvailable(RoleListActivity.this)){
            try{
                layoutAvi.setVisibility(View.VISIBLE);
                AssignManager assignManager = new AssignManager();
                // mJobCard is dereferenced here, which holds because assignToRole calls this
                // overload only when mJobCard is non-null.
                assignManager.postAssignOne(RoleListActivity.this,this,idList,mJobCard,moduleId,mCode,stationId,sCode,mJobCard.getTitle(),mJobCard.getDescription(),templateId,referenceId,customerName);
            }catch (Exception e){
                Toast.makeText(RoleListActivity.this,getString(R.string.caa_unknown),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else{
            if(!isFinishing()){
                Network.showNoConnection(RoleListActivity.this,null, parentLayout,true,getWindow());
            }
        }
    }
    /**
     * A null list is ignored and the previous adapter is kept. Otherwise a new adapter replaces
     * roleAdapter, so both the assign click and the result popup read whichever list was loaded
     * last, full or filtered.
     */
    public void loadRoles(List<Roles> roles){
        if(roles!=null){
            roleAdapter = new RoleAdapter(this,R.layout.custom_role_item,roles);
            roleList.setAdapter(roleAdapter);
            // Re-attached on every load. A tap flips the selection of the item at that position in
            // the current adapter.
            roleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if(roleAdapter.getRoleSelected(i)){
                        roleAdapter.setSelected(i,false);
                    }else{
                        roleAdapter.setSelected(i,true);
                    }
                }
            });
        }
    }
    /**
     * Makes the view visible as the slide-in begins, and focuses the search field and opens the
     * keyboard only when the animation ends.
     */
    public void setRightIn(final View view){
        final Animation rightInAnim = AnimationUtils.loadAnimation(RoleListActivity.this, R.anim.right_in);
        rightInAnim.setAnimationListener(new Animation.AnimationListener() {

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
        view.requestLayout();
        view.startAnimation(rightInAnim);
    }
    public void setRightOut(final View view){
        //use this to make it invisible when animation ends
        final Animation rightOutAnim = AnimationUtils.loadAnimation(RoleListActivity.this, R.anim.right_out);
        // The view is hidden with INVISIBLE rather than GONE, so it keeps its place in the layout.
        rightOutAnim.setAnimationListener(new Animation.AnimationListener() {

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
        view.requestLayout();
        view.startAnimation(rightOutAnim);
    }
    /**
     * Asks the input method to show the keyboard for this view with no extra flags. A null view is
     * ignored.
     */
    public void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }
    /**
     * Static so the listeners can call it with the activity. It needs a non-null window and decor
     * view, because the keyboard is hidden by the decor view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Callers pass a lowercased query, and each username is lowercased too, so the match is a
     * case-insensitive substring test. For example, "an" matches "Dana" and "ANNA". The result
     * keeps the original order.
     */
    private void findInList(String str) {
        List<Roles> temp = new ArrayList<>();
        if(roleListOriginal!=null){
            for (int i = 0; i < roleListOriginal.size(); i++) {
                Roles roles = roleListOriginal.get(i);
                if (roles.getUsername().toLowerCase().contains(str)) {
                    temp.add(roles);
                }
            }
            // When nothing matches, the no-result view is shown and an empty list is still loaded,
            // which clears the rows that were on screen.
            if(temp.size()==0){
                noResultLayout.setVisibility(View.VISIBLE);
            }
            loadRoles(temp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any no-connection popup that Network is still showing.
        Network.dismissPopUp();
    }

    @Override
    public void onNetworkRetry() {
        getRoles();
    }

    /**
     * Sets isPopupShowing first so back is blocked, then fills one shared layout as either the
     * success view (okay button) or the failure view (okay and retry buttons), and shows it
     * centered over parentLayout.
     */
    private void showResultPopup(boolean isSuccess) {
        isPopupShowing = true;
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.jobcard_create_popup, null);

        LinearLayout okayLayout = (LinearLayout)popupView.findViewById(R.id.okay_linear);
        LinearLayout retryLayout = (LinearLayout)popupView.findViewById(R.id.retry_layout);
        TextViewNormal popTitle = (TextViewNormal)popupView.findViewById(R.id.pop_title);
        ImageView popImage = (ImageView)popupView.findViewById(R.id.pop_image);
        TextViewNormal popDesc1 = (TextViewNormal)popupView.findViewById(R.id.pop_desc_1);
        LinearLayout popOkLeft = (LinearLayout)popupView.findViewById(R.id.pop_okay_left);
        LinearLayout popRetryBtn = (LinearLayout)popupView.findViewById(R.id.pop_retry);
        if(isSuccess){
            //Show Success Screen
            okayLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            // The selected roles are read again from the current adapter, so the message names
            // what was selected at the time of posting.
            List<Roles> roles = getSelectedRoles(roleAdapter.getRoleList());

            String msg = "";
            popTitle.setText(R.string.caa_awesome);
            // For English with three selected roles, the first named "Dana", the message is the
            // success string, " Dana ", the "and" string, " 2 ", then the "others" string. Hebrew
            // (code "he" or "iw") uses the built-in templates, choosing the one without a count
            // when exactly two roles are selected.
            if(roles.size()>1){
                popImage.setImageResource(R.drawable.job_assign_multy_user);
                if(RestClient.getLanguageCode().equalsIgnoreCase("en")){
                    msg = getString(R.string.caa_job_successfully_assiged)+" "+roles.get(0).getUsername() + " " +getString(R.string.and)+ " " +String.valueOf(roles.size() - 1) +" "+ getString(R.string.others);
                } else if(RestClient.getLanguageCode().equalsIgnoreCase("he") || RestClient.getLanguageCode().equalsIgnoreCase("iw")){
                    // **** is the first user name, #### the number of other users
                    if(roles.size() == 2){
                        msg = "השיוך בוצע בהצלחה ל **** ומישהו נוסף".replace("****",roles.get(0).getUsername());
                    } else {
                        msg = "השיוך בוצע בהצלחה ל **** ו #### נוספים".replace("****",roles.get(0).getUsername()).replace(
                                "####",String.valueOf(roles.size() - 1) );
                    }
                }
            }else if(roles.size()==1){
                // With a single role the message is the success string followed by that role's
                // username.
                popImage.setImageResource(R.drawable.job_assign_single_user);
                msg = getString(R.string.caa_job_successfully_assiged)+" "+roles.get(0).getUsername();
            }
            popDesc1.setText(msg);
            // Dismisses the popup, sets the preference flag, and starts the "my.LAUNCH" action
            // with NEW_TASK and CLEAR_TASK. Together these flags clear the current task, this
            // activity included, before the target starts.
            okayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped "+"Okay ","");
                    pw.dismiss();
                    isPopupShowing = false;
                    Preferences.setIsComingFromJCB(RoleListActivity.this,true);
                    Intent intent = new Intent("my.LAUNCH");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
        }else{
            //Show Error Screen
            okayLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
            popTitle.setText(R.string.caa_oops);
            popImage.setImageResource(R.drawable.error_assign_user);
            popDesc1.setText(R.string.caa_unable_to_assign);
            // Gives the same exit as the success okay button, but writes no log entry.
            popOkLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    isPopupShowing = false;
                    Preferences.setIsComingFromJCB(RoleListActivity.this,true);
                    Intent intent = new Intent("my.LAUNCH");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });

            // Dismisses the popup and runs assignToRole again on the current adapter's list. The
            // new outcome opens a fresh popup through the callbacks.
            popRetryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    AppLogger.addLog("ButtonClick",Preferences.getUserId(RoleListActivity.this), co.quanetro.apputils.Methods.getAppVersion(RoleListActivity.this),"PageName - "+TAG+" ButtonTapped "+"Retry ","");
                    isPopupShowing = false;
                    assignToRole(roleAdapter.getRoleList());
                }
            });
        }

        // Passing false makes the popup non-focusable.
        pw = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));

        pw.setTouchable(true);
        // The later setOutsideTouchable(false) is the value that takes effect, so touches outside
        // the popup do not dismiss it.
        pw.setOutsideTouchable(true);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(false);
        pw.setContentView(popupView);
        // showing the popup at the center of the parent layout
        pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }


    /**
     * Returns the selected roles in list order, and an empty list for a null or empty input, so
     * callers can check size without a null test.
     */
    private List<Roles> getSelectedRoles(List<Roles> roles) {
        List<Roles> list = new ArrayList<>();
        if(roles!=null && roles.size()>0){
            for(int i=0;i<roles.size();i++){
                if(roles.get(i).getSelected()){
                    list.add(roles.get(i));
                }
            }
        }
        return list;
    }
}
