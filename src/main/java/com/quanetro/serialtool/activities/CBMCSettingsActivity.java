/*
 * Runs a control screen for a charger reached through an FTDI D2xx USB serial adapter. When a
 * device shows up, it opens it, applies the serial settings saved in Preferences, and starts a
 * ReadThread that polls the adapter and hands each chunk of received text to the handler, which
 * appends it to the log view. Buttons, toggles and popup entries turn user input into text
 * commands ending in a newline and send them through toCharger and sendMessage. Multi-step actions
 * such as scheduling, login and reporting are chained with postDelayed timers rather than by
 * waiting for replies. The fields ftDev, uart_configured, commandNumber, commandString and
 * gsString are shared by the UI callbacks, the timers and the reader thread. A background
 * permission lookup decides whether the console views are hidden, view-only or fully usable.
 */
package com.quanetro.serialtool.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.Permissions;
import com.quanetro.procedures.utilities.MyContextWrapper;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.MCharger;
import com.quanetro.serialtool.utilities.EditTextNormal;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;
import com.zcw.togglebutton.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CBMCSettingsActivity extends AppCompatActivity {
    /**
     * These *_COMMAND values are tags stored in commandNumber, never text sent to the device. The
     * handler and updateReceivedTextBox compare commandNumber against them to decide what the next
     * reply means. REPORT_COMMAND is 100, so it is far from the small ids.
     */
    private static final int GET_PASSWORD = 1;
    private static final int LOGIN_COMMAND = 2;
    private static final int SGN_COMMAND = 3;
    private static final int DATE_COMMAND = 4;
    private static final int TIME_COMMAND = 5;
    private static final int GSS_COMMAND = 6;
    private static final int GS_COMMAND = 26;
    private static final int SCHEDULE_ENABLE_COMMAND = 22;
    private static final int TURN_ON_COMMAND = 20;
    private static final int TURN_OFF_COMMAND = 21;
    private static final int SCHEDULE_DISABLE_COMMAND = 23;
    private static final int SET_MAX_CURRENT_COMMAND = 24;
    /**
     * The *_INDEX constants are positions in the ';'-separated field list of a reply after its
     * "gss:" prefix is removed. For example, separated[0] is read as the car status and
     * separated[6] as the scheduling status.
     */
    private static final int SCHEDULING_STATUS_INDEX = 6;
    private static final int ERROR_STATUS_INDEX = 7;
    private static final int REEPROM_COMMAND = 27;
    private static final int CAR_STATUS_INDEX = 0;
    private static final int MAX_CURRENT_INDEX = 1;
    private static final int USER_CURRENT_INDEX = 2;
    private static final int POWER_INDEX = 3;
    private static final int START_TIME_INDEX = 4;
    private static final int STOP_TIME_INDEX = 5;
    private static final int SET_USAGE_CURRENT_COMMAND = 25;
    private static final int REPORT_COMMAND = 100;
    /**
     * Used as the page name in every AppLogger entry written by this screen.
     */
    private static final String TAG = "CableConfigureScreen";
    public static final int readLength = 512;
    /**
     * Static, so it is shared by every instance of this activity. It is set in onCreate; if
     * getInstance throws, the field keeps its previous value, and createDeviceList dereferences it
     * without a check.
     */
    public static D2xxManager ftD2xx;
    public ReadThread read_thread;
    public int readcount = 0;
    /**
     * Loop condition of ReadThread. connectFunction sets it to true before it starts a reader, and
     * disconnectFunction sets it to false so the running loop ends after its current pass.
     */
    public boolean bReadThreadGoing = false;
    public int iavailable = 0;
    /**
     * Open device handle. The reader thread and disconnectFunction also use it as the lock object;
     * connectFunction reassigns it inside a synchronized block, so later blocks lock on the new
     * handle.
     */
    FT_Device ftDev = null;
    /**
     * Set to false on each open and to true only at the end of setConfig. Both toCharger overloads
     * refuse to write while it is false.
     */
    boolean uart_configured = false;
    /**
     * Raw preference values copied by setConfiguration; setConfig translates them into D2xx
     * constants.
     */
    byte flowControl, dataBit, stopBit, parity;
    D2xxManager.FtDeviceInfoListNode ftDeviceInfoListNode;
    ImageView imageBack, arrow_iv, imageSettings, scrollToTop;
    FrameLayout setButton, layoutChargerInfo, setButtonMax, layoutChargerState, btnSendPassword, sendButton, buttonReboot, buttonSubmitReport;
    RadioButton onceRadioButton, dailyRadioButton;
    EditText editDesc;
    Button buttonSchedule;
    NumberPickerView numberPicker, numberPickerMax;
    RadioGroup radioGroup;
    TextViewNormal textCarStatus, textPower, textFLS, textHeading, textLog, textNote, textType;
    ToggleButton toggleSchedule, toggleOnButton;
    RelativeLayout layoutShadow, disabledLayout, parentLayout, layoutAvi, okayButton, connectionLostLayout,consoleLayout,inputLayout;
    /**
     * commandString holds the most recent command text. gsString collects raw replies, but only
     * while commandNumber is REPORT_COMMAND.
     */
    String toolBar = "Configure Charger", commandString = " ", chargerType, gsString = "";
    EditTextNormal editStartTime, editEndTime, editToSend;
    ScrollView scrollViewTop;
    NestedScrollView scrollView;
    ViewFlipper viewFlipper;
    /**
     * height receives the scroll area height computed in onCreate.
     */
    int baudRate, height;
    /**
     * -1 means no device has been counted. onResume rescans while it is 0 or less, and
     * disconnectFunction puts it back to -1.
     */
    int DevCount = -1;
    /**
     * currentIndex is -1 while nothing is open and equals openIndex once the device opens.
     * openIndex stays 0 in this class, so only the first listed device is opened.
     */
    int currentIndex = -1;
    int openIndex = 0;
    int portNumber;
    char[] readDataToText;
    Boolean isCalled = false;
    String password;
    private TextViewNormal consoleTextview;
    /**
     * Starts at 0, which matches none of the tags, so incoming text is only logged and not
     * collected until a command sets this field.
     */
    private int commandNumber = 0;
    private MCharger mCharger;
    /**
     * isScheduling switches the DATE, TIME and schedule reply branches into the full schedule
     * chain. isInfo tells a configuration read started by the info button apart from one started
     * by the gss step.
     */
    private boolean isScheduling = false, isInfo = false, isShowAudiText = false, isRTl = false;
    PopupWindow pw;
    private TextViewNormal enableAudiProtocolTV, disableAudiProtocolTv;
    private boolean isEnableAudiProtocol;
    /**
     * Detach closes the connection and shows the error page; attach rescans and connects. The
     * receiver is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                disconnectFunction();
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                notifyUSBDeviceChanges();
            }
        }
    };
    /**
     * Created during field initialisation on the thread that builds the activity, so ReadThread
     * messages are handled on that thread's Looper, where views may be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message is one read from the adapter. The chunk is trimmed and then given its
            // own newline, so a reply split across two reads appears on two log lines, and a chunk
            // that is only whitespace is dropped.
            String s = msg.getData().getString("message");
            if (s != null) {
                String message = s.trim();
                if (!message.isEmpty()) {
                    addToLog(message + "\n");
                    // Only during a report is the raw output collected for sharing.
                    if (commandNumber == REPORT_COMMAND)
                        gsString += message;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_cbmc);
        // The RTL check only picks icons: a different back drawable, and the arrow rotated 180
        // degrees.
        isRTl = Methods.isRTL(this);
        Typeface typeFaceBook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.ttf");
        Typeface typeFaceMedium = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Medium.ttf");
        parentLayout = findViewById(R.id.activity_home);
        arrow_iv = findViewById(R.id.arrow_iv);
        layoutAvi = findViewById(R.id.layoutAvi);
        imageSettings = findViewById(R.id.imageSettings);
        imageBack = findViewById(R.id.imageBack);
        if (isRTl) {
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_ic));
            arrow_iv.setImageDrawable(getDrawable(R.drawable.ic_arrow_round));
            arrow_iv.setRotation(180);
        } else {
            imageBack.setImageDrawable(getDrawable(R.drawable.prev_ic));
            arrow_iv.setImageDrawable(getDrawable(R.drawable.ic_arrow_round));

        }
        editDesc = findViewById(R.id.edtDesc);
        textNote = findViewById(R.id.txtNote);
        textHeading = findViewById(R.id.txtHeading);
        viewFlipper = findViewById(R.id.viewFlipper);
        onceRadioButton = findViewById(R.id.once_radio);
        dailyRadioButton = findViewById(R.id.daily_radio);
        radioGroup = findViewById(R.id.radio_group);
        toggleOnButton = findViewById(R.id.toggleOnButton);
        toggleSchedule = findViewById(R.id.toggleSchedule);
        setButton = findViewById(R.id.setButton);
        setButtonMax = findViewById(R.id.setButtonMax);
        numberPicker = findViewById(R.id.numberPicker);
        numberPickerMax = findViewById(R.id.numberPickerMax);
        textPower = findViewById(R.id.txtPower);
        textFLS = findViewById(R.id.txtFls);
        textType = findViewById(R.id.txtType);
        textCarStatus = findViewById(R.id.txtCarStatus);
        buttonSchedule = findViewById(R.id.buttonSchedule);
        layoutShadow = findViewById(R.id.layoutShadow);
        buttonReboot = findViewById(R.id.btnReboot);
        editToSend = findViewById(R.id.edtToSend);
        sendButton = findViewById(R.id.sendButton);
        layoutChargerState = findViewById(R.id.layoutChargerState);
        layoutChargerInfo = findViewById(R.id.layoutChargerInfo);
        disabledLayout = findViewById(R.id.disabledLayout);
        editStartTime = findViewById(R.id.edtStartTime);
        editEndTime = findViewById(R.id.edtEndTime);
        scrollViewTop = findViewById(R.id.scrollViewTop);
        textLog = findViewById(R.id.textLog);
        btnSendPassword = findViewById(R.id.btnSendPassword);
        scrollView = findViewById(R.id.scrollView);
        buttonSubmitReport = findViewById(R.id.btnSubmitReport);
        connectionLostLayout = findViewById(R.id.connection_lost_layout);
        okayButton = connectionLostLayout.findViewById(R.id.okay_button);
        // The shadow and flipper stay visible until connectFunction opens the device and hides
        // them.
        layoutShadow.setVisibility(View.VISIBLE);
        // With setMeasureAllChildren(false), the flipper's size follows only the child being
        // shown.
        viewFlipper.setMeasureAllChildren(false);
        viewFlipper.setVisibility(View.VISIBLE);

        consoleLayout = findViewById(R.id.consoleLayout);
        inputLayout = findViewById(R.id.inputLayout);
        consoleTextview = findViewById(R.id.consoleTextView);

        scrollToTop = findViewById(R.id.scrollToTop);
        scrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollViewTop.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        MyContextWrapper wrapper = new MyContextWrapper(getBaseContext());
        // Records a page view with the user id and app version.
        AppLogger.addLog("PageView ", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName " + TAG, "");
        int statusBarHeight = wrapper.getStatusBarHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The value is the screen height minus 45 + 45 + 30 dp of fixed chrome and minus the
        // status bar, or 25 dp when the bar height is not positive. Example at density 2 with 1920
        // px and a 48 px bar: 1920 - 90 - 90 - 60 - 48 = 1632 px.
        int dpHeight = (statusBarHeight > 0) ? (int) (displayMetrics.heightPixels - dpToPx(45) - dpToPx(45) - dpToPx(30) - statusBarHeight) : (int) (displayMetrics.heightPixels - dpToPx(45) - dpToPx(45) - dpToPx(30) - dpToPx(25));
        height = dpHeight;
        // Runs the permission lookup on the thread pool. Its onPostExecute later changes the
        // visibility of the console views.
        new HasAccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                dpHeight);
        params.setMargins(0, dpToPx(10), 0, dpToPx(10));
        scrollView.setLayoutParams(params);

        textHeading.setText(getString(R.string.app_configure_heading));
        Intent intent = getIntent();
        // Any extra may be missing and come back null. A null password is handled by the login
        // button, which shows a toast instead of sending.
        if (intent != null) {
            toolBar = intent.getStringExtra("NAME");
            chargerType = intent.getStringExtra("TYPE");
            password = intent.getStringExtra("PASSWORD");
        }
        String cableText = getString(R.string.app_cable_first);
        textNote.setText(cableText);
        onceRadioButton.setTypeface(typeFaceMedium);
        dailyRadioButton.setTypeface(typeFaceMedium);
        numberPicker.setContentTextTypeface(typeFaceMedium);
        numberPickerMax.setContentTextTypeface(typeFaceMedium);
        numberPicker.setHintTextTypeface(typeFaceMedium);
        numberPickerMax.setHintTextTypeface(typeFaceMedium);
        onceRadioButton.setChecked(true);
        buttonSchedule.setTypeface(typeFaceBook);
        // Listens for attach and detach at priority 500. The receiver stays registered until
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        registerReceiver(mUsbReceiver, filter);
        try {
            // Gets the D2xx manager before any device scan. onResume runs after onCreate, so the
            // first createDeviceList call sees this value.
            ftD2xx = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
        }
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUpMore();
            }
        });
        mCharger = new MCharger();
        // Login sends "su <password>" with isCommand false, so the log and the logger show only
        // the masked form. One second later it hides the overlay and requests the configuration
        // with "reeprom".
        btnSendPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Login", "");
                if (password == null) {
                    Toast.makeText(CBMCSettingsActivity.this, getString(R.string.app_ble_name_missing), Toast.LENGTH_LONG).show();
                } else {
                    layoutAvi.setVisibility(View.VISIBLE);
                    commandString = "su " + password;
                    toCharger(commandString, false);
                    // The one-second gap gives the device time to handle the login before the next
                    // line arrives. No reply is checked before "reeprom" is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layoutAvi.setVisibility(View.GONE);
                            commandString = "reeprom";
                            toCharger(commandString, true);
                        }
                    }, 1000);
                }

            }
        });
        buttonReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Reboot", "");
                // Sends "reboot" directly; commandNumber is left as it was.
                toCharger("reboot", true);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free-text console input. Blank input only shows a hint. Otherwise the text is
                // sent as a visible command, and then the field is cleared and the keyboard
                // hidden.
                String command = editToSend.getText().toString().trim();
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Send command", "");
                if (command.isEmpty()) {
                    Toast.makeText(CBMCSettingsActivity.this, getString(R.string.app_enter_command_hint), Toast.LENGTH_LONG).show();
                } else {
                    toCharger(command,true);
                    editToSend.setText(null);
                    hideKeyboard(CBMCSettingsActivity.this);
                }
            }
        });
        // Builds the 26 labels "7" through "32" (i = 0 gives "7", i = 25 gives "32"). This count
        // matches max - min + 1 = 32 - 7 + 1 = 26, which the picker needs so that each value has a
        // label.
        String[] sampleInput = new String[26];
        for (int i = 0; i < 26; i++) {
            sampleInput[i] = String.valueOf(i + 7);
        }
        numberPickerMax.setDisplayedValues(sampleInput, true);
        numberPickerMax.setMinValue(Integer.parseInt(sampleInput[0]));
        numberPickerMax.setMaxValue(Integer.parseInt(sampleInput[25]));
        // Both pickers start at 16 amps within the range 7 to 32.
        numberPickerMax.setValue(16);
        numberPicker.setDisplayedValues(sampleInput, true);
        numberPicker.setMinValue(Integer.parseInt(sampleInput[0]));
        numberPicker.setMaxValue(Integer.parseInt(sampleInput[25]));
        numberPicker.setValue(16);
        // Closing from the connection-lost page stores true in the BlueBackTwo preference, while
        // the confirmed back path stores false.
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setBlueBackTwo(CBMCSettingsActivity.this, true);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
        // Switching on sends "chen" and switching off sends "chdis". commandNumber records which
        // one was sent, so the reply branches can set the toggle to match the reply.
        toggleOnButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (!on) {
                    commandNumber = TURN_OFF_COMMAND;
                    commandString = "chdis";
                    toCharger(commandString, true);
                } else {
                    commandNumber = TURN_ON_COMMAND;
                    commandString = "chen";
                    toCharger(commandString, true);
                }
            }
        });
        // Scheduling starts off, with disabledLayout shown; turning the toggle on hides that
        // layout.
        toggleSchedule.setToggleOff();
        disabledLayout.setVisibility(View.VISIBLE);
        toggleSchedule.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    disabledLayout.setVisibility(View.GONE);
                    // get24Hour returns null when the text is not in the "hh : mm a" form, for
                    // example when the field is empty. That blocks the chain and shows the
                    // scheduling hint.
                    final String startTime = get24Hour(editStartTime.getText().toString());
                    final String endTime = get24Hour(editEndTime.getText().toString());
                    if (startTime != null && endTime != null) {
                        isScheduling = true;
                        layoutAvi.setVisibility(View.VISIBLE);
                        // Timed chain: the date is sent now, the time at 3 s, "ssen <start>
                        // <mode>" at 6 s and "ssdis <end> <mode>" at 9 s, when the overlay is also
                        // hidden. The mode is 1 for once and 2 for daily, and the radio group is
                        // read again when each timer fires.
                        commandNumber = DATE_COMMAND;
                        setChargerDate();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setChargerTime();
                            }
                        }, 3000);

                        // If neither radio button is checked when this timer fires, no ssen
                        // command is sent.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                                    commandString = "ssen " + startTime + " 1";
                                    toCharger(commandString, true);
                                } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                                    commandString = "ssen " + startTime + " 2";
                                    toCharger(commandString, true);
                                }
                            }
                        }, 3000 * 2);

                        // The overlay is hidden at 9 s whether or not either ssdis command was
                        // sent.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                                    commandString = "ssdis " + endTime + " 1";
                                    toCharger(commandString, true);
                                } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                                    commandString = "ssdis " + endTime + " 2";
                                    toCharger(commandString, true);
                                }

                                layoutAvi.setVisibility(View.GONE);
                            }
                        }, 3000 * 3);
                    } else {
                        Toast.makeText(CBMCSettingsActivity.this, getString(R.string.app_scheduling_hint), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Turning scheduling off sends "ssen <start> 0", where 0 is the mode field.
                    // commandNumber is SCHEDULE_ENABLE_COMMAND so that the reply branch can follow
                    // with "ssdis <end> 0".
                    isScheduling = false;
                    disabledLayout.setVisibility(View.VISIBLE);
                    commandNumber = SCHEDULE_ENABLE_COMMAND;
                    String startTime = get24Hour(editStartTime.getText().toString());
                    if (startTime != null) {
                        commandString = "ssen " + startTime + " 0";
                        toCharger(commandString, true);
                    } else {
                        // If the start field cannot be parsed, "00:00" is sent in place of a start
                        // time, so the disable request still goes out.
                        commandString = "ssen " + "00:00 0";
                        toCharger(commandString, true);
                    }
                }
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Set charging current " + numberPicker.getValue(), "");
                commandNumber = SET_USAGE_CURRENT_COMMAND;
                // Values are padded to two digits: 7 becomes "weeprom 29 07" and 16 becomes
                // "weeprom 29 16". The picker minimum is 7, so only 7, 8 and 9 take the padded
                // branch.
                if (numberPicker.getValue() < 10) {
                    commandString = "weeprom " + "29 0" + String.valueOf(numberPicker.getValue());
                } else {
                    commandString = "weeprom " + "29 " + String.valueOf(numberPicker.getValue());
                }
                toCharger(commandString, true);
            }
        });

        setButtonMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same padding as the charging current, but sent with "27" as the first argument;
                // for example 9 becomes "weeprom 27 09".
                commandNumber = SET_MAX_CURRENT_COMMAND;
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Set Breaker current " + numberPickerMax.getValue(), "");
                if (numberPickerMax.getValue() < 10) {
                    commandString = "weeprom " + "27 0" + String.valueOf(numberPickerMax.getValue());
                } else {
                    commandString = "weeprom " + "27 " + String.valueOf(numberPickerMax.getValue());
                }
                toCharger(commandString, true);
            }
        });
        // Runs the same timed date, time, ssen, ssdis chain as switching the schedule toggle on.
        // It does not change the toggle or disabledLayout.
        buttonSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String startTime = get24Hour(editStartTime.getText().toString());
                final String endTime = get24Hour(editEndTime.getText().toString());
                if (startTime != null && endTime != null) {
                    isScheduling = true;
                    layoutAvi.setVisibility(View.VISIBLE);
                    commandNumber = DATE_COMMAND;
                    setChargerDate();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setChargerTime();
                        }
                    }, 3000);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                                commandString = "ssen " + startTime + " 1";
                                toCharger(commandString, true);
                            } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                                commandString = "ssen " + startTime + " 2";
                                toCharger(commandString, true);
                            }
                        }
                    }, 3000 * 2);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                                commandString = "ssdis " + endTime + " 1";
                                toCharger(commandString, true);
                            } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                                commandString = "ssdis " + endTime + " 2";
                                toCharger(commandString, true);
                            }

                            layoutAvi.setVisibility(View.GONE);
                        }
                    }, 3000 * 3);

                } else {
                    Toast.makeText(CBMCSettingsActivity.this, getString(R.string.app_scheduling_hint), Toast.LENGTH_LONG).show();
                }
            }
        });

        layoutChargerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped View state", "");
                // Sends "gs" and tags it GS_COMMAND; that reply branch only hides the overlay.
                commandNumber = GS_COMMAND;
                commandString = "gs";
                toCharger(commandString, true);
            }
        });

        layoutChargerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped View configuration", "");
                // isInfo = true makes the REEPROM reply branch only hide the overlay, without
                // parsing the reply or showing the showcase.
                commandNumber = REEPROM_COMMAND;
                isInfo = true;
                commandString = "reeprom";
                toCharger(commandString, true);
            }
        });

        buttonSubmitReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Submit report", "");
                // Report timeline: "gs" is sent now and "reeprom" at 10 s, and every reply chunk
                // in between is appended to gsString by the handler. At 20 s the collected text is
                // shared, or a no-response toast is shown when nothing arrived.
                commandNumber = REPORT_COMMAND;
                layoutAvi.setVisibility(View.VISIBLE);
                commandString = "gs";
                toCharger(commandString, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commandString = "reeprom";
                        toCharger(commandString, true);
                    }
                }, 10000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // commandNumber is reset first so that later chunks stop being collected,
                        // and gsString is cleared after use, so the next report starts empty.
                        commandNumber = 0;
                        layoutAvi.setVisibility(View.GONE);
                        if (!gsString.equalsIgnoreCase("")) {
                            openWhatsApp(gsString);
                        } else {
                            Toast.makeText(CBMCSettingsActivity.this, R.string.app_noresponse_charger, Toast.LENGTH_SHORT).show();
                        }
                        gsString = "";
                    }
                }, 20000);
            }
        });
        // Tapping the background hides the soft keyboard.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(CBMCSettingsActivity.this);
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // DevCount is 0 or less on first start and after a disconnect, so returning to the screen
        // rescans only when no device is counted.
        if (DevCount <= 0) {
            notifyUSBDeviceChanges();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an attach intent delivered to this running activity, as the receiver does for
        // the broadcast.
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            notifyUSBDeviceChanges();
        }
    }

    /**
     * Builds a new popup on every call and stores it in pw, which the item handlers use to dismiss
     * it. The text views for the protocol entries are also kept in fields.
     */
    private void showPopUpMore() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.custom_cable_more, null);
        TextViewNormal txtSetting = customView.findViewById(R.id.textSettings);
        TextViewNormal txtReset = customView.findViewById(R.id.textFactoryReset);
        enableAudiProtocolTV = customView.findViewById(R.id.enableAudiProtoTextView);
        disableAudiProtocolTv = customView.findViewById(R.id.disableAudiProtoTextView);
        txtReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Factory reset runs only after confirmation: it sends "weeprom 00 00", then
                // "reboot" two seconds later, when the overlay is also hidden.
                showMessageOKNo(CBMCSettingsActivity.this, getString(R.string.app_yes), getString(R.string.app_are_you_sure), getString(R.string.app_lose_configuration), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        layoutAvi.setVisibility(View.VISIBLE);
                        toCharger("weeprom 00 00", true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toCharger("reboot", true);
                                layoutAvi.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // The popup is dismissed as soon as the confirmation dialog is shown, before the
                // user answers.
                pw.dismiss();

            }
        });
        txtSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Settings", "");
                // Opens SettingsActivity, passing "CBMCActivity" as ACT_NAME, and plays the
                // forward slide transition.
                Intent intent = new Intent(CBMCSettingsActivity.this, SettingsActivity.class);
                intent.putExtra("ACT_NAME", "CBMCActivity");
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        enableAudiProtocolTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Enable adiprotocol", "");
                // The overlay is shown for a fixed 2 s whatever the reply. The command is written
                // right after the timer is posted.
                layoutAvi.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutAvi.setVisibility(View.GONE);
                    }
                }, 2000);
                toCharger("weeprom 31 01", true);
            }
        });
        disableAudiProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " ButtonTapped Disable Audi protocole", "");
                // The disable entry sends its command without the overlay.
                toCharger("weeprom 31 00", true);
            }
        });

        // Focusable and outside-touchable, so touches outside the popup reach the interceptor
        // below and Back closes it.
        pw = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_window));
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // On ACTION_DOWN, a touch inside the content's drawing rect passes through to the items.
        // Any other down touch dismisses the popup and consumes the event.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Rect rect = new Rect();
                    pw.getContentView().getDrawingRect(rect);
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (rect.contains(x, y)) {
                        return false;
                    } else {
                        pw.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        pw.setContentView(customView);

        // Placed at the top end of the parent, 60 dp down, which is the top-right corner in
        // left-to-right layouts.
        pw.showAtLocation(parentLayout, Gravity.END | Gravity.TOP, 0, dpToPx(60));
    }

    /**
     * Shows a dialog with a positive button and a "no" button
     *
     * @param context            - Get Context from Calling Activity
     * @param messageOK          - Get Positive Button Text in String
     * @param title              - Title Text in String
     * @param description        - Description Text in String
     * @param disOK              - Methods for OnClickListener as a parameter pass
     * @param disNo              - Methods for OnClickListener as a parameter pass
     */
    public static void showMessageOKNo(Context context, String messageOK, String title, String description, DialogInterface.OnClickListener disOK, DialogInterface.OnClickListener disNo) {
        // Uses AlertTheme. The negative button always shows the app's "no" string, and each
        // listener runs on its own button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertTheme)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(messageOK, disOK)
                .setNegativeButton(context.getString(R.string.app_no), disNo);
        alertDialog.create().show();
    }
    private void openWhatsApp(String params) {
        // This method is reached from the report's 20-second timer, so the activity may already be
        // destroyed. In that case nothing is started.
        if (isDestroyed()) {
            return;
        }
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, params);
        // Restricts the share to one package. When that package cannot handle ACTION_SEND, a toast
        // is shown and nothing is started.
        whatsappIntent.setPackage("com.whatsapp");
        if (whatsappIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, getString(R.string.app_whats_app), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(whatsappIntent);
    }

    public int dpToPx(int dp) {
        // Scales by system density and truncates: 45 dp at density 2.75 is 123.75, which becomes
        // 123 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void notifyUSBDeviceChanges() {
        createDeviceList();
    }

    public void createDeviceList() {
        // Rebuilds the D2xx device list. With zero devices nothing changes; otherwise the count is
        // stored and the saved serial settings are loaded before connectFunction uses them.
        int tempDevCount = ftD2xx.createDeviceInfoList(this);
        if (tempDevCount > 0) {
            if (DevCount != tempDevCount) {
                DevCount = tempDevCount;
            }
            setConfiguration();
            connectFunction();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the device and stops the reader before unregistering the receiver and ending the
        // activity.
        disconnectFunction();
        unregisterReceiver(mUsbReceiver);
        Network.dismissPopUp();
        super.onDestroy();
    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when there is no activity, window or decor view to take a window token
        // from.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void loadSettingsScreen() {
        layoutAvi.setVisibility(View.GONE);
        // Hides the overlay and shows the "ChargerConfigPageUSB" showcase over the page.
        ShowCaseView.loadShowCase(this, parentLayout, "ChargerConfigPageUSB");
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Asks for confirmation, then finishes the activity
     */
    public void onBack() {
        // Skips the dialog while the activity is already finishing. On confirm, it stores false in
        // BlueBackTwo, finishes and plays the back transition.
        if (!isFinishing()) {
            AppLogger.addLog("ButtonClick", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName - " + TAG + " ButtonTapped - Back", "");
            Utils.showMessageOKNo(this, getString(R.string.app_are_you_sure), getString(R.string.app_yes), getString(R.string.app_take_you_back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Preferences.setBlueBackTwo(CBMCSettingsActivity.this, false);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Reader with low priority that polls the adapter while bReadThreadGoing is true. Each batch
     * of bytes is posted to the given handler as a "message" string.
     */
    private class ReadThread extends Thread {

        Handler mHandler;

        ReadThread(Handler h) {
            mHandler = h;
            this.setPriority(MIN_PRIORITY);
        }

        public void run() {
            while (true == bReadThreadGoing) {
                try {
                    // A 50 ms sleep between polls; an interrupt only shortens that pause.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // Holding the ftDev lock keeps disconnectFunction from closing the handle between
                // the queue check and the read.
                synchronized (ftDev) {
                    iavailable = ftDev.getQueueStatus();
                    if (iavailable > 0) {
                        // Reads exactly the number of bytes queued and turns them into a String
                        // with the platform default charset.
                        byte[] buffer = new byte[iavailable];
                        ftDev.read(buffer, iavailable);
                        Message msg = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("message", new String(buffer));
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    public void setConfiguration() {

        // Copies the saved baud rate and framing values; setConfig reads these fields during
        // connectFunction.
        baudRate = Preferences.getBaud(this);
        stopBit = Preferences.getStop(this).byteValue();
        dataBit = Preferences.getData(this).byteValue();
        parity = Preferences.getParity(this).byteValue();
        flowControl = Preferences.getFlow(this).byteValue();
    }

    public void setRead(int activityId) {
        if (ftDev != null) {
            // An id of 1 purges with flag 2 and restarts the adapter's input task, which setConfig
            // does after each configuration. Any other id stops the input task, which
            // disconnectFunction does before closing.
            if (activityId == 1) {
                ftDev.purge((byte) 2);
                ftDev.restartInTask();
            } else {
                ftDev.stopInTask();
            }
        }
    }

    public void connectFunction() {
        try {
            // When openIndex is already the open device, the call goes to onError, which shows the
            // error page and closes the connection instead of reopening it.
            if (currentIndex == openIndex) {
                addToast("ConnectFunction currentIndex == openIndex");
                onError();
                return;
            }
            if (ftDev == null) {
                // The first open needs no lock. Later opens lock the old handle while replacing
                // it, so a reader pass on the old handle finishes first.
                ftDev = ftD2xx.openByIndex(this, openIndex);
            } else {
                synchronized (ftDev) {
                    ftDev = ftD2xx.openByIndex(this, openIndex);
                }
            }
            // A fresh handle is treated as unconfigured until setConfig succeeds, so sends fail
            // through onError in the meantime.
            uart_configured = false;
            if (ftDev == null) {
                addToast("ConnectFunction ftDev == null");
                onError();
                return;
            }
            if (ftDev.isOpen()) {
                currentIndex = openIndex;
                ftDeviceInfoListNode = ftD2xx.getDeviceInfoListDetail(openIndex);
                String serialNumber = ftDeviceInfoListNode.serialNumber;
                // Applies the serial settings before starting the reader, and setConfig ends by
                // restarting the input task.
                setConfig(baudRate, dataBit, stopBit, parity, flowControl);
                // Only one reader thread runs at a time. The flag is set before start(), so the
                // new thread's loop sees it, and disconnectFunction clears it to end the loop.
                if (!bReadThreadGoing) {
                    read_thread = new ReadThread(handler);
                    bReadThreadGoing = true;
                    read_thread.start();
                }
                // Once connected, the shadow and the flipper that shows the connect or error pages
                // are hidden.
                layoutShadow.setVisibility(View.GONE);
                viewFlipper.setVisibility(View.GONE);
            } else {
                addToast("ConnectFunction ftDev is not open");
                onError();
            }
        } catch (Exception e) {
            // Any exception during open or setup is logged and the screen stays as it was; onError
            // is not called here.
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }

    public void disconnectFunction() {
        // The flag is cleared first, and the 50 ms sleep matches one poll interval so the reader
        // can leave its loop.
        currentIndex = -1;
        bReadThreadGoing = false;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
        if (ftDev != null) {
            synchronized (ftDev) {
                // Stops input, closes, then calls onError. onError calls this method again, but
                // the device is already closed, so that inner call skips this block and returns.
                if (ftDev.isOpen()) {
                    setRead(0);
                    ftDev.close();
                    onError();
                    DevCount = -1;
                    addToast("disconnectFunction ftDev closed");
                }
            }
        }
    }

    public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        // The device must be open. Otherwise the error path runs and uart_configured stays false.
        if (!ftDev.isOpen()) {
            addToast("setConfig ftDev is not open");
            onError();
            return;
        }
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
        ftDev.setBaudRate(baud);

        // Data bits other than 7 or 8 keep the 8-bit default.
        int iDataBits = D2xxManager.FT_DATA_BITS_8;
        switch (dataBits) {
            case 7:
                iDataBits = D2xxManager.FT_DATA_BITS_7;
                break;
            case 8:
                iDataBits = D2xxManager.FT_DATA_BITS_8;
                break;
            default:
                break;
        }

        // Stop bits other than 1 or 2 keep the 1-stop-bit default.
        int iStopBits = D2xxManager.FT_STOP_BITS_1;
        switch (stopBits) {
            case 1:
                iStopBits = D2xxManager.FT_STOP_BITS_1;
                break;
            case 2:
                iStopBits = D2xxManager.FT_STOP_BITS_2;
                break;

            default:
                break;
        }

        // Parity 0 through 4 maps to none, odd, even, mark or space; any other value keeps none.
        int iParity = D2xxManager.FT_PARITY_NONE;
        switch (parity) {
            case 0:
                iParity = D2xxManager.FT_PARITY_NONE;
                break;
            case 1:
                iParity = D2xxManager.FT_PARITY_ODD;
                break;
            case 2:
                iParity = D2xxManager.FT_PARITY_EVEN;
                break;
            case 3:
                iParity = D2xxManager.FT_PARITY_MARK;
                break;
            case 4:
                iParity = D2xxManager.FT_PARITY_SPACE;
                break;

            default:
                break;
        }
        ftDev.setDataCharacteristics((byte) iDataBits, (byte) iStopBits, (byte) iParity);

        // Flow control 0 through 3 maps to none, RTS/CTS, DTR/DSR or XON/XOFF. Any other value
        // leaves 0.
        short flowCtrlSetting = 0;
        switch (flowControl) {
            case 0:
                flowCtrlSetting = D2xxManager.FT_FLOW_NONE;
                break;
            case 1:
                flowCtrlSetting = D2xxManager.FT_FLOW_RTS_CTS;
                break;
            case 2:
                flowCtrlSetting = D2xxManager.FT_FLOW_DTR_DSR;
                break;
            case 3:
                flowCtrlSetting = D2xxManager.FT_FLOW_XON_XOFF;
                break;

            default:
                break;
        }

        // The last two arguments are the XON and XOFF characters the library takes.
        ftDev.setFlowControl(flowCtrlSetting, (byte) 0x0b, (byte) 0x0d);
        // Sets the flag only after every setting is applied, then restarts input with setRead(1).
        uart_configured = true;
        setRead(1);
    }

    public void sendMessage(String message, Boolean isCommand) {
        // the login command carries the password, so it is masked in the log
        String logMessage = isCommand ? message : "su **********\n";
        AppLogger.addLog("others", Preferences.getUserId(CBMCSettingsActivity.this), Methods.getAppVersion(CBMCSettingsActivity.this), "PageName - " + TAG + " Sending to bluetooth -- Message : " + logMessage, "");
        if (!ftDev.isOpen()) {
            addToast("sendMessage ftDev is not open");
            onError();
            return;
        }
        // Sets the latency timer to 16 before each write, as sendByte also does.
        ftDev.setLatencyTimer((byte) 16);
        if (!message.isEmpty()) {
            // Commands are echoed to the log and confirmed with a toast. Non-command text is
            // logged only in masked form, with no toast.
            if(isCommand) {
                addToLog(message);
                Toast.makeText(this, getString(R.string.app_command_send), Toast.LENGTH_SHORT).show();
            } else {
                addToLog("su **********\n");
            }
            byte[] writeBuffer = message.getBytes();
            byte[] sData = writeBuffer;
            // An empty message skips the write, but the logger entry and latency change above
            // still happen.
            int numBytes = message.length();
            ftDev.write(sData, numBytes);
        }
    }

    public void sendByte(byte[] a) {
        // Writes raw bytes with the same open check and latency setting as sendMessage.
        if (!ftDev.isOpen()) {
            addToast("sendByte ftDev is not open");
            onError();
            return;
        }
        ftDev.setLatencyTimer((byte) 16);
        byte[] sData = a;
        int numBytes = a.length;
        ftDev.write(sData, numBytes);
    }

    public void toCharger(String tacoStr, Boolean isCommand) {
        // Both guards send failures to onError, which shows the error page and closes the device.
        // The newline is added here, so callers pass bare commands.
        if (ftDev == null) {
            addToast("toCharger ftDev is null");
            onError();
            return;
        }

        if (!uart_configured) {
            addToast("toCharger uart not configured");
            onError();
            return;
        }
        sendMessage(tacoStr + "\n", isCommand);
    }

    public void toCharger(byte[] TACOBytes) {

        // The byte overload has the same guards but adds no newline.
        if (ftDev == null) {
            onError();
            return;
        }
        if (!uart_configured) {
            onError();
            return;

        }
        sendByte(TACOBytes);
    }

    public void onError() {
        // Hides the busy overlay, shows the shadow and switches the flipper to its second child
        // (index 1) before disconnecting.
        layoutAvi.setVisibility(View.GONE);
        layoutShadow.setVisibility(View.VISIBLE);
        viewFlipper.setVisibility(View.VISIBLE);
        viewFlipper.setDisplayedChild(1);
        disconnectFunction();
    }

    public void addToast(String out) {
    }

    public void addToLog(String message) {
        // Appends without adding a newline; callers add their own.
        textLog.append(message);
    }
    private void setChargerTime() {
        // Uses the device clock in 24-hour format; at 14:05:09 the command is "st 14:05:09".
        // Setting commandNumber lets the TIME reply branch handle the answer.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String time = simpleDateFormat.format(new Date());
        commandNumber = TIME_COMMAND;
        commandString = "st " + time;
        toCharger(commandString,true);

    }

    private void setChargerDate() {
        Calendar cal = Calendar.getInstance();
        // The date uses the dd/MM/yy pattern with Locale.US digits, sent as "sd " followed by the
        // date. The tag stays DATE_COMMAND.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.US);
        String date = sdf.format(cal.getTime());
        commandNumber = DATE_COMMAND;
        commandString = "sd " + date;
        toCharger(commandString,true);
    }

    private String parseSerialNumber(String response) {
        String serialNumber = null;
        // Needs "SN" in the text and at least one ':' after it. For "SN: AB12", the part after the
        // first ':' is trimmed to "AB12". Without "SN" the result is null.
        if (response.contains("SN")) {
            serialNumber = response.split(":")[1].trim();
        }
        return serialNumber;
    }

    private String parsePassword(String response) {
        String password = null;
        // The text must contain ':'; otherwise index 1 is out of range and throws. For
        // "Password:Correct" the result is "Correct".
        String[] string = response.split(":");
        password = string[1];
        return password.trim();
    }


    private String getValues(HashMap<String, String> hash, String key) {
        String value = null;
        // The key is matched as a case-insensitive substring. With several matching keys, the
        // value kept is the last one in HashMap iteration order, which is unspecified.
        for (String k : hash.keySet()) {
            if (k.toLowerCase().contains(key.toLowerCase())) {
                value = hash.get(k);
            }
        }
        return value;
    }


    private HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> hm = new HashMap<>();
        String string = response;
        // The header is removed first so that the first key does not include it.
        if (response.contains("EEPROM CONFIGURATION:"))
            string = response.replace("EEPROM CONFIGURATION:", "");
        String[] pairs = string.split(";");
        // The loop stops before the last piece. With a trailing ';', that piece is the empty text
        // after it. For "EEPROM CONFIGURATION:CS Type:2 (A);Max.:16;" this gives CSType -> "2" and
        // Max -> "16".
        for (int i = 0; i < pairs.length - 1; i++) {
            if (pairs[i].contains(":")) {
                // Only the text between the first and second ':' is kept as the value.
                String[] value = pairs[i].split(":");
                String name = value[0];
                String data = value[1];
                if (name.contains("."))
                    name = name.replace(".", "");
                if (name.contains(","))
                    name = name.replace(",", "");
                if (name.contains(" "))
                    name = name.replace(" ", "");
                // A value containing '(' is cut at its first space, so "2 (A)" becomes "2". A
                // value that starts with a space would become empty.
                if (data.contains("(")) {
                    data = data.split(" ")[0];
                }
                hm.put(name, data);
            }
        }
        return hm;
    }


    public void showTimePickerDialog(View v) {
        // v must be an EditTextNormal, because the cast fails otherwise. The dialog opens at the
        // current hour and minute in 12-hour mode.
        final EditTextNormal editText = (EditTextNormal) v;
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);


        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int mint) {
                // The chosen time is padded to "HH:mm" and then converted, so 19:30 is written as
                // "07 : 30 PM", the form get24Hour reads back.
                String hour = hourOfDay < 10 ? "0" + String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
                String min = mint < 10 ? "0" + String.valueOf(mint) : String.valueOf(mint);
                String time = hour + ":" + min;
                time = get12Hour(time);
                editText.setText(time);
            }
        }, hour, minute, false);
        timePickerDialog.setTitle("");
        timePickerDialog.show();
        // The button colours can only be set after show(), when the dialog's buttons exist.
        timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.bpBlue));
        timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.bpBlue));
    }

    public String get12Hour(String time) {
        // Parses "HH:mm" and formats as "hh : mm a" in Locale.US. Unparsable input is logged and
        // returns null.
        String convertedTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            Date dateObj = sdf.parse(time);
            convertedTime = new SimpleDateFormat("hh : mm a", Locale.US).format(dateObj);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return convertedTime;
    }

    public String get24Hour(String time) {
        // Inverse of get12Hour: "07 : 30 PM" becomes "19:30". Text without the exact spaced
        // pattern returns null, which the schedule code checks for.
        String convertedTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh : mm a", Locale.US);
            Date dateObj = sdf.parse(time);
            convertedTime = new SimpleDateFormat("HH:mm", Locale.US).format(dateObj);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return convertedTime;

    }
    /**
     * Handles a response from the charger according to the last command sent
     */
    private void updateReceivedTextBox(String result) {
        // Null or empty replies are ignored. The console prompt text is removed before the reply
        // is matched.
        if (result == null || result.equalsIgnoreCase("")) {
            return;
        }
        if (result.contains("[Press ENTER to execute the previous command again]"))
            result = result.replace("[Press ENTER to execute the previous command again]", "");
        switch (commandNumber) {
            // A login reply of "Correct" moves on to the serial-number request; any other answer
            // runs the error path.
            case LOGIN_COMMAND: {

                String response = parsePassword(result);
                if (response.equalsIgnoreCase("Correct")) {
                    commandNumber = SGN_COMMAND;
                    commandString = "sgn";
                    toCharger(commandString, true);
                } else {
                    onError();
                }
                break;
            }
            case SGN_COMMAND: {
                // When a serial number is found, it is stored and the date is set next; the DATE
                // branch then continues the chain.
                String response = parseSerialNumber(result);
                if (response != null) {
                    mCharger.setSerialNumber(response);
                    setChargerDate();
                } else {
                    onError();
                }
                break;
            }
            case DATE_COMMAND:
                // Outside scheduling, the date step always goes on to the time step. While
                // scheduling, only a date confirmation continues the chain; anything else stops it
                // with a failure dialog.
                if (isScheduling) {
                    if (result.contains("The Date to set is")) {
                        setChargerTime();
                    } else {
                        layoutAvi.setVisibility(View.GONE);
                        Utils.showMessageOK(this, getString(R.string.app_ok), getString(R.string.scheduling_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    setChargerTime();
                }
                break;
            case TIME_COMMAND:
                // While scheduling, a time confirmation sends ssen with the start time and mode.
                // Outside scheduling, the chain continues with "gss".
                if (isScheduling) {
                    final String startTime = get24Hour(editStartTime.getText().toString());
                    if (result.contains("The Time to set is")) {
                        commandNumber = SCHEDULE_ENABLE_COMMAND;
                        if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                            commandString = "ssen " + startTime + " 1";
                            toCharger(commandString, true);
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                            commandString = "ssen " + startTime + " 2";
                            toCharger(commandString, true);
                        }
                    } else {
                        layoutAvi.setVisibility(View.GONE);
                        Utils.showMessageOK(this, getString(R.string.app_ok), getString(R.string.scheduling_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    commandNumber = GSS_COMMAND;
                    commandString = "gss";
                    toCharger(commandString, true);
                }
                break;

            case GSS_COMMAND: {
                // Replies without "gss:" are ignored, and commandNumber stays GSS_COMMAND. The
                // status field and the current fields go through Integer.valueOf, so non-numeric
                // text there throws.
                if (result.contains("gss:")) {
                    result = result.replace("gss:", "");
                    String[] separated = result.split(";");
                    mCharger.setCarStatus(Integer.valueOf(separated[CAR_STATUS_INDEX]));
                    mCharger.setMaxCurrentRating(separated[MAX_CURRENT_INDEX]);
                    mCharger.setUserCurrent(Integer.valueOf(separated[USER_CURRENT_INDEX]));
                    mCharger.setPower(separated[POWER_INDEX]);
                    mCharger.setStartTime(separated[START_TIME_INDEX]);
                    mCharger.setEndTime(separated[STOP_TIME_INDEX]);
                    mCharger.setScheduleStatus(Integer.valueOf(separated[SCHEDULING_STATUS_INDEX]));
                    // Clearing isInfo makes the following configuration reply take the
                    // parse-and-showcase path.
                    commandNumber = REEPROM_COMMAND;
                    isInfo = false;
                    commandString = "reeprom";
                    toCharger(commandString, true);
                }
                break;
            }
            case REEPROM_COMMAND: {
                if (result.contains("EEPROM CONFIGURATION")) {
                    if (isInfo) {
                        layoutAvi.setVisibility(View.GONE);

                    } else {
                        HashMap<String, String> hs = parseResponse(result);

                        // The type is stored only when a key containing "CSType" exists. The
                        // showcase loads even when parsing found nothing.
                        if (hs.size() != 0) {
                            if (getValues(hs, "CSType") != null) {
                                mCharger.setType(getValues(hs, "CSType"));
                            }
                        }
                        loadSettingsScreen();

                    }
                }
                break;
            }

            case SCHEDULE_ENABLE_COMMAND: {
                // The end time is read here, so edits to the field since the chain began are
                // included. Both branches continue only after a start confirmation.
                String finalTime = get24Hour(editEndTime.getText().toString());
                if (isScheduling) {
                    if (result.contains("The Time to Start is")) {
                        commandNumber = SCHEDULE_DISABLE_COMMAND;
                        if (radioGroup.getCheckedRadioButtonId() == R.id.once_radio) {
                            commandString = "ssdis " + finalTime + " 1";
                            toCharger(commandString, true);
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.daily_radio) {
                            commandString = "ssdis " + finalTime + " 2";
                            toCharger(commandString, true);
                        }
                    } else {
                        layoutAvi.setVisibility(View.GONE);
                        Utils.showMessageOK(this, getString(R.string.app_ok), getString(R.string.scheduling_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                } else {
                    // When disabling, the stop step uses mode 0 with the end time, matching the
                    // "ssen ... 0" sent by the toggle.
                    if (result.contains("The Time to Start is")) {
                        commandNumber = SCHEDULE_DISABLE_COMMAND;
                        commandString = "ssdis " + finalTime + " 0";
                        toCharger(commandString, true);
                    } else {
                        layoutAvi.setVisibility(View.GONE);
                        Utils.showMessageOK(this, getString(R.string.app_ok), getString(R.string.scheduling_failed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }
                }
                break;
            }
            case SCHEDULE_DISABLE_COMMAND: {
                // The overlay is hidden before the result is checked. While scheduling, the flag
                // is cleared and a failed stop turns the toggle back off.
                layoutAvi.setVisibility(View.GONE);
                if (isScheduling) {
                    {
                        isScheduling = false;
                        if (result.contains("The Time to Stop is")) {
                            Toast.makeText(this, getString(R.string.scheduled_success), Toast.LENGTH_SHORT).show();
                        } else {
                            toggleSchedule.setToggleOff();
                            disabledLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(this, getString(R.string.scheduled_failed), Toast.LENGTH_SHORT).show();

                        }
                    }
                } else {
                    // If disabling fails, the toggle and layout go back to the enabled state so
                    // the screen matches the device.
                    if (result.contains("The Time to Stop is")) {
                        Toast.makeText(this, getString(R.string.schedule_disable_success), Toast.LENGTH_SHORT).show();

                    } else {
                        toggleSchedule.setToggleOn();
                        disabledLayout.setVisibility(View.GONE);
                        Toast.makeText(this, getString(R.string.disabling_failed), Toast.LENGTH_SHORT).show();

                    }

                }
                break;
            }
            case TURN_ON_COMMAND: {
                layoutAvi.setVisibility(View.GONE);
                // Turning on needs a reply that is exactly "enabled", ignoring case, while turning
                // off only needs "disabled" somewhere in the reply. Otherwise the toggle is put
                // back to its previous state.
                if (result.toLowerCase().equalsIgnoreCase("enabled")) {
                    toggleOnButton.setToggleOn();
                } else {
                    toggleOnButton.setToggleOff();
                }
                break;
            }
            case TURN_OFF_COMMAND: {
                layoutAvi.setVisibility(View.GONE);
                if (result.toLowerCase().contains("disabled")) {
                    toggleOnButton.setToggleOff();
                } else {
                    toggleOnButton.setToggleOn();
                }
                break;
            }
            case GS_COMMAND: {
                // A state reply only hides the overlay; its text reaches the log through the
                // handler.
                layoutAvi.setVisibility(View.GONE);
            }
            break;
            case REPORT_COMMAND: {
                // Report replies need no handling here, because the handler collects them into
                // gsString.
                break;
            }
        }
    }

    // Loads the console access permission and shows or hides the console accordingly
    private class HasAccessTask extends AsyncTask<Void, Void, List<Permissions>> {

        /**
         * Holds the last row named "ConsoleAccess" found in the list; it stays null when there is
         * none.
         */
        Permissions consoleAccess = null;

        @Override
        protected List<Permissions> doInBackground(Void... voids) {
            List<Permissions> permissionsList = null;
            // The database is queried only when the preference says it holds permissions.
            // Otherwise null is returned and every console view is hidden.
            if (Preferences.getHasPermissionDb(CBMCSettingsActivity.this)) {
                String whereClause = "name = ? ";
                String[] whereArgs = new String[]{"ConsoleAccess"};
                permissionsList = Permissions.find(Permissions.class,
                        whereClause, whereArgs);
            }
            return permissionsList;
        }

        @Override
        protected void onPostExecute(List<Permissions> permissionsList) {
            super.onPostExecute(permissionsList);
            // No list, an empty list, no matching row or type "None" all hide the input, console
            // and text view.
            if (permissionsList != null) {
                if (permissionsList.size() > 0) {
                    for (int i = 0; i < permissionsList.size(); i++) {
                        Permissions permissions = permissionsList.get(i);
                        if (permissions.name.equalsIgnoreCase("ConsoleAccess")) {
                            consoleAccess = permissions;
                        }
                    }
                    if (consoleAccess != null) {
                        // "View" shows the console output but hides the input row. Any type other
                        // than "None" or "View" shows all three.
                        if (consoleAccess.type.equalsIgnoreCase("None")) {
                            inputLayout.setVisibility(View.GONE);
                            consoleLayout.setVisibility(View.GONE);
                            consoleTextview.setVisibility(View.GONE);
                        } else if (consoleAccess.type.equalsIgnoreCase("View")) {
                            inputLayout.setVisibility(View.GONE);
                            consoleLayout.setVisibility(View.VISIBLE);
                            consoleTextview.setVisibility(View.VISIBLE);
                        } else {
                            inputLayout.setVisibility(View.VISIBLE);
                            consoleLayout.setVisibility(View.VISIBLE);
                            consoleTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        inputLayout.setVisibility(View.GONE);
                        consoleLayout.setVisibility(View.GONE);
                        consoleTextview.setVisibility(View.GONE);
                    }

                } else {
                    inputLayout.setVisibility(View.GONE);
                    consoleLayout.setVisibility(View.GONE);
                    consoleTextview.setVisibility(View.GONE);
                }
            } else {
                inputLayout.setVisibility(View.GONE);
                consoleLayout.setVisibility(View.GONE);
                consoleTextview.setVisibility(View.GONE);
            }
        }
    }
}
