/*
 * Loads the job card modules from the server and lists them. When the user taps a module, it
 * fetches that module's role stations: if there are any, it shows them in a popup at the bottom of
 * the screen, and if there are none, it opens TemplateListActivity directly. The tapped module's
 * id, code and name are kept in fields so that the role-station callback and the popup can pass
 * them on. A shared loader overlay is shown before each request and hidden first thing in every
 * success and error callback. When the activity is started with ISFROMRT, it turns the builder
 * flag in shared preferences on in onStart and off in onDestroy, and that flag decides which
 * extras TemplateListActivity receives.
 */
package dev.android.create_and_assign.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.procedures.adapters.RoleStationAdapter;
import com.quanetro.procedures.managers.RoleStationManager;
import com.quanetro.procedures.models.RoleStation;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.adapters.JobCardModuleAdapter;
import dev.android.create_and_assign.managers.JobCardModuleManager;
import dev.android.create_and_assign.models.JobCardModel;

import java.util.List;

public class JobcardTypeActivity extends AppCompatActivity implements JobCardModuleManager.Listener, RoleStationManager.Listener, Network.RetryListener {
    /**
     * Request code compared in onActivityResult; a result arriving with this code reloads the
     * module list.
     */
    private static final int REQUEST_CODE_TYPE = 0x65;
    private static final String TAG = "JobcardtypeScreen";
    private ListView listView;
    /**
     * toolBarName starts as the screen title resource but is then replaced by the NAME extra,
     * which is what gets forwarded to TemplateListActivity; moduleName is set from the tapped
     * module and used as the popup title.
     */
    String toolBarName, moduleName = "";
    private JobCardModuleAdapter moduleAdapter;
    RelativeLayout emptyLayout;
    private RelativeLayout parentLayout;
    private RelativeLayout layoutLoader;
    private Integer typeId;
    Boolean hasBuilderPermission = false;
    private Boolean isFromRT = false;
    /**
     * Kept as a field so the popup's item click listener and touch interceptor can dismiss the
     * same window that showRoleStations created.
     */
    PopupWindow pw;
    private RelativeLayout shadowLayout;
    /**
     * Guards getRoleStation against a second request while one is in flight; reset in
     * onRoleStationSuccess and onRoleStationError, so a later tap can fetch again.
     */
    private boolean callingRole = false;
    ImageView imageLeft;
    LinearLayout layoutLeft;
    LinearLayout layoutRight;
    TextViewNormal textHeading;
    boolean isRTL = false;
    /**
     * Code of the last tapped module, set in the list item click and forwarded as MCODE by both
     * navigation paths.
     */
    String mCode;
    List<Features> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobcard_type);
        isRTL = Methods.isRTL(this);

        imageLeft = findViewById(R.id.imageLeft);
        layoutRight = findViewById(R.id.layoutRight);
        layoutRight.setVisibility(View.INVISIBLE);

        layoutLeft = findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);
        textHeading = findViewById(R.id.txtHeading);
        // In right-to-left layouts the back button uses the other arrow drawable, so it still
        // points toward the previous screen.
        if(isRTL){
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_ic));
        }else{
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }
        toolBarName = getString(R.string.caa_job_card_type);
        // The heading gets the resource title here, before the intent is read, so it keeps that
        // text even when a NAME extra later replaces toolBarName.
        textHeading.setText(toolBarName);

        AppLogger.addLog("PageView ",Preferences.getUserId(this), co.quanetro.apputils.Methods.getAppVersion(this), "PageName "+TAG,"");

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when NAME is absent, so toolBarName can be null by the
            // time it is forwarded.
            toolBarName = intent.getStringExtra("NAME");
            hasBuilderPermission = intent.getBooleanExtra("BUILDER", false);
            isFromRT = intent.getBooleanExtra("ISFROMRT", false);
        }

        listView = findViewById(R.id.job_type_listview);
        layoutLoader = findViewById(R.id.layoutAvi);
        parentLayout = findViewById(R.id.parentLayout_jocard_list);
        shadowLayout = findViewById(R.id.layoutShadow_jcm_list);

        emptyLayout = findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The first fetch runs half a second after creation instead of directly inside onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getJobCardTypes();
            }
        }, 500);
    }

    //enable IsBuilder in Shared Prefs
    @Override
    public void onStart() {
        super.onStart();
        // Setting the builder flag in onStart, with onDestroy clearing it, keeps the flag on for
        // the whole time an ISFROMRT launch is alive, including after returning from
        // TemplateListActivity.
        if (isFromRT) {
            Preferences.setBuilder(this, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored; only the request code decides whether the module list
        // is fetched again.
        if (requestCode == REQUEST_CODE_TYPE) {
            getJobCardTypes();
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.addLog("ButtonClick",Preferences.getUserId(JobcardTypeActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobcardTypeActivity.this), "PageName - "+TAG+" ButtonTapped - Back","");
        finish();
        // Plays the reverse of the forward slide used when opening TemplateListActivity.
        overridePendingTransition(com.quanetro.procedures.R.anim.left_in, com.quanetro.procedures.R.anim.right_out);
    }

    @Override
    public void onRoleStationSuccess(List<RoleStation> stationModelList, int moduleId) {
        // The loader is hidden before the isFinishing check, so it is cleared even when the result
        // arrives late; callingRole is only reset while the activity is still active.
        layoutLoader.setVisibility(View.GONE);
        if (!isFinishing()) {
            callingRole = false;
            if (stationModelList != null && stationModelList.size() > 0) {
                showRoleStations(stationModelList, moduleId);
            } else {
                Intent intent;
                // A true builder flag in preferences sends IsJobCardBuilder; otherwise the BUILDER
                // extra passes on the permission this activity received.
                if (Preferences.getBuilder(this)) {
                    intent = new Intent(this, TemplateListActivity.class);
                    intent.putExtra("IsJobCardBuilder", true);
                } else {
                    intent = new Intent(this, TemplateListActivity.class);
                    intent.putExtra("BUILDER", hasBuilderPermission);
                }
                intent.putExtra("MID", moduleId);
                intent.putExtra("MCODE", mCode);
                intent.putExtra("NAME", toolBarName);
                startActivity(intent);
                overridePendingTransition(com.quanetro.procedures.R.anim.right_in, com.quanetro.procedures.R.anim.left_out);
            }
        }
    }

    @Override
    public void onJobcardModuleSuccess(List<JobCardModel> moduleList, int validation) {
        layoutLoader.setVisibility(View.GONE);
        if (!isFinishing()) {
            if (moduleList != null && moduleList.size() > 0) {
                moduleAdapter = new JobCardModuleAdapter(moduleList, this);
                listView.setAdapter(moduleAdapter);
                // The click listener reads from moduleAdapter each time, so it always resolves
                // positions against the adapter set in this callback.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        typeId = moduleAdapter.getItem(i).getId();
                        mCode = moduleAdapter.getItem(i).getCode();
                        moduleName = moduleAdapter.getItem(i).getName();
                        AppLogger.addLog("ButtonClick",Preferences.getUserId(JobcardTypeActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobcardTypeActivity.this), "PageName - "+TAG+" ButtonTapped Module selected - "+mCode,"");
                        // typeId, mCode and moduleName must be set before this call because
                        // onRoleStationSuccess and showRoleStations read them from the fields.
                        getRoleStation(typeId);
                    }
                });
            } else {
                // The empty view is only shown here; nothing in this class hides it again on a
                // later non-empty result.
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onJobCardModuleError(String errorMsg, int validation) {
        layoutLoader.setVisibility(View.GONE);
        // A null message is not shown as a toast, so the only visible effect then is that the
        // loader disappears.
        if (!isFinishing() && errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRoleStationError(String errorMsg, int validation) {
        layoutLoader.setVisibility(View.GONE);
        // Clearing the guard here lets the user tap a module again after a failed station request.
        callingRole = false;
        if (!isFinishing() && errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    // to get available jobcard list
    public void getJobCardTypes() {
        // Both checks must pass. If either fails, the no-connection view gets this activity as its
        // retry listener, which leads back here through onNetworkRetry.
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {
                layoutLoader.setVisibility(View.VISIBLE);
                JobCardModuleManager jobCardModuleManager = new JobCardModuleManager();
                jobCardModuleManager.getJobCards(this, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Network.showNoConnection(this, this, parentLayout, false, getWindow());
        }
    }

    // to fetch role station list
    public void getRoleStation(int mId) {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {
                if (!callingRole) {
                    layoutLoader.setVisibility(View.VISIBLE);
                    callingRole = true;
                    RoleStationManager roleStationManager = new RoleStationManager();
                    // The module id is passed to the manager for both id arguments.
                    roleStationManager.getRoleStation(this, this, mId,mId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unlike the module fetch, no retry listener is given, so retrying from this
            // no-connection view does not repeat the station request.
            Network.showNoConnection(this, null, parentLayout, true, getWindow());
        }
    }

    //role station list in a popup at the bottom of the screen
    public void showRoleStations(final List<RoleStation> list, final Integer mId) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.custom_pop_up_view, null);
        TextViewNormal textTitle = customView.findViewById(R.id.txtTitle);
        textTitle.setText(moduleName);
        ListView roleList = customView.findViewById(R.id.roleList);
        RoleStationAdapter adapter = new RoleStationAdapter(this, R.layout.custom_role_list_main_one, list, false, null);
        // The list is cleared first and then given the new adapter built for this station list.
        roleList.setAdapter(null);
        roleList.setAdapter(adapter);
        // The last argument makes the popup focusable, so it takes key events such as back while
        // it is shown.
        pw = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        roleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View column, int position, long row) {
                RoleStation model = list.get(position);
                // The chosen station's image is stored in preferences before navigating.
                Preferences.setImage(JobcardTypeActivity.this, model.getImage());
                // fadeOut is called here, and the dismiss listener calls it again on pw.dismiss();
                // both run the same fade to INVISIBLE.
                fadeOut(shadowLayout);
                pw.dismiss();
                Intent intent;
                if (Preferences.getBuilder(JobcardTypeActivity.this)) {
                    intent = new Intent(JobcardTypeActivity.this, TemplateListActivity.class);
                    intent.putExtra("IsJobCardBuilder", true);
                } else {
                    intent = new Intent(JobcardTypeActivity.this, TemplateListActivity.class);
                    intent.putExtra("BUILDER", hasBuilderPermission);
                }
                AppLogger.addLog("ButtonClick",Preferences.getUserId(JobcardTypeActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobcardTypeActivity.this), "PageName - "+TAG+" ButtonTapped Station selected - "+model.code,"");
                intent.putExtra("NAME", toolBarName);
                intent.putExtra("MID", mId);
                // This path sends the station id and code (SID, SCODE) in addition to the module
                // extras that the no-station path sends.
                intent.putExtra("SID", model.getId());
                intent.putExtra("MCODE", mCode);
                intent.putExtra("SCODE", model.getCode());
                startActivity(intent);
                overridePendingTransition(com.quanetro.procedures.R.anim.right_in, com.quanetro.procedures.R.anim.left_out);
            }
        });
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touch-down events are checked. A press inside the content view's own
                // drawing rectangle goes on to the list, while a press outside it fades the
                // shadow, closes the popup and consumes the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    pw.getContentView().getDrawingRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        return false;
                    } else {
                        fadeOut(shadowLayout);
                        pw.dismiss();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });
        // Covers dismissals that skip the touch interceptor, such as the back key, so the shadow
        // never stays visible after the popup closes.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeOut(shadowLayout);
            }
        });
        pw.setContentView(customView);
        pw.setAnimationStyle(R.style.Animation);
        // The popup is anchored to the bottom of the parent layout, and the shadow then fades in
        // behind it.
        pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        fadeIn(shadowLayout);
    }

    /**
     * The view is made VISIBLE when the animation starts. The listener is attached after
     * startAnimation, which works because the animation only begins on the next draw.
     */
    public void fadeIn(final ViewGroup view) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        view.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    public void fadeOut(final ViewGroup view) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        view.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the shadow layer keeps its layout space for the
                // next fadeIn.
                view.setVisibility(View.INVISIBLE);

            }
        });
    }

    @Override
    public void onNetworkRetry() {
        // Called from the no-connection view shown by getJobCardTypes, so a retry repeats the
        // module fetch.
        getJobCardTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the builder flag that onStart set for ISFROMRT launches, so it does not stay on
        // after this screen is gone.
        if (isFromRT) {
            Preferences.setBuilder(this, false);
        }
        // Closes any no-connection popup that is still showing, so it does not outlive this
        // activity's window.
        Network.dismissPopUp();
    }
}
