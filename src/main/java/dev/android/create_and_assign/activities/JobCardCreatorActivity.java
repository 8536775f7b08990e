/*
 * Builds a job card template from an ordered list of typed procedures, or, when
 * Preferences.getBuilder is false, shows an existing job card so a customer can be attached before
 * moving on to RoleListActivity. onCreate binds every view, reads the intent extras and the
 * JobCardHolder singleton, and sets up the layout for the active mode. Procedures are edited in an
 * in-page overlay (blurLayout) filled by showPopupEdit and written back through updateView into
 * the ProcedureListAdapter. Saving runs saveJobcard, then addTemplate, then an add or edit
 * template manager, whose callbacks end in showResultPopup. Shared flags (isActivity, IsEdited,
 * isUpdated, isTappedCreateNew) decide back behaviour, bottom-button layout and which upload path
 * runs.
 */
package dev.android.create_and_assign.activities;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.quanetro.apputils.CustomTypefaceSpan;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Customer;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.VideoAbility;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.InstantAutoComplete;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.MyContextWrapper;
import com.quanetro.procedures.utilities.TextViewAutoFit;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.woxthebox.draglistview.DragListView;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.adapters.AbilityTypeAdapter;
import dev.android.create_and_assign.adapters.ImageListAdapter;
import dev.android.create_and_assign.adapters.OptionAdapter;
import dev.android.create_and_assign.adapters.ProcedureListAdapter;
import dev.android.create_and_assign.adapters.RegexAdapter;
import dev.android.create_and_assign.managers.AddTemplateManager;
import dev.android.create_and_assign.managers.EditTemplateManager;
import dev.android.create_and_assign.models.CustomerModel;
import dev.android.create_and_assign.models.LeadListDataModel;
import dev.android.create_and_assign.models.RegexText;

import io.alterac.blurkit.BlurLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;

/**
 * Acts as the listener for five collaborators: the procedure list adapter (item taps and list
 * changes), the option and image adapters (row-count changes that resize listOption), and the add
 * and edit template managers (upload success or error). All of their callbacks feed back into the
 * same shared fields declared below, so a callback may run while an overlay or popup is open.
 */
@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class JobCardCreatorActivity extends AppCompatActivity implements ProcedureListAdapter.Listener, OptionAdapter.Listener, AddTemplateManager.Listener, ImageListAdapter.Listener, EditTemplateManager.Listener {
    MyContextWrapper myContextWrapper;
    // Static, so it is shared by every instance; onCreate reassigns it to the create or assign
    // page name before any log line is written, and every click log after that reuses it.
    private static String TAG = "JobcardCreateScreen";
    String procedureType;
    OptionAdapter optionAdapter = null;
    private ImageListAdapter imageListAdapter = null;
    AbilityTypeAdapter abilityTypeAdapter;
    RegexAdapter regexAdapter;
    JobCard mJobCard;
    ProcedureListAdapter mAdpater;
    // Several of these image views carry String tags set in onCreate (for example "10012" on
    // addProcedureIV); loadShowCase looks views up by those tags, so a tag change must match the
    // component ids in the showcase records.
    ImageView addProcedureIV, imageLeft, add_iv, continue_iv, addprocIV, saveProcIv, imageProcedure;
    private ImageView addButtonIV, saveButtonIv;
    BlurLayout blurLayout, customerLayout;
    ListView listOption = null;
    PopupWindow pw;
    private RelativeLayout procedureContainer, customerContainer;
    RelativeLayout saveBottom, addProcButton, shadowLayout, create_new_button, layoutMSC, layoutAvi, parentLayout;
    LinearLayout linearBottom, layoutMSG, layoutRGX, layoutLeft, checkBoxLinear;
    private TextViewNormal textName, procedureCount;
    TextViewAutoFit showcaseHint;
    TextViewNormal textProcedure, textHeading;
    DragListView listView;
    private EditTextNormal textTitle, textDescription;
    InstantAutoComplete regexTv;
    public Animation fadeInAnim, fadOutAnim;
    private LinearLayout addprocIvLinear, saveProcIvLinear, assignProcLinear, layoutHeader;
    private RelativeLayout titleRelative; // for editing title
    private RelativeLayout descriptionLinear;
    private TextViewNormal titleShowTv, descriptionTv1;
    ImageView addOptions;
    private ImageView titleEditIv;
    private ImageView descEditIV;
    TextViewNormal addOptionTV, saveTextview;
    private TextViewNormal addProcTV;
    private LinearLayout buttonLayout;
    private RelativeLayout relativeParent;
    private ScrollView scrollCustomer;
    private FrameLayout parentTop;
    private TextViewNormal showMoreTv;
    private RelativeLayout showMoreLayout;
    ScrollView cardLayout, scrollView, procedureScroll;
    private Button okButton, cancel, save;
    Button saveButton, cancelButton;
    // Pixel values set in onCreate: height is the usable screen height, expandTop caps how tall
    // the header may grow, expandValue is the header height for the current description, and
    // widths is the measured bottom bar width.
    private int lineCount, height, widths, expandTop, expandValue;
    // isExpand tracks whether the description header is expanded; the show-more toggle and the
    // line-count runnables read it to pick between two lines and unlimited lines.
    private boolean isExpand = false, isBubbleShown = false;
    CheckBox canSkipCB, needLocCB, isHtmlCB, isMultiImages;
    EditTextNormal descriptionTv, titleTv, shortDescriptionET, messageBodyTv, hintTextTv, delayTimeTv, videoDurationET;
    private EditTextNormal firstName, lastName, phone, notes, address, email;
    private String toolBarName = "";
    String fileName = null;
    // Matches 9 to 15 characters made only of digits, hyphens and plus signs; "+12-345-6789" (12
    // characters) passes, while "12345" (5 characters) and "123 456 789" (contains spaces) fail.
    // It is used by validateFields for the phone field and is also offered as a regex preset in
    // fillRegexList.
    private String phoneNumberPattern = "^[0-9\\-+]{9,15}$";
    private DisplayMetrics dm;
    private Typeface font;
    // moduleId and stationId stay null unless the matching intent extra was non-zero; leadId is
    // filled only when a customer comes back from AddCustomerActivity. All three are forwarded as
    // extras by onAssign.
    Integer moduleId = null, stationId = null, leadId = null;
    String mCode = null, sCode = null;
    // Raw intent extras, 0 when absent; tid identifies the template for EditTemplateManager, while
    // mid and sid are copied into moduleId and stationId only when non-zero.
    int mid = 0, sid = 0, tid = 0;
    // Set once the user adds a procedure or a customer; onAssign uses it to decide whether the
    // in-memory job card or null is handed to JobCardHolder.
    Boolean isUpdated = false;
    // True when no procedure or customer overlay is open; onBack shows the discard-confirmation
    // dialog only in that case, otherwise it just closes the overlay.
    private Boolean isActivity = true;
    BaseClass mBaseClass;
    List<RegexText> mRegexList = new ArrayList<>();
    // Guards the global-layout listener in isListEmpty so the save-button showcase is requested at
    // most once per activity instance.
    boolean isShown = false;
    private boolean isShownAddProc = false, isDismmissed = false;
    // Set while the upload result popup is open; onBackPressed ignores the back key during that
    // time so the popup must be answered with its own buttons.
    private boolean isPopupShowing = false;
    private boolean isRTL = false;
    // Read from the "IsJobCardBuilder" extra; when true in builder mode the screen edits an
    // existing card from JobCardHolder instead of starting a new one.
    private boolean IsEditJobCard = false;
    // Flipped to true by any edit in edit mode (title, description, drag reorder, procedure tap or
    // save); the polling runnable and isListEmpty use it to reveal the update button next to
    // create-new.
    public boolean IsEdited = false;
    // mRunnable, handler and delay form a 2000 ms polling loop that exists only in edit mode;
    // onDestroy removes the callback so the loop stops with the activity.
    Runnable mRunnable;
    final Handler handler = new Handler();
    final int delay = 2000;
    // Set by the create-new button so that addTemplate uploads a brand-new template even in edit
    // mode, and so the failure popup keeps the activity open; cleared on success, on dialog cancel
    // and on leaving the failure popup.
    boolean isTappedCreateNew = false;
    // activityTag is "createNew" or "assign" and is the key loadShowCase queries the showcase
    // table with; customerDetails holds "first last" for the chosen customer and is passed to
    // RoleListActivity.
    private String activityTag, customerDetails;
    private Customer customer;

    // Returns the platform integer resource config_navBarInteractionMode looked up by name, or 0
    // when the resource id cannot be resolved (getIdentifier returns 0 for a missing resource).
    public static int isEdgeToEdgeEnabled(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resourceId > 0) {
            return resources.getInteger(resourceId);
        }
        return 0;
    }

    // Binds all views, then branches on Preferences.getBuilder: builder mode prepares an editable
    // title, description and procedure list, assign mode shows a read-only card with a customer
    // button. The order matters: the intent extras and JobCardHolder must be read before the
    // adapter is created, and the adapter must exist before listView.setAdapter and isListEmpty
    // run near the end.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_card_creator);
        isRTL = Methods.isRTL(this);
        imageLeft = findViewById(R.id.imageLeft);
        layoutLeft = findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);
        parentLayout = findViewById(R.id.parentLayout_JCB);
        layoutAvi = findViewById(R.id.layoutAvi);
        layoutAvi.setVisibility(View.GONE);
        shadowLayout = findViewById(R.id.layoutShadow_jcb);
        cardLayout = findViewById(R.id.scrollView);
        scrollView = findViewById(R.id.scrollViewTwo);
        procedureScroll = findViewById(R.id.procedureScroll);
        scrollCustomer = findViewById(R.id.scrollCustomer);
        blurLayout = findViewById(R.id.blurLayout);
        blurLayout.setVisibility(View.INVISIBLE);
        customerLayout = findViewById(R.id.customerLayout);
        customerLayout.setVisibility(View.INVISIBLE);
        listView = findViewById(R.id.procedure_listview);
        addprocIV = findViewById(R.id.add_proc_iv);
        saveProcIv = findViewById(R.id.save_proc_iv);
        addProcButton = findViewById(R.id.add_proc_button);
        saveBottom = findViewById(R.id.saveBottom);
        linearBottom = findViewById(R.id.bottom_linear);
        textName = findViewById(R.id.txtName1);
        procedureCount = findViewById(R.id.procedure_count_tv);
        addProcedureIV = findViewById(R.id.addProcedureIV);
        create_new_button = findViewById(R.id.create_new_button);
        add_iv = findViewById(R.id.add_iv);
        continue_iv = findViewById(R.id.continue_iv);
        showcaseHint = findViewById(R.id.showcaseHint);
        textTitle = findViewById(R.id.jobcard_title);
        textDescription = findViewById(R.id.jobcard_description);
        layoutHeader = findViewById(R.id.layoutHeader);
        showMoreTv = findViewById(R.id.show_more_tv);
        descriptionLinear = findViewById(R.id.descriptionLinear);
        descriptionTv1 = findViewById(R.id.descriptionTv);
        showMoreLayout = findViewById(R.id.show_more_layout);
        descEditIV = findViewById(R.id.desc_edit_iv);
        parentTop = findViewById(R.id.frame_parent);
        relativeParent = findViewById(R.id.linear_parent);
        textHeading = findViewById(R.id.txtHeadingJCB);
        titleRelative = findViewById(R.id.relative_title);
        titleEditIv = findViewById(R.id.title_edit);
        titleShowTv = findViewById(R.id.text_title);
        saveTextview = findViewById(R.id.save_tv);
        addProcTV = findViewById(R.id.add_proc_tv);
        addButtonIV = findViewById(R.id.plus_iv);
        saveButtonIv = findViewById(R.id.save_iv);
        addprocIvLinear = findViewById(R.id.add_proc_iv_linear);
        saveProcIvLinear = findViewById(R.id.save_proc_iv_linear);
        assignProcLinear = findViewById(R.id.assign_proc_iv_linear);
        myContextWrapper = new MyContextWrapper(getBaseContext());
        // Stores the status bar height so it can be read back a few lines below through
        // Preferences.getStatusHeight when computing the usable screen height.
        Preferences.setStatusHeight(this, myContextWrapper.getStatusBarHeight());
        textProcedure = findViewById(R.id.txtProcedure);
        titleTv = findViewById(R.id.procedure_title);
        descriptionTv = findViewById(R.id.procedure_description);
        shortDescriptionET = findViewById(R.id.procedure_short_description);
        messageBodyTv = findViewById(R.id.message_body);
        delayTimeTv = findViewById(R.id.delay_time);
        hintTextTv = findViewById(R.id.hint_text);
        videoDurationET = findViewById(R.id.video_duration_et);
        regexTv = findViewById(R.id.regex_text);
        procedureContainer = findViewById(R.id.procedureContainer);
        customerContainer = findViewById(R.id.customerContainer);

        // Caps the procedure title at 25 characters: pasting 30 characters keeps the first 25,
        // moves the cursor to the end and shows a toast. The setText inside afterTextChanged fires
        // the watcher again, but the length is then exactly 25, so it does not loop.
        titleTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 25) {
                    titleTv.setText(titleTv.getText().toString().substring(0, 25));
                    titleTv.setSelection(titleTv.getText().length());
                    Toast.makeText(JobCardCreatorActivity.this, R.string.job_card_title_toast, Toast.LENGTH_LONG).show();
                }
            }
        });
        // In right-to-left layouts the back arrow uses the "next" drawable so it still points
        // toward the leading edge.
        if (isRTL) {
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.arrow_next));
        } else {
            imageLeft.setImageDrawable(this.getDrawable(R.drawable.arrow_pre));
        }


        // Multi-line fields inside scrollView ask the parent not to intercept touches so the field
        // can scroll its own text; returning false lets the EditText still receive the event for
        // cursor placement and focus. The same pattern repeats for the other long fields below.
        descriptionTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        shortDescriptionET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        messageBodyTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        regexTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        videoDurationET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        imageProcedure = findViewById(R.id.imageProcedure);
        checkBoxLinear = findViewById(R.id.check_box_linear);
        canSkipCB = findViewById(R.id.canSkip);
        needLocCB = findViewById(R.id.needLoc);
        isHtmlCB = findViewById(R.id.isHtml);
        isMultiImages = findViewById(R.id.isMultiImageCB);
        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);
        layoutMSG = findViewById(R.id.layoutMSG);
        layoutMSC = findViewById(R.id.layoutMSC);
        layoutRGX = findViewById(R.id.layoutRGX);
        addOptionTV = findViewById(R.id.text);
        listOption = findViewById(R.id.optionList);
        addOptions = findViewById(R.id.addOptions);
        okButton = findViewById(R.id.ok_buton);
        buttonLayout = findViewById(R.id.buttonLayout);


        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        notes = findViewById(R.id.notes);
        address = findViewById(R.id.cust_address_et);
        cancel = findViewById(R.id.cancelButtonCus);
        save = findViewById(R.id.saveButtonCus);
        // Same touch pattern as above, but for the customer form, whose fields sit inside
        // scrollCustomer rather than scrollView.
        notes.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                scrollCustomer.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        address.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                scrollCustomer.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Missing extras fall back to 0, null or false; MCODE and SCODE later decide the new job
        // card's type, and FILENAME is passed to EditTemplateManager when an existing template is
        // updated.
        if (getIntent() != null) {

            tid = getIntent().getIntExtra("TID", 0);
            mid = getIntent().getIntExtra("MID", 0);
            sid = getIntent().getIntExtra("SID", 0);
            mCode = getIntent().getStringExtra("MCODE");
            sCode = getIntent().getStringExtra("SCODE");
            fileName = getIntent().getStringExtra("FILENAME");
            IsEditJobCard = getIntent().getBooleanExtra("IsJobCardBuilder", false);
        }


        Typeface katibeh = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.ttf");
        // The hint text is hint_one, three spaces, hint_two, one space, hint_three, three spaces,
        // hint_four. The icon spans below each replace one character: the middle of the three
        // spaces after hint_one (delete icon) and after hint_three (sort icon). If hint_one were
        // five characters at index 0, the delete icon would cover index 6.
        String mS = getString(R.string.caa_hint_one) + "   " + getString(R.string.caa_hint_two) + " " + getString(R.string.caa_hint_three) + "   " + getString(R.string.caa_hint_four);
        Drawable d = getResources().getDrawable(R.drawable.delete_ic);
        // Drawables given to an ImageSpan must have bounds set, otherwise they draw with zero
        // size; both icons are drawn 32 by 32 pixels.
        d.setBounds(0, 0, 32, 32);
        ImageSpan span = new ImageSpan(d);
        Drawable d1 = getResources().getDrawable(R.drawable.sort);
        d1.setBounds(0, 0, 32, 32);
        ImageSpan span1 = new ImageSpan(d1);
        SpannableStringBuilder ssb = new SpannableStringBuilder(mS);
        // The custom typeface covers the whole string; SPAN_INCLUSIVE_EXCLUSIVE means text
        // inserted at the start inherits the font but text appended at the end does not.
        ssb.setSpan(new CustomTypefaceSpan("", katibeh), 0, mS.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(span, mS.indexOf(getString(R.string.caa_hint_one)) + String.valueOf(getString(R.string.caa_hint_one)).length() + 1, mS.indexOf(getString(R.string.caa_hint_one)) + String.valueOf(getString(R.string.caa_hint_one)).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(span1, mS.indexOf(getString(R.string.caa_hint_three)) + String.valueOf(getString(R.string.caa_hint_three)).length() + 1, mS.indexOf(getString(R.string.caa_hint_three)) + String.valueOf(getString(R.string.caa_hint_three)).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        showcaseHint.setText(ssb);

        // height is the screen height minus 45 dp and minus the status bar, with 25 dp standing in
        // for the status bar when the stored height is 0. At density 3 on a 1920 px screen with a
        // 75 px status bar: 1920 - 135 - 75 = 1710.
        int statusHeight = Preferences.getStatusHeight(this);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (statusHeight > 0) {
            height = dm.heightPixels - dpToPx(45) - statusHeight;
        } else {
            height = dm.heightPixels - dpToPx(45) - dpToPx(25);
        }

        font = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.buttonText));
        cancel.setTypeface(font);
        save.setTypeface(font);
        // Upper limit for the expanded header: with height 1710 at density 3, 1710 - 117 - 750 =
        // 843 px. The line-count runnables clamp expandValue to this so a long description cannot
        // push the header past it.
        expandTop = height - dpToPx(39) - dpToPx(250);
        // Builder mode titles the screen create or edit and shows the drag and delete hint; the
        // other mode titles it assign and hides the hint.
        if (Preferences.getBuilder(this)) {
            toolBarName = getString(R.string.caa_create_job_card);
            if (IsEditJobCard) {
                toolBarName = getString(R.string.caa_edit_job_card);
            }
            showcaseHint.setVisibility(View.VISIBLE);
        } else {
            toolBarName = getString(R.string.caa_assign_job_card);
            showcaseHint.setVisibility(View.GONE);
        }

        textHeading.setText(toolBarName);

        if (mid != 0) {
            moduleId = mid;
        }
        if (sid != 0) {
            stationId = sid;
        }

        abilityTypeAdapter = new AbilityTypeAdapter(this);

        fillRegexList();

        regexAdapter = new RegexAdapter(this, R.layout.custom_regex_item, mRegexList);

        // Runs once after the first layout pass, because getMeasuredWidth is 0 before layout;
        // removing the listener inside the callback stops it from firing on every later layout.
        linearBottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                linearBottom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                widths = linearBottom.getMeasuredWidth();
            }
        });

        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        if (Preferences.getBuilder(this)) {
            TAG = "JobcardCreateScreen";
            AppLogger.addLog("PageView ", Preferences.getUserId(this), co.quanetro.apputils.Methods.getAppVersion(this), "PageName " + TAG, "");

            // A fresh card is created first so mJobCard is never null in builder mode; the edit
            // branch below replaces it with the held card when one exists.
            mJobCard = new JobCard();
            activityTag = "createNew";

            // SCODE takes precedence over MCODE as the job card type; if both are null or empty
            // the type is left unset.
            if (sCode != null && !sCode.isEmpty()) {
                mJobCard.setType(sCode);
            } else if (mCode != null && !mCode.isEmpty()) {
                mJobCard.setType(mCode);
            }
            // Builder mode hides the continue arrow and the bottom bar (isListEmpty reveals the
            // bar once the list has items) and shows the add-procedure and save icons.
            continue_iv.setVisibility(View.GONE);
            saveButtonIv.setVisibility(View.VISIBLE);
            linearBottom.setVisibility(View.GONE);
            addProcedureIV.setVisibility(View.VISIBLE);
            addButtonIV.setImageResource(R.drawable.plus);
            saveButtonIv.setImageResource(R.drawable.save);
            descEditIV.setVisibility(View.VISIBLE);
            mAdpater = new ProcedureListAdapter(this, this);
            saveTextview.setText(getString(R.string.caa_save));
            titleRelative.setVisibility(View.GONE);
            textTitle.setVisibility(View.VISIBLE);
            descriptionLinear.setVisibility(View.GONE);
            textDescription.setVisibility(View.VISIBLE);
            // These tags are the component ids that loadShowCase resolves through findViewWithTag,
            // so the showcase can point at these exact views.
            addProcedureIV.setTag("10012");
            saveButtonIv.setTag("10013");

            // Edit mode starts from the card stored in JobCardHolder and shows the stored title
            // and description in the read-only views; if the holder is empty it falls back to a
            // blank card and an empty adapter.
            if (IsEditJobCard) {
                mJobCard = JobCardHolder.getInstance().getJobCard();
                textDescription.setVisibility(View.GONE);
                descriptionLinear.setVisibility(View.VISIBLE);
                saveTextview.setText(getString(R.string.caa_update));
                add_iv.setTag("10016");
                textTitle.setVisibility(View.GONE);
                titleRelative.setVisibility(View.VISIBLE);
                if (mJobCard == null) {
                    mJobCard = new JobCard();
                    mAdpater = new ProcedureListAdapter(this, this);
                } else {

                    // Carrying the customer over means an edited template keeps it when mJobCard
                    // is serialised in saveJobcard.
                    customer = mJobCard.getCustomer();

                    if (mJobCard.getTitle() != null) {
                        titleShowTv.setText(Methods.getStringFormatA(mJobCard.getTitle()));
                        textTitle.setText(Methods.getStringFormatA(mJobCard.getTitle()));
                    }
                    if (mJobCard.getDescription() != null) {
                        descriptionTv1.setText(Methods.getStringFormatA(mJobCard.getDescription()));
                        textDescription.setText(Methods.getStringFormatA(mJobCard.getDescription()));
                    }
                    if (mJobCard.getProcedures() != null && mJobCard.getProcedures().size() > 0) {
                        mAdpater = new ProcedureListAdapter(this, this, mJobCard.getProcedures());
                    } else {
                        mAdpater = new ProcedureListAdapter(this, this);
                    }
                }

                // poll until the job card has been edited, then show the save/create buttons
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (IsEdited) {
                            handler.removeCallbacks(mRunnable);
                            // Once an edit has happened, save and create-new each get weight 0.5
                            // so they split the bottom bar, and the showcase is requested for the
                            // save-type components only.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.5);
                            saveBottom.setLayoutParams(params);
                            create_new_button.setLayoutParams(params);
                            loadShowCase(true, false);
                        } else {
                            // Reposts itself every delay (2000 ms) until IsEdited becomes true;
                            // onDestroy removes it if the user never edits.
                            handler.postDelayed(this, delay);
                        }
                    }
                };

                handler.postDelayed(mRunnable, delay);
            }

        } else {
            TAG = "JobcardAssignScreen";
            AppLogger.addLog("PageView ", Preferences.getUserId(this), co.quanetro.apputils.Methods.getAppVersion(this), "PageName " + TAG, "");
            activityTag = "assign";
            // In assign mode the add button becomes an add-customer button; its click handler
            // below launches AddCustomerActivity instead of the procedure picker.
            addButtonIV.setImageResource(R.drawable.add_customer);
            // The same continue arrow is used in both directions; in right-to-left layouts it is
            // rotated 180 degrees instead of swapped.
            if (co.quanetro.apputils.Methods.isRTL(this)) {
                continue_iv.setImageResource(R.drawable.continue_arrow);
                continue_iv.setRotation(180);
            } else
                continue_iv.setImageResource(R.drawable.continue_arrow);
            continue_iv.setVisibility(View.VISIBLE);
            saveButtonIv.setVisibility(View.GONE);
            addProcedureIV.setVisibility(View.GONE);
            descEditIV.setVisibility(View.GONE);
            titleRelative.setVisibility(View.VISIBLE);
            textTitle.setVisibility(View.GONE);
            descriptionLinear.setVisibility(View.VISIBLE);
            textDescription.setVisibility(View.GONE);
            // Removing the compound drawables and hiding titleEditIv leaves title and description
            // purely read-only in assign mode.
            descriptionTv1.setCompoundDrawables(null, null, null, null);
            titleEditIv.setVisibility(View.GONE);

            mJobCard = JobCardHolder.getInstance().getJobCard();
            addButtonIV.setTag("10010");
            continue_iv.setTag("10011");

            if (mJobCard == null) {
                mJobCard = new JobCard();
                mAdpater = new ProcedureListAdapter(this, this);
            } else {
                customer = mJobCard.getCustomer();

                // The customer's name replaces the button text only when both first and last names
                // are non-blank; a customer with a blank last name still shows the add-customer
                // label.
                if (customer != null) {
                    if (customer.getFirstName() != null && !customer.getFirstName().trim().isEmpty() && customer.getLastName() != null && !customer.getLastName().trim().isEmpty()) {
                        addProcTV.setText(customer.getFirstName() + " " + customer.getLastName());

                    } else {
                        addProcTV.setText(getString(R.string.caa_add_customer));
                    }

                } else {
                    addProcTV.setText(getString(R.string.caa_add_customer));
                }

                if (mJobCard.getTitle() != null) {
                    titleShowTv.setText(Methods.getStringFormatA(mJobCard.getTitle()));
                }
                if (mJobCard.getDescription() != null) {
                    descriptionTv1.setText(Methods.getStringFormatA(mJobCard.getDescription()));
                }
                if (mJobCard.getProcedures() != null && mJobCard.getProcedures().size() > 0) {
                    mAdpater = new ProcedureListAdapter(this, this, mJobCard.getProcedures());
                } else {
                    mAdpater = new ProcedureListAdapter(this, this);
                }
            }

            // Posted so it runs after the text view has laid out and getLineCount is valid.
            // expandValue becomes lines times 17 dp plus 110 dp, clamped to expandTop: at density
            // 3 with five lines, 5 * 51 + 330 = 585, below 843, so 585. Show more appears only
            // above two lines.
            descriptionTv1.post(new Runnable() {
                @Override
                public void run() {
                    lineCount = descriptionTv1.getLineCount();
                    int lineHeight = dpToPx(17);
                    int temp = lineCount * lineHeight + dpToPx(110);
                    if (temp < expandTop) {
                        expandValue = temp;
                    } else {
                        expandValue = expandTop;
                    }
                    if (lineCount > 2) {
                        showMoreLayout.setVisibility(View.VISIBLE);
                    } else {
                        showMoreLayout.setVisibility(View.GONE);
                    }
                    if (isExpand) {
                        descriptionTv1.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        descriptionTv1.setMaxLines(2);
                    }

                }
            });
            saveTextview.setText(getString(R.string.caa_continue));
        }

        // When the title loses focus, non-blank text switches to the read-only display; blank or
        // whitespace-only text is cleared so the field shows its hint again.
        textTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (textTitle.getText().toString().trim().length() > 0) {
                        textTitle.setVisibility(View.GONE);
                        titleRelative.setVisibility(View.VISIBLE);
                        titleShowTv.setText(Methods.getStringFormatA(textTitle.getText().toString().trim()));
                    } else {
                        textTitle.setText(null);
                    }
                }
            }
        });

        // Same swap for the description, after which the post recomputes the expanded height and
        // the show-more state from the new line count, as in the assign-mode runnable.
        textDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (textDescription.getText().toString().trim().length() > 0) {
                        textDescription.setVisibility(View.GONE);
                        descriptionLinear.setVisibility(View.VISIBLE);
                        // Max lines is lifted first so the post sees the full wrapped line count
                        // rather than the two-line limit.
                        descriptionTv1.setMaxLines(Integer.MAX_VALUE);
                        descriptionTv1.setText(Methods.getStringFormatA(textDescription.getText().toString().trim()));
                        descriptionTv1.post(new Runnable() {
                            @Override
                            public void run() {
                                lineCount = descriptionTv1.getLineCount();
                                int lineHeight = dpToPx(17);
                                int temp = lineCount * lineHeight + dpToPx(110);
                                if (temp < expandTop) {
                                    expandValue = temp;
                                } else {
                                    expandValue = expandTop;
                                }
                                if (lineCount > 2) {
                                    showMoreLayout.setVisibility(View.VISIBLE);
                                } else {
                                    showMoreLayout.setVisibility(View.GONE);
                                }
                                if (isExpand) {
                                    descriptionTv1.setMaxLines(Integer.MAX_VALUE);
                                } else {
                                    descriptionTv1.setMaxLines(2);
                                }
                            }
                        });
                    } else {
                        textDescription.setText(null);
                    }
                }
            }
        });


        // Each of these focus listeners turns whitespace-only input into null text when the field
        // loses focus, so validateFields and the hints treat it the same as an empty field. The
        // same pattern covers every procedure field and every customer field below.
        titleTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (titleTv.getText().toString().trim().length() <= 0) {
                        titleTv.setText(null);
                    }
                }
            }
        });

        descriptionTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (descriptionTv.getText().toString().trim().length() <= 0) {
                        descriptionTv.setText(null);
                    }
                }
            }
        });


        shortDescriptionET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (shortDescriptionET.getText().toString().trim().length() <= 0) {
                        shortDescriptionET.setText(null);
                    }
                }
            }
        });

        messageBodyTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (messageBodyTv.getText().toString().trim().length() <= 0) {
                        messageBodyTv.setText(null);
                    }
                }
            }
        });

        hintTextTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (hintTextTv.getText().toString().trim().length() <= 0) {
                        hintTextTv.setText(null);
                    }
                }
            }
        });


        videoDurationET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (videoDurationET.getText().toString().trim().length() <= 0) {
                        videoDurationET.setText(null);
                    }
                }
            }
        });


        regexTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (regexTv.getText().toString().trim().length() <= 0) {
                        regexTv.setText(null);
                    }
                }
            }
        });


        delayTimeTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (delayTimeTv.getText().toString().trim().length() <= 0) {
                        delayTimeTv.setText(null);
                    }
                }
            }
        });

        // Customer form fields follow the same blank-to-null rule on focus loss.
        firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (firstName.getText().toString().trim().length() <= 0) {
                        firstName.setText(null);
                    }
                }
            }
        });
        lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (lastName.getText().toString().trim().length() <= 0) {
                        lastName.setText(null);
                    }
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (email.getText().toString().trim().length() <= 0) {
                        email.setText(null);
                    }
                }
            }
        });

        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (phone.getText().toString().trim().length() <= 0) {
                        phone.setText(null);
                    }
                }
            }
        });

        notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (notes.getText().toString().trim().length() <= 0) {
                        notes.setText(null);
                    }
                }
            }
        });

        address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (address.getText().toString().trim().length() <= 0) {
                        address.setText(null);
                    }
                }
            }
        });

        // Toggles the description header: collapsing animates relativeParent from expandValue down
        // to 130 dp with two lines, expanding animates from 130 dp up to expandValue with all
        // lines. expandValue must already have been set by a line-count runnable, or the animation
        // uses 0.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Showmore", "");
                if (isExpand) {
                    showMoreTv.setText(getString(R.string.caa_show_more));
                    descriptionTv1.setMaxLines(2);
                    animateView1(relativeParent, expandValue, dpToPx(130), false);
                    isExpand = false;
                } else {
                    showMoreTv.setText(getString(R.string.caa_show_less));
                    descriptionTv1.setMaxLines(Integer.MAX_VALUE);
                    animateView1(relativeParent, dpToPx(130), expandValue, false);
                    isExpand = true;
                }

            }
        });

        // Title and description editing handlers are attached only in builder mode, so in assign
        // mode the title and description cannot be edited.
        if (Preferences.getBuilder(this)) {
            titleEditIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  title edit", "");
                    textTitle.setVisibility(View.VISIBLE);
                    titleRelative.setVisibility(View.GONE);
                    textTitle.requestFocus();
                    if (IsEditJobCard) {
                        IsEdited = true;
                        if (mJobCard != null) {
                            if (mJobCard.getTitle() != null) {
                                // Restores the raw stored title rather than the formatted text
                                // shown in titleShowTv, so editing starts from the saved value.
                                textTitle.setText(mJobCard.getTitle());
                            }
                        }
                    }

                }
            });


            // Tapping the description text reopens the editable field and resets the show-more
            // state; outside edit mode it also animates the header back to 130 dp so the editor
            // has room.
            descriptionTv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textDescription.setVisibility(View.VISIBLE);
                    descriptionLinear.setVisibility(View.GONE);
                    textDescription.requestFocus();
                    showMoreLayout.setVisibility(View.GONE);
                    showMoreTv.setText(getString(R.string.caa_show_more));
                    descriptionTv1.setMaxLines(2);
                    if (!IsEditJobCard) {
                        animateView1(relativeParent, expandValue, dpToPx(130), false);
                        isExpand = false;
                    }
                }
            });

            descEditIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  description edit", "");
                    textDescription.setVisibility(View.VISIBLE);
                    descriptionLinear.setVisibility(View.GONE);
                    textDescription.requestFocus();
                    showMoreLayout.setVisibility(View.GONE);
                    // This handler sets the label to show less while the tap on the description
                    // itself sets show more; the label is reset to match on the next show-more
                    // toggle.
                    showMoreTv.setText(getString(R.string.caa_show_less));
                    descriptionTv1.setMaxLines(2);
                    if (IsEditJobCard) {
                        IsEdited = true;
                        if (mJobCard != null) {
                            if (mJobCard.getDescription() != null) {
                                textDescription.setText(mJobCard.getDescription());
                            }
                        }
                    } else {
                        animateView1(relativeParent, expandValue, dpToPx(130), false);
                        isExpand = false;
                    }
                }
            });
        }
        // The drag list reports only the end of a drag; a move to a different position in edit
        // mode counts as an edit so the update button can appear.
        listView.getRecyclerView().setVerticalScrollBarEnabled(false);
        listView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition && IsEditJobCard) {
                    IsEdited = true;
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(this));

        listView.setAdapter(mAdpater, true);
        listView.setCanDragHorizontally(false);
        listView.setCanNotDragAboveTopItem(false);
        // Passing null keeps the drag list's default drag item rather than a custom drag view.
        listView.setCustomDragItem(null);
        // Sets the count label, list height and bottom-bar layout for whatever the adapter starts
        // with.
        isListEmpty();

        // Create-new saves the current card as a brand-new template; setting isTappedCreateNew
        // first makes addTemplate choose the add path even in edit mode.
        create_new_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferences.getBuilder(JobCardCreatorActivity.this)) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Save Jobcard", "");
                    isTappedCreateNew = true;
                    saveJobcard();
                }
            }
        });

        // Clearing focus first lets the title and description focus listeners commit their text
        // before the ability grid opens; isUpdated and isDismmissed are set here as well.
        addProcedureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferences.getBuilder(JobCardCreatorActivity.this)) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Add  procedure", "");
                    textTitle.clearFocus();
                    textDescription.clearFocus();
                    addprocIvLinear.setVisibility(View.GONE);
                    isUpdated = true;
                    isDismmissed = true;
                    showPopupType(true);
                }
            }
        });

        // The same bottom button opens the ability grid in builder mode, or AddCustomerActivity in
        // assign mode with request code 1, which onActivityResult matches.
        addProcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferences.getBuilder(JobCardCreatorActivity.this)) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Add  procedure", "");
                    textTitle.clearFocus();
                    textDescription.clearFocus();
                    addprocIvLinear.setVisibility(View.GONE);
                    isUpdated = true;
                    isDismmissed = true;
                    showPopupType(true);
                } else {
                    Intent i = new Intent(JobCardCreatorActivity.this, AddCustomerActivity.class);
                    startActivityForResult(i, 1);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        // Tapping the blurred background dismisses the procedure editor without saving and
        // refreshes the count and layout.
        blurLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isListEmpty();
                fadeOut(blurLayout);
                isActivity = true;
            }
        });

        customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOut(customerLayout);
                isActivity = true;
            }
        });

        // In builder mode this saves the template. In assign mode it proceeds only with a customer
        // attached and with network both enabled and available; otherwise it shows the
        // no-connection view (skipped if the activity is finishing) or a customer-details toast.
        saveBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferences.getBuilder(JobCardCreatorActivity.this)) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Save Jobcard", "");
                    saveJobcard();


                } else {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Assign JobCard", "");
                    if (mJobCard.getCustomer() != null) {
                        if (Network.isNetworkEnabled(JobCardCreatorActivity.this) && Network.isNetworkAvailable(JobCardCreatorActivity.this)) {
                            onAssign();
                        } else {
                            if (!isFinishing()) {
                                Network.showNoConnection(JobCardCreatorActivity.this, null, parentLayout, true, getWindow());
                            }
                        }
                    } else {
                        Toast.makeText(JobCardCreatorActivity.this, getString(R.string.customer_details), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // In edit mode the button-type showcase components are requested here; save-type ones wait
        // until the first edit.
        loadShowCase(false, IsEditJobCard);
    }

    // Checks in order title, description, then at least one procedure, showing the first failing
    // message. A file named from the current time is produced by Methods.getFile from mJobCard and
    // uploaded through addTemplate; a null file produces the unknown-error toast.
    private void saveJobcard() {
        String title = Methods.getStringFormatA(textTitle.getText().toString().trim());
        String desc = Methods.getStringFormatA(textDescription.getText().toString().trim());
        if (title.isEmpty()) {
            Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_empty_title), Toast.LENGTH_SHORT).show();
        } else if (desc.isEmpty()) {
            Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_empty_desc), Toast.LENGTH_SHORT).show();
        } else if (mAdpater != null && mAdpater.getBaseClassListSize() > 0) {
            String jobCardName = String.valueOf(Methods.fromMilliTo(System.currentTimeMillis()));
            mJobCard.setTitle(title);
            mJobCard.setDescription(desc);
            // The adapter's list becomes the card's procedures, so drag order in the list is the
            // order the template stores.
            mJobCard.setProcedures(mAdpater.getBaseClassList());
            File file = Methods.getFile(this, jobCardName, mJobCard);
            if (file != null) {
                addTemplate(file, title, desc);
            } else {
                Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_procedure_limit), Toast.LENGTH_SHORT).show();
        }
    }

    // Passes the card to RoleListActivity through the JobCardHolder singleton instead of as an
    // extra; when nothing changed (isUpdated false) the holder is cleared to null. The identifying
    // ids and the chosen customer travel as extras.
    public void onAssign() {
        Intent i = new Intent(JobCardCreatorActivity.this, RoleListActivity.class);
        if (isUpdated) {
            JobCardHolder.getInstance().setJobCard(mJobCard);
        } else {
            JobCardHolder.getInstance().setJobCard(null);
        }
        i.putExtra("TID", tid);
        i.putExtra("MID", moduleId);
        i.putExtra("SID", stationId);
        i.putExtra("MCODE", mCode);
        i.putExtra("SCODE", sCode);
        i.putExtra("CustomerName", customerDetails);
        i.putExtra("RID", leadId);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }


    // Tapping a procedure opens it for editing only in builder mode; in the other mode the tap
    // does nothing.
    @Override
    public void onItemClick(int position) {
        if (Preferences.getBuilder(this)) {
            if (IsEditJobCard) {
                IsEdited = true;
            }
            showPopupEdit(mAdpater.getItem(position), position);
        }
    }

    // Called by the procedure adapter when its list changes; in edit mode this counts as an edit,
    // and the count, height and bottom bar are refreshed.
    @Override
    public void onUpdated() {
        if (IsEditJobCard) {
            IsEdited = true;
        }
        isListEmpty();
    }

    // Both modes behave the same: with no overlay open, a non-cancelable dialog asks before
    // finishing; with an overlay open, the keyboard is hidden, any visible overlay fades out and
    // isActivity is reset. The builder branch also logs the tap.
    public void onBack() {
        if (Preferences.getBuilder(this)) {
            AppLogger.addLog("ButtonClick", Preferences.getUserId(this), co.quanetro.apputils.Methods.getAppVersion(this), "PageName - " + TAG + " ButtonTapped - Back", "");
            if (isActivity) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertTheme);
                builder.setTitle(getString(R.string.caa_confirm_submission)).setMessage(getString(R.string.caa_lose_data)).setCancelable(false).setPositiveButton(getString(R.string.caa_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        overridePendingTransition(com.quanetro.procedures.R.anim.left_in, com.quanetro.procedures.R.anim.right_out);
                    }
                }).setNegativeButton(getString(R.string.caa_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                isListEmpty();
                hideKeyboard(this);
                if (blurLayout.getVisibility() == View.VISIBLE)
                    fadeOut(blurLayout);
                if (customerLayout.getVisibility() == View.VISIBLE)
                    fadeOut(customerLayout);
                isActivity = Boolean.valueOf(true);
            }

        } else {
            if (isActivity) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertTheme);
                builder.setTitle(getString(R.string.caa_confirm_submission)).setMessage(R.string.caa_lose_data).setCancelable(false).setPositiveButton(getString(R.string.caa_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        overridePendingTransition(com.quanetro.procedures.R.anim.left_in, com.quanetro.procedures.R.anim.right_out);
                    }
                }).setNegativeButton(getString(R.string.caa_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                isListEmpty();
                hideKeyboard(this);
                if (blurLayout.getVisibility() == View.VISIBLE)
                    fadeOut(blurLayout);
                if (customerLayout.getVisibility() == View.VISIBLE)
                    fadeOut(customerLayout);
                isActivity = Boolean.valueOf(true);
            }
        }
    }

    // While the result popup is open the back key is ignored entirely.
    @Override
    public void onBackPressed() {
        if (!isPopupShowing) {
            onBack();
        }
    }

    // The option adapter reports its new row count; isProc true resizes the list without scrolling
    // the form back to the top.
    @Override
    public void onDataChanged(int size) {
        setListOptionHeightBasedOnChildren(size, true);

    }

    // The isFinishing guard avoids showing a popup on an activity that is closing.
    // isTappedCreateNew is cleared so a later failure popup behaves as for a plain save.
    @Override
    public void onTemplateSuccess(int jobCardId) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            isTappedCreateNew = false;
            showResultPopup(true, null, jobCardId);
        }

    }

    @Override
    public void onTemplateError(String errorMsg, int errorCode) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            showResultPopup(false, errorMsg, errorCode);
        }
    }

    // Maps a procedure type code to its icon; any code not listed falls back to the default image.
    // The type must be non-null, because a switch on a null String throws NullPointerException.
    private int getImgRes(String procedureType) {
        int imageRes = R.drawable.default_image_ic;
        switch (procedureType) {
            case "TXT":
                imageRes = R.drawable.text;
                break;
            case "NUM":
                imageRes = R.drawable.number;
                break;
            case "IMG":
                imageRes = R.drawable.camera;
                break;
            case "VDO":
                imageRes = R.drawable.video;
                break;
            case "LOC":
                imageRes = R.drawable.location;
                break;
            case "BC":
                imageRes = R.drawable.barcode;
                break;
            case "MSG":
                imageRes = R.drawable.msg;
                break;
            case "MSC":
                imageRes = R.drawable.check;
                break;
            case "SSR":
                imageRes = R.drawable.radio;
                break;
            case "RGX":
                imageRes = R.drawable.regex;
                break;
            case "IMGS":
                imageRes = R.drawable.camera;
                break;
            case "DATE":
                imageRes = R.drawable.date;
                break;
        }
        return imageRes;
    }

    // Maps a type code to its display label; unknown codes give an empty string. IMG and IMGS
    // share the take-image label.
    private String getProcedureText(String procedureType) {
        String mText = "";
        switch (procedureType) {
            case "TXT":
                mText = getString(R.string.caa_text);
                break;
            case "NUM":
                mText = getString(R.string.caa_number);
                break;
            case "IMG":
                mText = getString(R.string.caa_take_image);
                break;
            case "VDO":
                mText = getString(R.string.caa_take_video);
                break;
            case "LOC":
                mText = getString(R.string.caa_pick_location);
                break;
            case "BC":
                mText = getString(R.string.caa_scan_barcode);
                break;
            case "MSG":
                mText = getString(R.string.caa_message);
                break;
            case "MSC":
                mText = getString(R.string.caa_multi_select);
                break;
            case "SSR":
                mText = getString(R.string.caa_single_select);
                break;
            case "RGX":
                mText = getString(R.string.caa_regex);
                break;
            case "IMGS":
                mText = getString(R.string.caa_take_image);
                break;
            case "DATE":
                mText = getString(R.string.caa_pick_date);
                break;
        }
        return mText;
    }

    // Opens the editor overlay for either a new procedure (baseClass null, chosen by grid
    // position) or an existing one. Every field is reset first, then the views for procedureType
    // are shown and filled, and fresh click listeners are attached each time, so each handler
    // captures this call's position and models. Saving goes through updateView, which adds or
    // replaces based on the model's id.
    private void showPopupEdit(BaseClass baseClass, final int position) {
        if (isMultiImages != null) {  // clear the listener left from the previous edit before resetting the check box
            isMultiImages.setOnCheckedChangeListener(null);
        }
        // In builder mode the save and cancel pair is shown; otherwise only an OK button is shown,
        // and the fields are made non-clickable and non-focusable and the check boxes disabled,
        // for read-only viewing.
        if (Preferences.getBuilder(JobCardCreatorActivity.this)) {
            buttonLayout.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);

            textProcedure.setClickable(false);

            titleTv.setClickable(false);
            titleTv.setFocusable(false);

            descriptionTv.setClickable(false);
            descriptionTv.setFocusable(false);

            shortDescriptionET.setClickable(false);
            shortDescriptionET.setFocusable(false);

            messageBodyTv.setClickable(false);
            messageBodyTv.setFocusable(false);

            hintTextTv.setClickable(false);
            hintTextTv.setFocusable(false);

            regexTv.setClickable(false);

            delayTimeTv.setClickable(false);
            delayTimeTv.setFocusable(false);

            videoDurationET.setClickable(false);
            videoDurationET.setFocusable(false);

            canSkipCB.setEnabled(false);
            needLocCB.setEnabled(false);
            isHtmlCB.setEnabled(false);
            isMultiImages.setEnabled(false);
            addOptions.setClickable(false);
            addOptions.setEnabled(false);

        }

        // The check box row defaults to two slots; the image types raise it to three because they
        // also show the multi-image box.
        checkBoxLinear.setWeightSum(2);
        addOptionTV.setText(getString(R.string.caa_add_options));

        textProcedure.setText("");
        titleTv.setText("");
        descriptionTv.setText("");
        shortDescriptionET.setText("");
        messageBodyTv.setText("");
        hintTextTv.setText("");
        regexTv.setText("");
        delayTimeTv.setText("");
        videoDurationET.setText("");
        descriptionTv.setVisibility(View.VISIBLE);

        // Unchecking happens after the previous listener was detached at the top of this method,
        // so no old image toggle fires during the reset.
        canSkipCB.setChecked(false);
        needLocCB.setChecked(false);
        isHtmlCB.setChecked(false);
        isMultiImages.setChecked(false);
        mBaseClass = baseClass;
        // New procedures are chosen by the position tapped in the ability grid, so this mapping
        // must follow the grid adapter's order: position 4, for example, creates a Message model
        // with type MSG. Each type gets the model subclass that the save handler later casts it
        // to.
        if (baseClass == null) {
            switch (position) {
                case 0:
                    procedureType = "IMG";
                    mBaseClass = new BaseClass();
                    break;
                case 1:
                    procedureType = "VDO";
                    mBaseClass = new VideoAbility();
                    break;
                case 2:
                    procedureType = "LOC";
                    mBaseClass = new BaseClass();
                    break;
                case 3:
                    procedureType = "BC";
                    mBaseClass = new BaseClass();
                    break;
                case 4:
                    procedureType = "MSG";
                    mBaseClass = new Message();
                    break;
                case 5:
                    procedureType = "TXT";
                    mBaseClass = new BaseClass();
                    break;
                case 6:
                    procedureType = "NUM";
                    mBaseClass = new BaseClass();
                    break;
                case 7:
                    procedureType = "MSC";
                    mBaseClass = new MultiSelect();
                    break;
                case 8:
                    procedureType = "SSR";
                    mBaseClass = new SingleSelect();
                    break;
                case 9:
                    procedureType = "RGX";
                    mBaseClass = new Regex();
                    break;
                case 10:
                    procedureType = "DATE";
                    mBaseClass = new BaseClass();
                    break;
            }
            // A new procedure's option list starts at wrap-content height and the form scrolls to
            // the top, clearing any height set by a previous edit.
            ViewGroup.LayoutParams par = listOption.getLayoutParams();
            par.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listOption.setLayoutParams(par);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            // For an existing procedure the type comes from the stored model, which may be IMGS
            // even though the grid only offers IMG.
            procedureType = mBaseClass.getType();

        }

        // Threshold 0 lets the preset dropdown open with no text typed; the click and focus
        // listeners below open it on demand.
        regexTv.setAdapter(regexAdapter);
        regexTv.setThreshold(0);

        textProcedure.setText(getProcedureText(procedureType));
        imageProcedure.setImageResource(getImgRes(procedureType));
        regexTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!regexTv.isPopupShowing()) {
                    regexTv.showDropDown();
                }
            }
        });

        regexTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!regexTv.isPopupShowing()) {
                        regexTv.showDropDown();
                    }
                }
            }
        });
        // All type-specific views are hidden first; each branch below reveals only the views its
        // type uses.
        layoutMSG.setVisibility(View.GONE);
        isHtmlCB.setVisibility(View.GONE);
        layoutMSC.setVisibility(View.GONE);
        layoutRGX.setVisibility(View.GONE);
        needLocCB.setVisibility(View.VISIBLE);
        isMultiImages.setVisibility(View.GONE);
        shortDescriptionET.setVisibility(View.GONE);
        videoDurationET.setVisibility(View.GONE); // shown only for VDO

        if (mBaseClass.getTitle() != null) {
            titleTv.setText(mBaseClass.getTitle());
        }
        if (mBaseClass.getDescription() != null) {
            descriptionTv.setText(mBaseClass.getDescription());
        }

        // The flags are nullable Booleans on the model, so a missing value leaves the box
        // unchecked from the reset above.
        if (mBaseClass.getCanSkip() != null) {
            canSkipCB.setChecked(mBaseClass.getCanSkip());
        }
        if (mBaseClass.getNeedLOC() != null) {
            needLocCB.setChecked(mBaseClass.getNeedLOC());
        }
        // fill the type specific views
        if (procedureType.equalsIgnoreCase("MSG")) {
            // The cast relies on MSG procedures being Message instances, which the position
            // mapping above ensures for new ones.
            Message mMessage = (Message) mBaseClass;

            if (mMessage.getMessageBody() != null) {
                messageBodyTv.setText(mMessage.getMessageBody());
            }
            if (mMessage.getDelayTime() != null) {
                delayTimeTv.setText(String.valueOf(mMessage.getDelayTime()));
            }
            if (mMessage.getIsHTML() != null) {
                isHtmlCB.setChecked(mMessage.getIsHTML());
            }
            if (mMessage.getShortDescription() != null) {
                shortDescriptionET.setText(mMessage.getShortDescription());
            }

            layoutMSG.setVisibility(View.VISIBLE);
            isHtmlCB.setVisibility(View.VISIBLE);
            shortDescriptionET.setVisibility(View.VISIBLE);
        } else if (procedureType.equalsIgnoreCase("IMG")) {
            addOptionTV.setText(getString(R.string.add_more_images));
            checkBoxLinear.setWeightSum(3);
            isMultiImages.setChecked(false);
            layoutMSC.setVisibility(View.GONE);
            descriptionTv.setVisibility(View.VISIBLE);
            BaseClass mBaseClass1 = mBaseClass;
            MultipleImages mImages = new MultipleImages();
            List<ImageItems> imageItemsList = mImages.getImageItemsList();
            if (imageItemsList == null) {
                imageItemsList = new ArrayList<>();
            }
            imageListAdapter = new ImageListAdapter(this, this, R.layout.custom_option_item, imageItemsList);
            listOption.setAdapter(imageListAdapter);
            setListOptionHeightBasedOnChildren(imageListAdapter.getCount(), false);
            isMultiImages.setVisibility(View.VISIBLE);
            isMultiImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (imageListAdapter.getImageList() != null && imageListAdapter.getImageList().size() == 0) {
                            imageListAdapter.addOptions();
                            imageListAdapter.addOptions();
                        }
                        if (mBaseClass.getId() != null) {
                            mImages.setId(mBaseClass.getId());
                        }
                        mBaseClass = mImages;
                        descriptionTv.setVisibility(View.GONE);
                        if (descriptionTv.getText() != null && !descriptionTv.getText().toString().equalsIgnoreCase("")) {
                            imageListAdapter.updateFirstElementText(descriptionTv.getText().toString());
                            descriptionTv.setText("");
                        }
                        procedureType = "IMGS";
                        layoutMSC.setVisibility(View.VISIBLE);
                    } else {
                        mBaseClass = mBaseClass1;
                        layoutMSC.setVisibility(View.GONE);
                        procedureType = "IMG";
                        String description = imageListAdapter.getFirstElementText();
                        if (description != null) {
                            descriptionTv.setText(description);
                        }
                        descriptionTv.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else if (procedureType.equalsIgnoreCase("IMGS")) {
            checkBoxLinear.setWeightSum(3);
            isMultiImages.setChecked(true);
            layoutMSC.setVisibility(View.VISIBLE);
            descriptionTv.setVisibility(View.GONE);
            BaseClass mTempBaseClass = mBaseClass;
            MultipleImages mImages = (MultipleImages) mBaseClass;
            List<ImageItems> imageItemsList = mImages.getImageItemsList();
            if (imageItemsList == null) {
                imageItemsList = new ArrayList<>();
            }
            imageListAdapter = new ImageListAdapter(this, this, R.layout.custom_option_item, imageItemsList);
            listOption.setAdapter(imageListAdapter);
            if (imageItemsList.size() == 0) {
                imageListAdapter.addOptions();
                imageListAdapter.addOptions();
            }
            setListOptionHeightBasedOnChildren(imageListAdapter.getCount(), false);
            isMultiImages.setVisibility(View.VISIBLE);
            isMultiImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (imageListAdapter.getImageList() != null && imageListAdapter.getImageList().size() == 0) {
                            imageListAdapter.addOptions();
                            imageListAdapter.addOptions();
                        }
                        if (mBaseClass.getId() != null) {
                            mImages.setId(mBaseClass.getId());
                        }
                        mBaseClass = mImages;
                        procedureType = "IMGS";
                        layoutMSC.setVisibility(View.VISIBLE);
                        descriptionTv.setVisibility(View.GONE);
                        if (descriptionTv.getText() != null && !descriptionTv.getText().toString().equalsIgnoreCase("")) {
                            imageListAdapter.updateFirstElementText(descriptionTv.getText().toString());
                            descriptionTv.setText("");
                        }
                    } else {
                        mBaseClass = mTempBaseClass;
                        layoutMSC.setVisibility(View.GONE);
                        procedureType = "IMG";
                        String description = imageListAdapter.getFirstElementText();
                        if (description != null) {
                            descriptionTv.setText(description);
                        }
                        descriptionTv.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else if (procedureType.equalsIgnoreCase("MSC")) {
            MultiSelect mMultiSelect = (MultiSelect) mBaseClass;
            List<Options> optionsList = mMultiSelect.getOptionList();
            if (optionsList == null) {
                optionsList = new ArrayList<>();
            }
            if (mMultiSelect.getShortDescription() != null) {
                shortDescriptionET.setText(mMultiSelect.getShortDescription());
            }
            optionAdapter = new OptionAdapter(this, this, R.layout.custom_option_item, optionsList, false);
            listOption.setAdapter(optionAdapter);
            layoutMSC.setVisibility(View.VISIBLE);
            shortDescriptionET.setVisibility(View.VISIBLE);
            setListOptionHeightBasedOnChildren(optionAdapter.getCount(), false);
        } else if (procedureType.equalsIgnoreCase("SSR")) {
            SingleSelect mSingleSelect = (SingleSelect) mBaseClass;
            List<Options> optionsList = mSingleSelect.getOptionList();
            if (mSingleSelect.getShortDescription() != null) {
                shortDescriptionET.setText(mSingleSelect.getShortDescription());
            }
            if (optionsList == null) {
                optionsList = new ArrayList<>();
            }
            optionAdapter = new OptionAdapter(this, this, R.layout.custom_option_item, optionsList, true);
            listOption.setAdapter(optionAdapter);
            layoutMSC.setVisibility(View.VISIBLE);
            shortDescriptionET.setVisibility(View.VISIBLE);
            setListOptionHeightBasedOnChildren(optionAdapter.getCount(), false);
        } else if (procedureType.equalsIgnoreCase("RGX")) {
            Regex mRegex = (Regex) mBaseClass;
            if (mRegex.getHintText() != null) {
                hintTextTv.setText(mRegex.getHintText());
            }
            if (mRegex.getRegex() != null) {
                regexTv.setText(mRegex.getRegex());
            }
            layoutRGX.setVisibility(View.VISIBLE);
        } else if (procedureType.equalsIgnoreCase("LOC")) {
            needLocCB.setVisibility(View.GONE);
        } else if (procedureType.equalsIgnoreCase("VDO")) {
            VideoAbility videoAbility = (VideoAbility) mBaseClass;
            if (videoAbility.getDuration() != 0) {
                videoDurationET.setText(String.valueOf(videoAbility.getDuration()));
            }
            videoDurationET.setVisibility(View.VISIBLE);
        }

        // In multi-image mode the add button appends an image row; every other type appends an
        // option row.
        addOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Add options", "");
                if (procedureType.equalsIgnoreCase("IMGS")) {
                    imageListAdapter.addOptions();
                } else {
                    optionAdapter.addOptions();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Cancel", "");
                isListEmpty();
                fadeOut(blurLayout);
                isActivity = Boolean.valueOf(true);
            }
        });
        // Validates the title, and the description unless the type is IMGS, then runs the checks
        // for the current procedureType. Only a passing branch writes the fields into the model,
        // calls updateView and closes the overlay; a failing check shows a toast and leaves the
        // overlay open for correction.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Save", "");
                boolean canSkip = canSkipCB.isChecked();
                boolean needLoc = needLocCB.isChecked();
                AppLogger.addLog("others", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " Canskip " + canSkip + "  NeedLocation " + needLoc, "");
                if (validateFields(titleTv, getString(R.string.caa_empty_title)) && (procedureType.equalsIgnoreCase("IMGS") || validateFields(descriptionTv, getString(R.string.caa_empty_desc)))) {
                    String title = Methods.getStringFormatA(titleTv.getText().toString().trim());
                    String description = Methods.getStringFormatA(descriptionTv.getText().toString().trim());
                    // The message body is required. A delay is required and must be at least 1
                    // when the step cannot be skipped; when it can be skipped the delay may be
                    // left empty and is stored as null.
                    if (procedureType.equalsIgnoreCase("MSG")) {
                        boolean isHtml = isHtmlCB.isChecked();
                        if (validateFields(messageBodyTv, getString(R.string.caa_empty_msg_body))) {
                            String messageBody = Methods.getStringFormatA(messageBodyTv.getText().toString().trim());
                            Message mMessage = (Message) mBaseClass;
                            mMessage.setCanSkip(canSkip);
                            mMessage.setNeedLOC(needLoc);
                            mMessage.setTitle(title);
                            mMessage.setDescription(description);
                            mMessage.setMessageBody(messageBody);
                            mMessage.setIsHTML(isHtml);
                            // The short description is stored only when non-empty, so an earlier
                            // stored value stays when the field is cleared.
                            if (shortDescriptionET != null && shortDescriptionET.getText() != null && !shortDescriptionET.getText().toString().isEmpty()) {
                                mMessage.setShortDescription(shortDescriptionET.getText().toString().trim());
                            }
                            Long delayTime = null;
                            if (delayTimeTv.getText() != null && !delayTimeTv.getText().toString().isEmpty())
                                delayTime = Long.valueOf(delayTimeTv.getText().toString().trim());
                            if (!canSkip) {
                                if (validateFields(delayTimeTv, getString(R.string.caa_empty_msg_duration))) {
                                    if (delayTime != null && delayTime >= 1) {
                                        mMessage.setDelayTime(delayTime);
                                        mMessage.setType(procedureType);
                                        updateView(position, mMessage);
                                        fadeOut(blurLayout);
                                        isActivity = Boolean.valueOf(true);
                                    } else {
                                        Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_min_delay), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                mMessage.setDelayTime(delayTime);
                                mMessage.setType(procedureType);
                                updateView(position, mMessage);
                                fadeOut(blurLayout);
                                isActivity = Boolean.valueOf(true);
                            }
                        }
                    } else if (procedureType.equalsIgnoreCase("IMGS")) {
                        List<ImageItems> imageItemsList = imageListAdapter.getImageList();
                        if (imageItemsList != null && imageItemsList.size() > 1) {
                            boolean isAllowed = true;
                            for (int i = 0; i < imageItemsList.size(); i++) {
                                if ((imageItemsList.get(i).getDescription() == null || imageItemsList.get(i).getDescription().isEmpty())) {
                                    isAllowed = false;
                                }
                            }
                            if (isAllowed) {
                                MultipleImages mMultipleImages = (MultipleImages) mBaseClass;
                                mMultipleImages.setCanSkip(canSkip);
                                mMultipleImages.setNeedLOC(needLoc);
                                mMultipleImages.setTitle(title);
                                mMultipleImages.setDescription(""); // set blank for multi images
                                mMultipleImages.setImageItemsList(imageItemsList);
                                mMultipleImages.setType(procedureType);
                                updateView(position, mMultipleImages);
                                fadeOut(blurLayout);
                                isActivity = Boolean.valueOf(true);
                            } else {
                                Toast.makeText(JobCardCreatorActivity.this, getString(R.string.description_empty), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(JobCardCreatorActivity.this, getString(R.string.required_two_images), Toast.LENGTH_LONG).show();
                        }
                    } else if (procedureType.equalsIgnoreCase("MSC")) {
                        boolean isEmpty = false;
                        boolean optionMore = false;
                        int i = -1;
                        if (descriptionTv.getText().toString().length() < 150) {
                            List<Options> optionList = optionAdapter.getOptionList();
                            if (optionList != null && optionList.size() > 1) {
                                for (int r = 0; r < optionList.size(); r++) {
                                    if (optionList.get(r).getOptionText() == null || optionList.get(r).getOptionText().isEmpty()) {
                                        isEmpty = true;
                                        i = r;
                                        break;
                                    } else if (optionList.get(r).getOptionText() != null) {
                                        if (optionList.get(r).getOptionText().length() > 60) {
                                            optionMore = true;
                                            i = r;
                                            break;
                                        } else if (optionList.get(r).getOptionText().contains("\n")) {
                                            optionList.get(r).setOptionText(optionList.get(r).getOptionText().replaceAll("\n", "").trim());
                                        }
                                    }
                                }
                                if (description.contains("\n")) {
                                    description = description.replaceAll("\n", "").trim();
                                }
                                if (!isEmpty) {
                                    if (!optionMore) {
                                        MultiSelect mMultiSelect = (MultiSelect) mBaseClass;
                                        mMultiSelect.setCanSkip(canSkip);
                                        mMultiSelect.setNeedLOC(needLoc);
                                        mMultiSelect.setTitle(title);
                                        mMultiSelect.setDescription(description);
                                        mMultiSelect.setOptionList(optionList);
                                        if (shortDescriptionET != null && shortDescriptionET.getText() != null && !shortDescriptionET.getText().toString().isEmpty()) {
                                            mMultiSelect.setShortDescription(shortDescriptionET.getText().toString().trim());
                                        }
                                        mMultiSelect.setType(procedureType);
                                        updateView(position, mMultiSelect);
                                        fadeOut(blurLayout);
                                        isActivity = Boolean.valueOf(true);
                                    } else {
                                        Toast.makeText(JobCardCreatorActivity.this, getString(R.string.check_box_option_more_than) + (i + 1), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_empty_option_text), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_option_limit), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(JobCardCreatorActivity.this, R.string.desc_more_than, Toast.LENGTH_LONG).show();
                        }
                    } else if (procedureType.equalsIgnoreCase("SSR")) {
                        boolean isEmpty = false;
                        boolean optionMore = false;
                        int i = -1;

                        if (descriptionTv.getText().toString().length() < 150) {
                            List<Options> optionList = optionAdapter.getOptionList();
                            if (optionList != null && optionList.size() > 1) {
                                for (int r = 0; r < optionList.size(); r++) {
                                    if (optionList.get(r).getOptionText() == null || optionList.get(r).getOptionText().isEmpty()) {
                                        isEmpty = true;
                                        i = r;
                                        break;
                                    } else if (optionList.get(r).getOptionText() != null) {
                                        if (optionList.get(r).getOptionText().length() > 60) {
                                            optionMore = true;
                                            i = r;
                                            break;
                                        } else if (optionList.get(r).getOptionText().contains("\n")) {
                                            optionList.get(r).setOptionText(optionList.get(r).getOptionText().replaceAll("\n", "").trim());
                                        }
                                    }
                                }
                                if (description.contains("\n")) {
                                    description = description.replaceAll("\n", "").trim();
                                }
                                if (!isEmpty) {
                                    if (!optionMore) {
                                        SingleSelect mSingleSelect = (SingleSelect) mBaseClass;
                                        mSingleSelect.setCanSkip(canSkip);
                                        mSingleSelect.setNeedLOC(needLoc);
                                        mSingleSelect.setTitle(title);
                                        mSingleSelect.setDescription(description);
                                        mSingleSelect.setOptionList(optionList);
                                        if (shortDescriptionET != null && shortDescriptionET.getText() != null && !shortDescriptionET.getText().toString().isEmpty()) {
                                            mSingleSelect.setShortDescription(shortDescriptionET.getText().toString().trim());
                                        }
                                        mSingleSelect.setType(procedureType);
                                        updateView(position, mSingleSelect);
                                        fadeOut(blurLayout);
                                        isActivity = Boolean.valueOf(true);
                                    } else {
                                        Toast.makeText(JobCardCreatorActivity.this, getString(R.string.option_more_than) + (i + 1), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_empty_option_text), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_option_limit), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(JobCardCreatorActivity.this, R.string.desc_more_than, Toast.LENGTH_LONG).show();
                        }
                    } else if (procedureType.equalsIgnoreCase("RGX")) {
                        Regex mRegex = (Regex) mBaseClass;
                        mRegex.setCanSkip(canSkip);
                        mRegex.setNeedLOC(needLoc);
                        mRegex.setTitle(title);
                        mRegex.setDescription(description);
                        if (validateFieldReg(regexTv, getString(R.string.caa_choose_regex))) {
                            String regex = regexTv.getText().toString().trim();
                            if (validateRegex(regex)) {
                                String hintText = hintTextTv.getText().toString().trim();
                                if (validateFields(hintTextTv, getString(R.string.caa_empty_hint_text))) {
                                    mRegex.setHintText(hintText);
                                    mRegex.setRegex(regex);
                                    mRegex.setType(procedureType);
                                    updateView(position, mRegex);
                                    fadeOut(blurLayout);
                                    isActivity = Boolean.valueOf(true);
                                }
                            }
                        }
                    } else if (procedureType.equalsIgnoreCase("LOC")) {
                        mBaseClass.setCanSkip(canSkip);
                        mBaseClass.setNeedLOC(Boolean.valueOf(true));
                        mBaseClass.setTitle(title);
                        mBaseClass.setDescription(description);
                        mBaseClass.setType(procedureType);
                        updateView(position, mBaseClass);
                        fadeOut(blurLayout);
                        isActivity = Boolean.valueOf(true);
                    } else if (procedureType.equalsIgnoreCase("VDO")) {
                        if (videoDurationET.getText() != null && !videoDurationET.getText().toString().trim().isEmpty()) {
                            int duration = Integer.parseInt(videoDurationET.getText().toString().trim());
                            if (duration >= 3) {
                                if (duration < 3600) {
                                    VideoAbility mVideoAbility = (VideoAbility) mBaseClass;
                                    mVideoAbility.setDuration(duration);
                                    mVideoAbility.setCanSkip(canSkip);
                                    mVideoAbility.setNeedLOC(needLoc);
                                    mVideoAbility.setTitle(title);
                                    mVideoAbility.setDescription(description);
                                    mVideoAbility.setType(procedureType);
                                    updateView(position, mVideoAbility);
                                    fadeOut(blurLayout);
                                    isActivity = Boolean.valueOf(true);
                                } else {
                                    Toast.makeText(JobCardCreatorActivity.this, R.string.video_not_longer, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(JobCardCreatorActivity.this, R.string.video_less_than, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(JobCardCreatorActivity.this, R.string.video_less_than, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mBaseClass.setCanSkip(canSkip);
                        mBaseClass.setNeedLOC(needLoc);
                        mBaseClass.setTitle(title);
                        mBaseClass.setDescription(description);
                        mBaseClass.setType(procedureType);
                        updateView(position, mBaseClass);
                        fadeOut(blurLayout);
                        isActivity = Boolean.valueOf(true);
                    }
                }
                // In edit mode any save tap marks the card as edited, whether or not the checks
                // above passed.
                if (IsEditJobCard) {
                    IsEdited = true;
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOut(blurLayout);
                isActivity = Boolean.valueOf(true);
            }
        });

        // isActivity goes false after the overlay appears, so back now closes the overlay instead
        // of asking to leave.
        fadeIn(blurLayout, false);
        isActivity = Boolean.valueOf(false);
    }


    // Fills the customer form from the given customer, then validates on save in order first name,
    // last name, email, phone, address; notes are optional. A valid form builds a new Customer,
    // attaches it to mJobCard, marks the card updated and shows the name on the customer button.
    private void showCustomer(Customer mCustomer) {

        if (mCustomer != null) {
            if (mCustomer.getFirstName() != null) {
                firstName.setText(mCustomer.getFirstName());
            }
            if (mCustomer.getLastName() != null) {
                lastName.setText(mCustomer.getLastName());
            }
            if (mCustomer.getEmail() != null) {
                email.setText(mCustomer.getEmail());
            }
            if (mCustomer.getPhone() != null) {
                phone.setText(mCustomer.getPhone());
            }
            if (mCustomer.getAddress() != null) {
                address.setText(mCustomer.getAddress());
            }
            if (mCustomer.getNotes() != null) {
                notes.setText(mCustomer.getNotes());
            }
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Save ", "");

                if (validateFields(firstName, getString(R.string.caa_enter_first_name))) {
                    if (validateFields(lastName, getString(R.string.caa_enter_last_name))) {
                        if (validateFields(email, getString(R.string.caa_enter_email_id))) {
                            if (validateFields(phone, getString(R.string.caa_enter_phone_number))) {
                                if (validateFields(address, getString(R.string.caa_enter_address))) {
                                    Customer mCustomer1 = new Customer();
                                    mCustomer1.setFirstName(Methods.getStringFormatA(firstName.getText().toString().trim()));
                                    mCustomer1.setLastName(Methods.getStringFormatA(lastName.getText().toString().trim()));
                                    // Email, phone and address are stored trimmed but without the
                                    // formatting that names and notes get.
                                    mCustomer1.setEmail(email.getText().toString().trim());
                                    mCustomer1.setPhone(phone.getText().toString().trim());
                                    mCustomer1.setNotes(Methods.getStringFormatA(notes.getText().toString().trim()));
                                    mCustomer1.setAddress(address.getText().toString().trim());
                                    customerDetails = mCustomer1.getFirstName() + " " + mCustomer1.getLastName();
                                    mJobCard.setCustomer(mCustomer1);
                                    isUpdated = true;
                                    addProcTV.setText(mJobCard.getCustomer().getFirstName() + " " + mJobCard.getCustomer().getLastName());
                                    fadeOut(customerLayout);
                                    isActivity = true;
                                }
                            }
                        }
                    }
                }
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Cancel", "");
                fadeOut(customerLayout);
                isActivity = true;


            }
        });

        fadeIn(customerLayout, false);
        isActivity = false;
    }

    // Shows the ability-type grid as a focusable popup over a dimmed shadowLayout; flag true
    // anchors it at the bottom, false centres it. Picking one of the first 11 positions closes the
    // popup and opens the editor for a new procedure of that type; other positions are ignored.
    private void showPopupType(boolean flag) {

        View inflatedView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_procedure_view, null);
        GridView gridView = inflatedView.findViewById(R.id.roleList);
        ImageView cancel = inflatedView.findViewById(R.id.closeImage);
        gridView.setAdapter(abilityTypeAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 11) {
                    isActivity = true;
                    fadeOut(shadowLayout);
                    pw.dismiss();
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Ability selection " + position, "");
                    showPopupEdit(null, position);

                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Close", "");
                isListEmpty();
                fadeOut(shadowLayout);
                pw.dismiss();
            }
        });
        pw = new PopupWindow(inflatedView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A touch that lands outside the popup's content bounds closes it, and returning true
        // consumes that touch so it does not reach the views underneath.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect outRect = new Rect();
                    pw.getContentView().getDrawingRect(outRect);
                    if (!outRect.contains((int) event.getX(), (int) event.getY())) {
                        isListEmpty();
                        fadeOut(shadowLayout);
                        pw.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // Every dismissal path, including the system's, fades the shadow out here as well.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadeOut(shadowLayout);
            }
        });
        pw.setContentView(inflatedView);
        pw.setAnimationStyle(R.style.Animation);
        if (flag) {
            pw.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        } else {
            pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        }
        fadeIn(shadowLayout, false);
    }

    // A model with no id is treated as new and appended; one with an id replaces the entry at
    // position. The hint is shown after an add and hidden after a replace, then isListEmpty
    // refreshes the count and layout.
    private void updateView(int position, BaseClass baseClass) {
        if (baseClass.getId() == null) {
            mAdpater.addBaseClass(baseClass);
            showcaseHint(true);
        } else {
            mAdpater.setBaseClass(position, baseClass);
            showcaseHint(false);
        }

        isListEmpty();
    }

    public void showcaseHint(boolean flag) {
        if (flag) {
            showcaseHint.setVisibility(View.VISIBLE);
        } else {
            showcaseHint.setVisibility(View.GONE);
        }
    }

    // Blank input is cleared to null and msg is toasted. Email and phone fields are recognised by
    // comparing the field's hint with the email and phone strings, so changing those hints changes
    // validation; a phone of "12345" fails phoneNumberPattern and toasts. Any other non-blank
    // field passes.
    private boolean validateFields(EditTextNormal mTitleTv, String msg) {
        if (mTitleTv.getText().toString().trim().length() > 0) {
            if (mTitleTv.getHint().toString().equalsIgnoreCase(getString(R.string.caa_email_id))) {
                if (Methods.isValidEmail(mTitleTv.getText().toString().trim())) {
                    return true;
                } else {
                    Toast.makeText(JobCardCreatorActivity.this, R.string.caa_enter_valid_email, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else if (mTitleTv.getHint().toString().equalsIgnoreCase(getString(R.string.caa_phone))) {
                if (mTitleTv.getText().toString().trim().matches(phoneNumberPattern)) {
                    return true;
                } else {
                    Toast.makeText(JobCardCreatorActivity.this, R.string.caa_enter_valid_phone, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                return true;
            }
        } else {
            mTitleTv.setText(null);//for handle null or empty edittext
            Toast.makeText(JobCardCreatorActivity.this, msg, Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    // Accepts any non-blank text; whether it is a valid pattern is checked separately by
    // validateRegex.
    private boolean validateFieldReg(AutoCompleteTextView mTitleTv, String msg) {
        if (mTitleTv.getText().toString().trim().length() > 0) {
            return true;
        } else {
            Toast.makeText(JobCardCreatorActivity.this, msg, Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    // The view becomes visible when the animation starts rather than before it, so it does not
    // flash at full opacity; timeOffset adds a 500 ms start offset.
    public void fadeIn(final View mView, boolean timeOffset) {
        Animation animFadeIn = AnimationUtils.loadAnimation(JobCardCreatorActivity.this, R.anim.fade_in);
        mView.startAnimation(animFadeIn);
        if (timeOffset) {
            animFadeIn.setStartOffset(500);
        }
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
    }

    // The view is set INVISIBLE, not GONE, when the animation ends, so it keeps its layout space;
    // until then it stays visible under the animation.
    public void fadeOut(final View mView) {
        Animation animFadeOut = AnimationUtils.loadAnimation(JobCardCreatorActivity.this, R.anim.fade_out);
        mView.startAnimation(animFadeOut);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Sets listOption to 45 dp per row with no padding; at density 3, three rows give 405 px. When
    // not triggered by an adapter callback, the form scrolls to the top after 500 ms, once the new
    // height has been laid out.
    public void setListOptionHeightBasedOnChildren(int counts, boolean isProc) {
        if (listOption == null)
            return;
        int listHeight;
        listHeight = (dpToPx(45) * counts);
        ViewGroup.LayoutParams par = listOption.getLayoutParams();
        par.height = listHeight;
        listOption.setLayoutParams(par);
        scrollView.clearFocus();
        listOption.requestFocus();
        if (!isProc) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);

                }
            }, 500);
        }
    }

    // Sizes the procedure list to 51 dp per row so it never scrolls internally, and in builder
    // mode scrolls the outer procedureScroll to the bottom after 500 ms so the newest procedure is
    // visible.
    public void setListProcedureHeightBasedOnChildren(int counts) {
        if (listView == null)
            return;
        int listHeight;
        listHeight = (dpToPx(51) * counts);
        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = listHeight;
        listView.setLayoutParams(par);
        if (Preferences.getBuilder(this)) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    procedureScroll.fullScroll(ScrollView.FOCUS_DOWN);

                }
            }, 500);
        }
    }

    // Animates v's layout height from startValue to endValue, requesting layout on each frame;
    // isSlow picks 800 ms over 300 ms.
    public void animateView1(final View v, int startValue, int endValue, boolean isSlow) {
        ValueAnimator anim = ValueAnimator.ofInt(startValue, endValue);
        if (isSlow) {
            anim.setDuration(800);
        } else {
            anim.setDuration(300);
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                v.getLayoutParams().height = value.intValue();
                v.requestLayout();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }


    // Uses the system display density and truncates the product: 17 dp at density 2.625 is 44.625,
    // returned as 44.
    public int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    // Refreshes the procedure count label (singular for 0 or 1) and the bottom bar. A weight of
    // 0.5 gives a half share, and zero width with no weight collapses a button. New cards show
    // save alone; unedited edits show create-new alone; edited ones split create-new and save;
    // assign mode splits save and customer. An empty list hides the bar and gives save and add
    // full size.
    private void isListEmpty() {
        if (mAdpater.getBaseClassListSize() <= 1) {
            procedureCount.setText(mAdpater.getBaseClassListSize() + " " + getString(R.string.caa_procedure));
        } else {
            procedureCount.setText(mAdpater.getBaseClassListSize() + " " + getString(R.string.caa_procedures));
        }
        if (mAdpater.getBaseClassListSize() == 0) {
            showcaseHint(false);
        }
        if (mAdpater.getBaseClassListSize() >= 1) {
            if (Preferences.getBuilder(this)) {
                showcaseHint(true);
            }
            setListProcedureHeightBasedOnChildren(mAdpater.getBaseClassListSize());
            LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.5);
            LinearLayout.LayoutParams paramsBB = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Preferences.getBuilder(this)) {
                linearBottom.setVisibility(View.VISIBLE);
                if (IsEditJobCard) {
                    if (!IsEdited) {
                        create_new_button.setLayoutParams(paramsB);
                        saveBottom.setLayoutParams(paramsBB);
                        addProcButton.setLayoutParams(paramsBB);
                    } else {
                        create_new_button.setLayoutParams(paramsB);
                        saveBottom.setLayoutParams(paramsB);
                        addProcButton.setLayoutParams(paramsBB);
                    }
                } else {
                    saveBottom.setLayoutParams(paramsB);
                    addProcButton.setLayoutParams(paramsBB);
                    create_new_button.setLayoutParams(paramsBB);
                }


            } else {
                saveBottom.setLayoutParams(paramsB);
                addProcButton.setLayoutParams(paramsB);
                create_new_button.setLayoutParams(paramsBB);
            }
            // After the first non-empty layout the save showcase is requested once, guarded by
            // isShown; in edit mode this waits until the card has been edited.
            if (Preferences.getBuilder(this)) {
                if (IsEditJobCard) {
                    if (IsEdited) {
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!isShown) {
                                    isShown = true;
                                    loadShowCase(true, false);
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }
                } else {
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (!isShown) {
                                isShown = true;
                                loadShowCase(true, false);
                                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
            }
        } else {
            linearBottom.setVisibility(View.GONE);
            LinearLayout.LayoutParams paramsBB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            saveBottom.setLayoutParams(paramsBB);
            addProcButton.setLayoutParams(paramsBB);
        }
    }


    // Uploads only when network is both enabled and available. A new card posts straight to
    // AddTemplateManager; in edit mode a confirmation dialog first asks, then posts either a new
    // template (create-new tapped) or an update of template tid and fileName through
    // EditTemplateManager. Results arrive through the manager listener callbacks below.
    public void addTemplate(final File file, final String title, final String desc) {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {

                if (!IsEditJobCard) {
                    layoutAvi.setVisibility(View.VISIBLE);
                    new AddTemplateManager().postTemplate(this, this, file, moduleId, stationId, title, desc);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(JobCardCreatorActivity.this, R.style.AlertTheme);
                    String alertDesc;
                    if (isTappedCreateNew) {
                        alertDesc = getString(R.string.alert_desc_create_new);
                    } else {
                        alertDesc = getString(R.string.alert_desc_edit_job_card);
                    }
                    builder.setTitle(getString(R.string.caa_confirm_submission)).setMessage(alertDesc).setCancelable(false).setPositiveButton(getString(R.string.caa_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                layoutAvi.setVisibility(View.VISIBLE);
                                if (isTappedCreateNew) {
                                    new AddTemplateManager().postTemplate(JobCardCreatorActivity.this, JobCardCreatorActivity.this, file, moduleId, stationId, title, desc);
                                } else {
                                    new EditTemplateManager().postTemplate(JobCardCreatorActivity.this, JobCardCreatorActivity.this, file, tid, title, desc, fileName);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(getString(R.string.caa_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Clearing the flag on cancel makes the next plain save use the update
                            // path again.
                            isTappedCreateNew = false;
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                Toast.makeText(JobCardCreatorActivity.this, getString(R.string.caa_unknown), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            if (!isFinishing()) {
                Network.showNoConnection(JobCardCreatorActivity.this, null, parentLayout, true, getWindow());
            }
        }
    }

    // Edit-upload success uses the same result popup as a new upload.
    @Override
    public void onTemplateEditSuccess(int jobCardId) {
        if (!isFinishing()) {
            layoutAvi.setVisibility(View.GONE);
            showResultPopup(true, null, jobCardId);
        }
    }

    @Override
    public void onTemplateEditError(String string, int jobCardId) {
        if (!isFinishing()) {

            layoutAvi.setVisibility(View.GONE);
            showResultPopup(false, string, jobCardId);

        }
    }

    // A pattern that fails to compile is rejected; any other exception from Pattern.compile is not
    // caught here.
    private boolean validateRegex(String regex) {
        try {
            Pattern.compile(regex);
            return true;
        } catch (PatternSyntaxException exception) {
            return false;
        }
    }


    public RegexText addRegex(String name, String regex) {
        RegexText mRegexText = new RegexText();
        mRegexText.setName(name);
        mRegexText.setRegex(regex);
        return mRegexText;
    }

    // Three presets appear in the regex dropdown, the third reusing phoneNumberPattern. It appends
    // to mRegexList, so calling it again would list each preset twice.
    public void fillRegexList() {
        mRegexList.add(addRegex(getString(R.string.caa_regex_email), "^([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})$"));
        mRegexList.add(addRegex(getString(R.string.caa_phone_israel), "^[+]?(972|0)[-]?\\d{8,10}$"));
        mRegexList.add(addRegex(getString(R.string.caa_phone_inter), phoneNumberPattern));
    }

    // When a touch ends or moves outside the focused EditText, focus is cleared and the keyboard
    // hidden; clearing focus also triggers the blank-to-null and display-swap focus listeners. Raw
    // screen coordinates are shifted into the parent's frame: with the view at screen x 100 and
    // left 40, a raw x of 50 gives -10, left of 40, so it is outside.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View view = getCurrentFocus();
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {

            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                if (view.isFocused()) {
                    view.clearFocus();
                }
                hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Hides the soft keyboard using the decor view's window token, which works whichever view
    // holds focus.
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(mRunnable);
        Network.dismissPopUp();
    }

    // Loads showcase records keyed by activityTag, skips ones already viewed, and resolves each to
    // a view by its component id tag. Button-type records are always looked up; save-button
    // records only when isSave is true. Matched views and records are passed together, in query
    // order, to ShowCaseView.createSquential; nothing is shown when none match.
    private void loadShowCase(boolean isSave, boolean isButton) {
        if (Preferences.hasShowcaseDb(this)) {
            List<View> vList = new ArrayList<>();
            List<ShowCaseObject> sList = new ArrayList<>();
            List<ShowCaseObject> oList = ShowCaseObject.find(ShowCaseObject.class, "view_Name = ? ", activityTag);
            if (oList != null && oList.size() > 0) {
                for (int i = 0; i < oList.size(); i++) {

                    ShowCaseObject mShowCaseObject = oList.get(i);
                    if (!mShowCaseObject.isViewed()) {
                        View view = null;
                        if (mShowCaseObject.getComponentType().equalsIgnoreCase(this.getString(R.string.button))) {
                            view = parentLayout.findViewWithTag(String.valueOf(mShowCaseObject.getComponentId()));
                            if (isButton) {
                                view = parentLayout.findViewWithTag(String.valueOf(mShowCaseObject.getComponentId()));
                            }
                        } else if (mShowCaseObject.getComponentType().equalsIgnoreCase(this.getString(R.string.save_button))) { // handle only if save button needed
                            if (isSave) { // views are tagged with the component id as a String
                                view = parentLayout.findViewWithTag(String.valueOf(mShowCaseObject.getComponentId()));
                            }
                        }
                        if (view != null) {
                            vList.add(view);
                            sList.add(mShowCaseObject);
                        }
                    }
                }
                if (vList.size() > 0 && sList.size() > 0) {
                    ShowCaseView.createSquential(JobCardCreatorActivity.this, vList, sList);
                }
            }
        }
    }

    // Reuses the pw field for the result popup, replacing the ability grid. Success offers only
    // OK, which sets RESULT_OK, records the return flag and finishes. Failure shows the message or
    // a generic one and hides retry when the code is 600; its left button finishes the same way
    // unless the upload was a create-new, which stays on screen.
    private void showResultPopup(boolean status, String message, int jobCardId) {
        isPopupShowing = true;
        View inflatedView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jobcard_create_popup, null);
        LinearLayout lLayoutOkay = inflatedView.findViewById(R.id.okay_linear);
        TextViewNormal pTitle = inflatedView.findViewById(R.id.pop_title);
        LinearLayout lLayoutleft = inflatedView.findViewById(R.id.pop_okay_left);
        LinearLayout lLayoutright = inflatedView.findViewById(R.id.pop_retry);
        ImageView pImage = inflatedView.findViewById(R.id.pop_image);
        TextViewNormal pDesc = inflatedView.findViewById(R.id.pop_desc_1);
        LinearLayout rLayout = inflatedView.findViewById(R.id.retry_layout);
        if (status) {
            lLayoutOkay.setVisibility(View.VISIBLE);
            rLayout.setVisibility(View.GONE);
            pTitle.setText(R.string.caa_awesome);
            pImage.setImageResource(R.drawable.upload_template);
            pDesc.setText(R.string.caa_successfully_uploaded_the);

            lLayoutOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Okay", "");
                    pw.dismiss();
                    Preferences.setIsComingFromJCB(JobCardCreatorActivity.this, true);
                    isPopupShowing = false;
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    JobCardCreatorActivity.this.finish();
                    JobCardCreatorActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
        } else {
            lLayoutOkay.setVisibility(View.GONE);

            rLayout.setVisibility(View.VISIBLE);
            if (jobCardId != 600) {
                lLayoutright.setVisibility(View.VISIBLE);
            } else {
                lLayoutright.setVisibility(View.GONE);
            }
            pTitle.setText(R.string.caa_oops);
            pImage.setImageResource(R.drawable.oops_ic);
            if (message != null) {
                pDesc.setText(message);
            } else {
                pDesc.setText(R.string.caa_something_wrong);
            }

            lLayoutleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                    isPopupShowing = false;
                    if (!isTappedCreateNew) {
                        Preferences.setIsComingFromJCB(JobCardCreatorActivity.this, true);
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        JobCardCreatorActivity.this.finish();
                        JobCardCreatorActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                    isTappedCreateNew = false;


                }
            });
            lLayoutright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(JobCardCreatorActivity.this), co.quanetro.apputils.Methods.getAppVersion(JobCardCreatorActivity.this), "PageName - " + TAG + " ButtonTapped  Retry", "");

                    pw.dismiss();
                    isPopupShowing = false;
                    saveJobcard();

                }
            });

        }
        // Not focusable and not outside-touchable, so taps outside do not dismiss it; combined
        // with isPopupShowing blocking back, one of its buttons must be used to close it.
        pw = new PopupWindow(inflatedView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(false);
        pw.setContentView(inflatedView);
        pw.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

    // Handles the customer picked in AddCustomerActivity (request code 1). Both serialized extras
    // must be present on RESULT_OK. The lead id is stored on the customer and kept in leadId for
    // onAssign, and the customer is attached to mJobCard and shown on the button.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();

                CustomerModel customerModel = (CustomerModel) extras.getSerializable("CustomerDetails");
                LeadListDataModel mLeadListDataModel = (LeadListDataModel) extras.getSerializable("LeadDetails");

                Customer mCustomer = new Customer();
                mCustomer.setFirstName(customerModel.getFirstName());
                mCustomer.setLastName(customerModel.getLastName());
                mCustomer.setPhone(customerModel.getMobile());
                mCustomer.setAddress(customerModel.getAddress());
                mCustomer.setRefId(mLeadListDataModel.getLeadId());
                customerDetails = mCustomer.getFirstName() + " " + mCustomer.getLastName();
                leadId = mLeadListDataModel.getLeadId();
                mJobCard.setCustomer(mCustomer);
                isUpdated = true;
                addProcTV.setText(mJobCard.getCustomer().getFirstName() + " " + mJobCard.getCustomer().getLastName());
                fadeOut(customerLayout);
                isActivity = true;
            }
        }
    }

    // The image adapter reports its new row count; resizing works as in onDataChanged, without
    // scrolling the form back to the top.
    @Override
    public void onImageDataChanged(int size) {
        setListOptionHeightBasedOnChildren(size, true);
    }
}
