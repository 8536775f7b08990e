/*
 * Walks the user through finding a Bluetooth LE module and then configuring it or resetting it to
 * factory settings. The flow checks location and Bluetooth, scans for up to ten seconds, lists
 * devices by address, and connects to the tapped one. Once connected, it switches the module to
 * command mode and offers a bottom sheet whose options depend on the "perm" extra. Either option
 * sends text commands one at a time. onBinaryDataRead moves a commandNumber state machine forward
 * each time a reply contains "Success", waiting two seconds before sending the next command. A
 * 30-second dataSuccessHandler timeout, armed before each send, drops the link and shows the error
 * screen if no reply comes. The flags mConnecting, mConnected, canPressBack and isFromReboot are
 * shared between the click handlers, the posted runnables and the manager callbacks.
 */
package com.quanetro.serialtool.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Animations;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks;
import com.quanetro.dbmodule.utilities.MyApplication;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.adapters.DeviceListAdapter;
import com.quanetro.serialtool.models.BleDevice;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implementing BleCallbacks lets the shared manager report scan results, connection, mode writes,
 * incoming bytes and errors back to this activity; onStart hands "this" to the manager's init for
 * that purpose.
 */
public class McBtConfigActivity extends AppCompatActivity implements BleCallbacks {
    private static final String TAG = McBtConfigActivity.class.getSimpleName();
    private static final int LED_GPIO = 14;
    private static final int TEST_GPIO = 9;
    private static final int ADC_GPIO = 12;
    private ViewFlipper viewFlipper;
    private RelativeLayout btnConnect;
    private boolean isFromReboot;
    private ImageView backImage;
    /**
     * Milliseconds between startScan and the posted stopScan; a tap on a device cancels that stop
     * through connectDevice.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * If onConnected has not removed mConnectTimeoutTask within 30 000 ms of connectDevice issuing
     * a connect, the disconnected error screen is shown and the link is dropped.
     */
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;
    private final long DISCONNECT_TIMEOUT_MS = 10 * 1000;
    private static final String PATTERN_MAC_ADDRESS = "(\\p{XDigit}{2}:){5}\\p{XDigit}{2}";
    /**
     * Stored into mCurrentMode when the link comes up; onModeWritten compares the reported mode
     * against it to decide whether to open the option sheet.
     */
    private static final int MODE_COMMAND_REMOTE = 0x03;
    /**
     * These are child indexes of viewFlipper, so they must match the order of the children in
     * activity_mc_bt_config; setDisplayedChild uses them directly.
     */
    private static final int CONNECT_LAYOUT = 0;
    private static final int TURN_ON_LAYOUT = 1;
    private static final int SCANNING_LAYOUT = 2;
    private static final int CONNECTION_LOST_LAYOUT = 5;
    /**
     * Picks the reply branch in onBinaryDataRead: true after choosing configure, false after
     * choosing factory reset.
     */
    private boolean isConfigure;
    private TextViewNormal txtDotProgress;
    /**
     * Holds the self-reposting dot animation so showErrorDialog can remove it; it stays null until
     * the first tick runs, 500 ms after scanning starts.
     */
    Runnable dotRunnable;
    /**
     * mConnecting is raised when a connect is issued and mConnected when onConnected arrives.
     * While either is set, onScanResult adds no more devices, and mConnected makes btnConnect do
     * nothing.
     */
    private boolean mConnecting = false;
    private boolean mConnected = false;
    private TextViewNormal scanDescTv,scanTv;
    private Handler mHandler;
    private Handler oHandler;
    /**
     * Scan results, kept unique by address through findDeviceWithName; only the retry controls
     * clear it.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    private int mCurrentMode;
    private Handler stopScanHandler;
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mReceiverIntentFilter;
    /**
     * Values accepted in the "perm" extra. showBottomSheet shows only the reset row for 1, only
     * the configure row for 2, and both rows for 3.
     */
    public static final int RESET_ONLY_PERMISSION = 1;
    public static final int CONFIG_ONLY_PERMISSION = 2;
    public static final int BOTH_PERMISSION = 3;
    /**
     * Set only in onConnected, so it stays null until the first connection; disconnect and
     * sendStringToBluetooth pass it to isConnected as it is.
     */
    private String mCurrentDeviceName;
    private IntentFilter mBlutoothIntentFilter;
    private AdapterView bleListView;
    private DeviceListAdapter listAdapter;
    /**
     * mConnectTimeoutTask is rebuilt on every showScanningLayout and posted by connectDevice.
     * mDataSuccessTimeout is built once in onCreate and re-armed before each command.
     */
    private Runnable mConnectTimeoutTask,mDataSuccessTimeout;
    private Runnable mDisconnectTimeoutTask;
    private TextViewNormal connectionFailTv,goBackNTryText;
    private RelativeLayout button_back,turnOnButton,retryButton,
            stopScanningButton,okayButton,btnBackRel;
    private ImageView deviceNotFoundImage,retryScanImage;
    private Runnable mStopScanTask;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so their
     * runnables run on the main looper and may touch views.
     */
    private Handler dotHandler = new Handler();
    private Handler dataSuccessHandler = new Handler();
    RelativeLayout layoutShadow,loaderLayout,parentLayout;
    /**
     * Interval in milliseconds between dot animation ticks.
     */
    int delay = 500;
    /**
     * Ticks since the dots were last cleared; it cycles through 1 to 5.
     */
    private int counter = 1;
    /**
     * Collects reply chunks until "Success" appears anywhere in them, so a token split across two
     * reads is still matched; it is emptied after each match.
     */
    private String fullData = "";
    private int permission = 0;

    /**
     * Step codes naming the command whose acknowledgement is awaited: 101 to 115 form the
     * configuration sequence and 201 to 204 the reset sequence.
     */
    private static final int CONFIGURE_COMMAND_CH = 101;
    private static final int CONFIGURE_COMMAND_CM= 102;
    private static final int CONFIGURE_COMMAND_NAME= 103;
    private static final int CONFIGURE_COMMAND_GFU_10= 104;
    private static final int CONFIGURE_COMMAND_LED= 105;
    private static final int CONFIGURE_COMMAND_GFU_11= 106;
    private static final int CONFIGURE_COMMAND_GFU_11_STREAM= 107;
    private static final int CONFIGURE_COMMAND_GFU_14= 108;
    private static final int CONFIGURE_COMMAND_GFU_14_CON= 109;
    private static final int CONFIGURE_COMMAND_BL= 110;
    private static final int CONFIGURE_COMMAND_SY_I= 111;
    private static final int CONFIGURE_COMMAND_BL_V_H = 112;
    private static final int CONFIGURE_COMMAND_BL_VL_D = 113;
    private static final int CONFIGURE_COMMAND_ADV = 114;
    private static final int CONFIGURE_COMMAND_SAVE = 115;
    private static final int CONFIGURE_COMMAND_REBBOT = 116;
    private static final int RESET_COMMAND_C_E = 201;
    private static final int RESET_COMMAND_C_H = 202;
    private static final int RESET_COMMAND_BL_A = 203;
    private static final int RESET_COMMAND_FAC = 204;

    /**
     * Holds the current step code, or 0 during the two-second gap between steps. A "Success" that
     * arrives in that gap therefore matches no step and cannot skip one.
     */
    private int commandNumber = 0;
    private boolean isFromDisconnect = false;
    private boolean isRTL = false;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mc_bt_config);
        // Chooses which arrow drawable the back image gets further down.
        isRTL = Methods.isRTL(this);
        viewFlipper = findViewById(R.id.viewFlipper);
        parentLayout = findViewById(R.id.parent_layout);
        layoutShadow = findViewById(R.id.layoutShadow);
        loaderLayout = findViewById(R.id.layoutAvi);
        viewFlipper = findViewById(R.id.viewFlipper);
        btnConnect = findViewById(R.id.btnConnect);
        okayButton = findViewById(R.id.okay_button);
        retryButton = findViewById(R.id.retry_button);
        txtDotProgress = findViewById(R.id.txtDotProgress);
        stopScanningButton = findViewById(R.id.stopRelative);
        goBackNTryText = findViewById(R.id.goBackAndTryText);
        layoutShadow = findViewById(R.id.layoutShadow);
        connectionFailTv = findViewById(R.id.connection_failed_tv);
        deviceNotFoundImage = findViewById(R.id.bt_ic);
        bleListView = findViewById(R.id.device_list_view);
        turnOnButton = findViewById(R.id.turn_on_button);
        button_back = findViewById(R.id.button_back);
        retryScanImage = findViewById(R.id.image_retry);
        btnConnect = findViewById(R.id.btnConnect);
        backImage = findViewById(R.id.imageBack);
        scanDescTv = findViewById(R.id.scan_dec_tv);
        scanTv = findViewById(R.id.connect_tv);
        btnBackRel = findViewById(R.id.btnBackRel);
        // The flipper slides new screens in from the right and old ones out to the left.
        viewFlipper.setInAnimation(Animations.inFromRightAnimation());
        viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
        if (isRTL) {
            backImage.setImageDrawable(getDrawable(R.drawable.skip_ic));
        } else {
            backImage.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }


        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra or a value of 0 leaves permission at 0, and showBottomSheet then
            // disconnects without showing the option sheet.
            int perm = intent.getIntExtra("perm", 0);
            if (perm != 0)
                permission = perm;
        }

        // The scan prompt texts are set here. Shadow and flipper are made visible so the connect
        // screen covers the layout from the start.
        scanDescTv.setText(getString(R.string.app_tap_scan_message));
        scanTv.setText(getString(R.string.app_scan));
        layoutShadow.setVisibility(View.VISIBLE);
        // With this set to false, the flipper sizes itself to the displayed child rather than to
        // the largest child.
        viewFlipper.setMeasureAllChildren(false);
        viewFlipper.setVisibility(View.VISIBLE);
        // Only asks for Bluetooth when it is off; once the adapter reports STATE_ON,
        // mBluetoothReceiver moves on to scanning by itself.
        turnOnButton.setOnClickListener(view -> {
            if (!isBluetoothOn()) {
                startBLEEnableIntent();
            }
        });
        // Goes through onBack, so it does nothing while a command sequence has canPressBack set to
        // false.
        button_back.setOnClickListener(view -> onBackPressed());
        btnBackRel.setVisibility(View.VISIBLE);
        // This handler does not check canPressBack, so it finishes the activity even in the middle
        // of a command sequence.
        btnBackRel.setOnClickListener(view -> {
            Preferences.setBlueBackTwo(this,false);
            McBtConfigActivity.this.finish();
            McBtConfigActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        });

        // Restarts scanning with an empty list; listAdapter is assigned further down in onCreate,
        // before any click can reach this.
        retryButton.setOnClickListener(view -> {
                deviceList.clear();
                listAdapter.notifyDataSetChanged();
                showScanningLayout();
                loaderLayout.setVisibility(View.GONE);
        });
        okayButton.setOnClickListener(view -> {
            Preferences.setBlueBackTwo(this,false);
            McBtConfigActivity.this.finish();
            McBtConfigActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);

        });
        // Location is checked before Bluetooth. Request code 121 ties the settings screen to
        // onActivityResult, which prompts again until location is on.
        btnConnect.setOnClickListener(view -> {
            if (mConnected)
                return;
            boolean isLocationOn = Methods.isLocationOn(McBtConfigActivity.this);
            if (isLocationOn) {
                if (isBluetoothOn()) {
                    showScanningLayout();
                } else {
                    viewFlipper.setDisplayedChild(TURN_ON_LAYOUT);
                }
            } else {
                new AlertDialog.Builder(McBtConfigActivity.this).setMessage(
                        McBtConfigActivity.this.getString(R.string.turn_on_location)
                ).setPositiveButton(R.string.all_settings, (dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                    dialog.dismiss();
                }).setCancelable(false).show();
            }
        });

        backImage.setOnClickListener(view -> onBack());
        listAdapter = new DeviceListAdapter(this);
        bleListView.setAdapter(listAdapter);
        // The tapped entry's name, not its address, is passed to connectDevice, which hands it to
        // the manager.
        bleListView.setOnItemClickListener((parent, view, position, id) -> {
            BleDevice bleDevice = listAdapter.getItem(position);
            if (bleDevice != null)
                connectDevice(bleDevice.getName());
        });

        // The scan stops only after the user confirms the dialog; stopScan then either reports
        // "not found" or hides the overlay.
        stopScanningButton.setOnClickListener(view -> {
            Methods.showOkCancelMessageWithTitle(McBtConfigActivity.this, getString(R.string.app_stop_scanning),
                    getString(R.string.app_ok),
                    getString(R.string.app_cancel), getString(R.string.desc_stop_scanning), (dialog, which) -> stopScan());
        });
        mHandler = new Handler();
        stopScanHandler = new Handler();
        oHandler = new Handler();
        mDisconnectTimeoutTask = () -> runOnUiThread(() -> {
            mConnecting = false;
            mConnected = false;
            if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName))
                MyApplication.BleApplication.getManager().disconnect();
        });
        // Fires when a command gets no "Success" within 30 s of being sent. It re-enables back,
        // hides the loader, drops the link and shows the disconnected error screen.
        mDataSuccessTimeout = () -> runOnUiThread(() -> {
            canPressBack = true;
            loaderLayout.setVisibility(View.GONE);
            disconnect();
            showErrorDialog(true);
        });
        // Same reset as retryButton, but it leaves the loader as it is.
        retryScanImage.setOnClickListener(view -> {
            deviceList.clear();
            listAdapter.notifyDataSetChanged();
            showScanningLayout();
        });
    }

    private void showScanningLayout() {
        // Stops a Bluetooth-state broadcast or a retry from touching views once the activity is
        // finishing.
        if (isFinishing())
            return;
        layoutShadow.setVisibility(View.VISIBLE);
        viewFlipper.setVisibility(View.VISIBLE);
        // When Bluetooth is off, the turn-on screen is shown instead, and nothing is scheduled.
        if (isBluetoothOn()) {
            layoutShadow.setVisibility(View.VISIBLE);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(SCANNING_LAYOUT);
            // Removing the old stop task restarts the full ten-second window on a rescan, so an
            // earlier timer cannot end the new scan early.
            if (mStopScanTask != null) {
                stopScanHandler.removeCallbacks(mStopScanTask);
            }

            // Must be assigned before startScan, which posts this task with SCAN_PERIOD.
            mStopScanTask = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            };

            // Worked trace from counter 1: ticks raise it to 2, 3 and 4, giving ".", ".." and
            // "...". The fourth tick appends a dot, reaches 5 and clears the text, so at most
            // three dots show before the cycle repeats.
            dotHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    counter++;
                    txtDotProgress.append(".");
                    if (counter==5) {
                        counter = 1;
                        txtDotProgress.setText("");
                    }
                    // Keeps a reference to the running tick so showErrorDialog can cancel it.
                    dotRunnable= this;
                    dotHandler.postDelayed(dotRunnable,delay);
                }
            }, delay);
            startScan();
            // Both flags are cleared after the scan starts, so results from the new scan are
            // accepted again by onScanResult.
            mConnected = false;
            mConnecting = false;
            // Rebuilt for every scan. connectDevice posts it on mHandler, and onConnected or an
            // error callback removes it.
            mConnectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        showErrorDialog(true);
                        mConnecting = false;
                        mConnected = false;
                        if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                            MyApplication.BleApplication.getManager().disconnect();
                        }
                    });
                }
            };
        } else {
            viewFlipper.setDisplayedChild(TURN_ON_LAYOUT);
        }
    }

    private void connectDevice(String deviceName) {
        isFromDisconnect = false;
        loaderLayout.setVisibility(View.VISIBLE);
        // Cancels the pending stopScan so the ten-second timer cannot hide the overlay or report
        // "not found" while a connection is being made.
        stopScanHandler.removeCallbacks(mStopScanTask);
        try {
            // Extra taps while a connect is under way only show the loader. mConnecting is cleared
            // again by the timeouts, error callbacks, disconnect and a fresh scan.
            if (!mConnecting) {
                mConnecting = true;
                // The connect call and its 30 s timeout happen only when the manager does not
                // already report this name as connected.
                if (!MyApplication.BleApplication.getManager().isConnected(deviceName)) {
                    MyApplication.BleApplication.getManager().connectDevice(deviceName);
                    mHandler.postDelayed(mConnectTimeoutTask, CONNECT_TIMEOUT_MS);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorDialog(true);
        }
    }


    /**
     * Returns false and shows a toast when the device has no Bluetooth adapter. The boxed Boolean
     * is unboxed wherever it is used as a condition.
     */
    public Boolean isBluetoothOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null){
            Toast.makeText(McBtConfigActivity.this, getString(R.string.app_no_ble_support),Toast.LENGTH_LONG).show();
            return false;
        }else if(!bluetoothAdapter.isEnabled()){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Calls enable() on the adapter directly instead of opening a system dialog. The outcome
     * arrives later through mBluetoothReceiver.
     */
    private void startBLEEnableIntent() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * The scan call is made on the UI thread, then the stop is posted SCAN_PERIOD ms later using
     * the mStopScanTask prepared by showScanningLayout.
     */
    private void startScan() {
        runOnUiThread(() -> MyApplication.BleApplication.getManager().scanLeDevice(null, false));
        stopScanHandler.postDelayed(mStopScanTask,SCAN_PERIOD);
    }

    /**
     * With no devices found, this shows the "not found" screen; otherwise it hides the shadow and
     * flipper overlay. Exceptions are only printed.
     */
    private void stopScan() {
        try {
            MyApplication.BleApplication.getManager().stopScan();
            stopScanHandler.removeCallbacks(mStopScanTask);
            if(deviceList == null || deviceList.size() == 0){
                showErrorDialog(false);
            }else{
                layoutShadow.setVisibility(View.GONE);
                viewFlipper.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * False from the moment an option on the sheet starts a command sequence; the timeout,
     * showErrorDialog and the success paths set it back to true.
     */
    private boolean canPressBack = true;

    /**
     * isDeviceFound true selects the "disconnected" icon and text, false the "not found" ones. The
     * link is dropped only once a device name has been recorded. The dot animation stops at once,
     * and the error screen appears two seconds later.
     */
    private void showErrorDialog(boolean isDeviceFound) {
        loaderLayout.setVisibility(View.GONE);
        canPressBack = true;
        if(mCurrentDeviceName != null && !mCurrentDeviceName.equalsIgnoreCase("")){
            if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                MyApplication.BleApplication.getManager().disconnect();
            }
            mConnected = false;
            mConnecting = false;
        }
        dotHandler.removeCallbacks(dotRunnable);
        runOnUiThread(() -> {
            // Checked when the lambda runs, before the two-second delay. While the connection-lost
            // screen is already displayed, its text and icon are left as they are.
            if (viewFlipper.getDisplayedChild() != CONNECTION_LOST_LAYOUT) {
                if (!isDeviceFound) {
                    deviceNotFoundImage.setImageResource(R.drawable.bt_error_ic);
                    connectionFailTv.setText(getString(R.string.app_device_not_found));
                    goBackNTryText.setText(R.string.bt_check_settings);
                }else {
                    deviceNotFoundImage.setImageResource(R.drawable.error_ic);
                    connectionFailTv.setText(getString(R.string.app_device_disconnected));
                    goBackNTryText.setText(R.string.bt_disconnected);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutShadow.setVisibility(View.VISIBLE);
                        viewFlipper.setVisibility(View.VISIBLE);
                        viewFlipper.setDisplayedChild(CONNECTION_LOST_LAYOUT);
                    }
                },2000);

            }
        });
    }

    /**
     * The flags are always cleared; the manager is asked to disconnect only when it reports the
     * current device as connected.
     */
    private void disconnect() {
        isFromDisconnect = true;
        mConnecting = false;
        mConnected = false;
        if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
            MyApplication.BleApplication.getManager().disconnect();
        }
    }

    /**
     * An empty list is never pushed to the adapter; each call passes the whole list.
     */
    private void loadListView() {
        if (deviceList != null && deviceList.size() > 0) {
            listAdapter.setData(deviceList);
        }
    }

    /**
     * Compares the given value against each stored address and returns that address on a match, or
     * null otherwise. onScanResult treats null as "new device".
     */
    public String findDeviceWithName(String address){
        if (deviceList != null) {
            int size = deviceList.size();
            for (int iCount = 0; iCount < size; iCount++) {
                String devAddress = deviceList.get(iCount).getAddress();
                if (devAddress.equals(address)) {
                    return devAddress;
                }
            }
        }
        return null;
    }

    /**
     * isUserDismiss starts true, so closing the sheet any way other than tapping an option drops
     * the link. Each option resets it to false before dismissing. The sheet is 300 dp tall.
     */
    private void showBottomSheet() {
        isUserDismiss = true;
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_ble_selection, null);
        mBottomSheetDialog.setContentView(sheetView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(300)));

        RelativeLayout configureRel = sheetView.findViewById(R.id.configure_rel);
        RelativeLayout factoryRel = sheetView.findViewById(R.id.factory_rel);
        // For a permission of 0 or any other unlisted value, the sheet is dismissed before it is
        // shown, and the method returns before any listener is attached.
        switch (permission){
            case RESET_ONLY_PERMISSION:
                configureRel.setVisibility(View.GONE);
                factoryRel.setVisibility(View.VISIBLE);
                break;
            case CONFIG_ONLY_PERMISSION:
                configureRel.setVisibility(View.VISIBLE);
                factoryRel.setVisibility(View.GONE);
                break;
            case BOTH_PERMISSION:
                configureRel.setVisibility(View.VISIBLE);
                factoryRel.setVisibility(View.VISIBLE);
                break;
            default:
                mBottomSheetDialog.dismiss();
                disconnect();
                return;
        }

        // commandNumber and the 30 s timeout are set before the first command, so the reply
        // handler knows the step and a lost reply is still caught. Back is then blocked until the
        // sequence ends or fails.
        configureRel.setOnClickListener(view -> {
            isUserDismiss = false;
            isConfigure = true;
            mBottomSheetDialog.dismiss();
            loaderLayout.setVisibility(View.VISIBLE);
            commandNumber = CONFIGURE_COMMAND_CH;
            dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
            sendStringToBluetooth("set sy c h 0",false);
            canPressBack = false;
        });

        // Same setup as configure, but it enters the reset branch with a different first command.
        factoryRel.setOnClickListener(view -> {
            isUserDismiss = false;
            isConfigure = false;
            mBottomSheetDialog.dismiss();
            loaderLayout.setVisibility(View.VISIBLE);
            commandNumber = RESET_COMMAND_C_E;
            dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
            sendStringToBluetooth("set sy c e 0",false);
            canPressBack = false;
        });
        // After a user dismissal, the loader shows for 500 ms while the link is dropped.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> {
            if(isUserDismiss){
                loaderLayout.setVisibility(View.VISIBLE);
                disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loaderLayout.setVisibility(View.GONE);
                    }
                },500);
            }
        });
        mBottomSheetDialog.show();
    }


    /**
     * Uses the system display density and truncates toward zero; for example, 300 dp at density
     * 2.0 gives 600 px, and 10 dp at 1.33 gives 13 px.
     */
    public int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Silently drops the command when the device is not connected or the text is null or empty.
     * The caller's timeout is already armed, so it still fires 30 s later.
     */
    public void sendStringToBluetooth(String command, boolean isForReset){

        if(!MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)){
            return;
        }

        if(command == null || command.isEmpty()){
            return;
        }
        try {
            Log.e(TAG, command);
            // Appends CR LF to every command; getBytes uses the platform default charset. A failed
            // write is only printed, which also leaves the armed timeout to fire.
            MyApplication.BleApplication.getManager().write((command + "\r\n").getBytes(),false);
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing while a command sequence runs; the isFinishing check keeps a second press from
     * finishing again.
     */
    public void onBack() {
       if (!canPressBack)
           return;
       if(!McBtConfigActivity.this.isFinishing()) {
           Preferences.setBlueBackTwo(this,false);
           McBtConfigActivity.this.finish();
           McBtConfigActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
       }
    }


    /**
     * Registers the Bluetooth state receiver and hands this activity to the manager as its
     * callback target each time the activity starts; the receiver is unregistered in onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        MyApplication.BleApplication.getManager().init(this, this, true);
    }


    /**
     * Read by the sheet's dismiss listener; set true when the sheet opens and false when an option
     * is tapped.
     */
    private boolean isUserDismiss = true;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
            if (!Methods.isLocationOn(this)) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.turn_on_location)).setPositiveButton(R.string.all_settings, (dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                    dialog.dismiss();
                }).setCancelable(false).show();
            }
        }
    }

    /**
     * STATE_OFF shows the disconnected error screen and STATE_ON starts scanning. A missing
     * EXTRA_STATE reads as -1 and matches neither case.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    showErrorDialog(true);
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                  showScanningLayout();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Clears pending connect and disconnect timeouts, stops the dot animation and drops the link.
     * Posts on dataSuccessHandler and anonymous handlers are not removed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBluetoothReceiver);
        dotHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(mConnectTimeoutTask);
        oHandler.removeCallbacks(mDisconnectTimeoutTask);
        Network.dismissPopUp();
        disconnect();
    }


    /**
     * Sends the system back key through onBack, so it follows canPressBack.
     */
    @Override
    public void onBackPressed() {
        onBack();

    }


    @Override
    public void onStringDataWritten(String devcieName, String data) {

    }

    @Override
    public void onBinaryDataWritten(String deviceName, byte[] bytes) {

    }

    /**
     * Bytes are turned into text with the default charset, and all handling then runs on the UI
     * thread, where the handlers and views live.
     */
    @Override
    public void onBinaryDataRead(String deviceName, byte[] bytes) {
        if (bytes == null)
            return;
        String data = new String(bytes);
        runOnUiThread(() -> {
            if (isConfigure){
                // Each "Success" reply advances the configuration sequence to the next command
                fullData = fullData+data;
                // Matches "Success" anywhere in the buffered text; text without it keeps piling up
                // in fullData until a match or the timeout.
                if (fullData.contains("Success")) {
                    dataSuccessHandler.removeCallbacks(mDataSuccessTimeout);
                    fullData = "";
                    // Worked trace: commandNumber 101 and a "Success" reply cancel the timeout and
                    // set 0. Two seconds later it becomes 102, the timeout is armed again and the
                    // next command is sent.
                    switch (commandNumber){
                        case CONFIGURE_COMMAND_CH:
                            // Zeroing the step here means a duplicate "Success" during the
                            // two-second gap falls to default and cannot advance a step twice.
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_CM;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set sy c m machine",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_CM:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_NAME;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set sy d n EXAMPLEBT",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_NAME:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_GFU_10;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 10 none",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_GFU_10:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_LED;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 10 status_led",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_LED:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_GFU_11;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 11 none",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_GFU_11:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_GFU_11_STREAM;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 11 stream_gpio",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_GFU_11_STREAM:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_GFU_14;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 14 none",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_GFU_14:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_GFU_14_CON;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("gfu 14 conn_gpio",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_GFU_14_CON:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_BL;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set bl t a 3",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_BL:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_SY_I;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set sy i s 007f0505",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_SY_I:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_BL_V_H;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set bl v h d 0",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_BL_V_H:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_BL_VL_D;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("set bl v l d 0",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_BL_VL_D:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_ADV;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("adv high",false);
                                }
                            },2000);
                            break;
                        case CONFIGURE_COMMAND_ADV:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandNumber = CONFIGURE_COMMAND_SAVE;
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    sendStringToBluetooth("save",false);
                                }
                            },2000);
                            break;
                        // After the save step, reboot is sent at 2 s with isFromReboot set, so the
                        // error callbacks skip their error screen when the link drops. The success
                        // alert appears 10 s after the "Success" reply, about 8 s after the reboot
                        // command.
                        case CONFIGURE_COMMAND_SAVE:
                            commandNumber = 0;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                    isFromReboot = true;
                                    sendStringToBluetooth("reboot",false);
                                }
                            },2000);


                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    canPressBack = true;
                                    loaderLayout.setVisibility(View.GONE);
                                    if(!McBtConfigActivity.this.isFinishing()) {
                                        Methods.showAlertMessage(McBtConfigActivity.this, getString(R.string.app_success),
                                                getString(R.string.app_ok), getString(R.string.app_bt_configure_success), (dialog, which) -> {
                                                    Preferences.setBlueBackTwo(McBtConfigActivity.this,false);
                                            McBtConfigActivity.this.finish();
                                            McBtConfigActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                        });
                                    }
                                }
                            },10000);

                            break;
                        default:
                            break;
                    }
                }
            }else {
                // This step is not buffered in fullData; each read is judged on its own.
                if (commandNumber == RESET_COMMAND_BL_A){
                    // The reply to "get bl a" is the 12-character device address used by the factory reset
                    String finalNumber = data.replace("\r","").replace("\n","");

                    // Worked case: a 14-character read of twelve characters plus "\r\n" becomes
                    // twelve characters and passes. A read of any other length is ignored without
                    // touching the timeout, which then fires after 30 s.
                    if (finalNumber.trim().length() == 12){
                        commandNumber = 0;
                        // Back is allowed again from this point, although the final command and
                        // the success alert are still pending.
                        canPressBack = true;
                        dataSuccessHandler.removeCallbacks(mDataSuccessTimeout);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The final command is sent with isFromReboot set so a dropped
                                // link does not bring up the error screen. The success alert
                                // appears 10 s later whether or not a reply arrives.
                                commandNumber = RESET_COMMAND_FAC;
                                isFromReboot = true;
                                dataSuccessHandler.postDelayed(mDataSuccessTimeout,30000);
                                sendStringToBluetooth("fac "+finalNumber,false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loaderLayout.setVisibility(View.GONE);
                                        if(!McBtConfigActivity.this.isFinishing()) {
                                            Methods.showAlertMessage(McBtConfigActivity.this, getString(R.string.app_success),
                                                    getString(R.string.app_ok), getString(R.string.app_bt_reset_successfull), (dialog, which) -> {
                                                        Preferences.setBlueBackTwo(McBtConfigActivity.this,false);
                                                McBtConfigActivity.this.finish();
                                                McBtConfigActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                            });
                                        }
                                    }
                                },10000);
                            }
                        },2000);

                    }
                }else {
                    // The first reset steps use the same buffered "Success" matching as the
                    // configuration branch.
                    fullData = fullData+data;
                    if (fullData.contains("Success")) {
                        dataSuccessHandler.removeCallbacks(mDataSuccessTimeout);
                        fullData = "";
                        switch (commandNumber) {
                            case RESET_COMMAND_C_E:
                                commandNumber = 0;
                                dataSuccessHandler.removeCallbacks(mDataSuccessTimeout);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandNumber = RESET_COMMAND_C_H;
                                        dataSuccessHandler.postDelayed(mDataSuccessTimeout, 30000);
                                        sendStringToBluetooth("set sy c h 0", false);
                                    }
                                }, 2000);
                                break;
                            case RESET_COMMAND_C_H:
                                commandNumber = 0;
                                dataSuccessHandler.removeCallbacks(mDataSuccessTimeout);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        commandNumber = RESET_COMMAND_BL_A;
                                        dataSuccessHandler.postDelayed(mDataSuccessTimeout, 30000);
                                        sendStringToBluetooth("get bl a", false);
                                    }
                                }, 2000);

                                break;
                            // A "Success" here only clears the step; completion is shown by the 10
                            // s timer posted when the command was sent.
                            case RESET_COMMAND_FAC:
                                commandNumber = 0;
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCommandResult(String deviceName, int commandCode, String logicalName, String data) {
    }

    /**
     * Clears every post on mHandler, stopScanHandler and oHandler, such as the connect timeout and
     * the scan stop, and resets both flags. Unless a reboot is expected, it shows the "not found"
     * screen. Posts on dataSuccessHandler are left in place.
     */
    @Override
    public void onBluetoothError(String deviceName, String error) {
        Log.e(TAG, "bluetooth error  " + deviceName + "    " + error);
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mHandler.removeCallbacksAndMessages(null);
                stopScanHandler.removeCallbacksAndMessages(null);
                oHandler.removeCallbacksAndMessages(null);
                mConnected = false;
                mConnecting = false;
                if (!isFromReboot)
                    showErrorDialog(false);
            }
        });
    }

    /**
     * Same cleanup as onBluetoothError, but outside a reboot it shows the "disconnected" variant
     * of the error screen.
     */
    @Override
    public void onError(String param, String error) {
        Log.e(TAG, "error  " + param + "    " + error);
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mHandler.removeCallbacksAndMessages(null);
                stopScanHandler.removeCallbacksAndMessages(null);
                oHandler.removeCallbacksAndMessages(null);
                mConnected = false;
                mConnecting = false;
                if (!isFromReboot)
                    showErrorDialog(true);
            }
        });
    }

    /**
     * The mConnected guard makes repeated connect reports do nothing. The first one cancels the
     * connect timeout and asks for command mode, whose outcome arrives in onModeWritten.
     */
    @Override
    public void onConnected(String deviceName, int rssi) {
        runOnUiThread(() -> {
            mCurrentDeviceName = deviceName;
            if (!mConnected) {
                loaderLayout.setVisibility(View.GONE);
                mHandler.removeCallbacks(mConnectTimeoutTask);
                mConnected = true;
                if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                    mCurrentMode = MODE_COMMAND_REMOTE;
                    MyApplication.BleApplication.getManager().setComamndMode();
                }
            }
        });
    }

    /**
     * The comparison runs on the calling thread; only the UI work is posted. A mode equal to
     * mCurrentMode opens the option sheet. A mode equal to CONFIGURE_COMMAND_CH (101) shows the
     * not-supported alert, and confirming it drops the link.
     */
    @Override
    public void onModeWritten(String deviceName, int writeMode) {
        if (writeMode == mCurrentMode) {
            runOnUiThread(() -> showBottomSheet());
        } else if (writeMode == CONFIGURE_COMMAND_CH) {
            runOnUiThread(() -> {
                loaderLayout.setVisibility(View.GONE);
                if(!McBtConfigActivity.this.isFinishing()){
                    Methods.showAlertMessage(McBtConfigActivity.this, getString(R.string.bt_not_support), getString(R.string.app_ok),
                            getString(R.string.bt_not_support_desc), (dialog, which) -> {
                                dialog.dismiss();
                                disconnect();
                            });
                }
            });
        }
    }

    /**
     * Does nothing; in this activity the UI reacts to a lost link only through onBluetoothError,
     * onError and the timeouts.
     */
    @Override
    public void onDisconnected(String deviceName) {
    }

    @Override
    public void onCommandSent(String deviceName, int commandCode, String logicalName) {
    }

    @Override
    public void onCharacteristicWritten(String deviceName, UUID serviceUuid, UUID characteristicUuid, byte[] data) {

    }

    @Override
    public void onFirmwareVersionRead(String deviceName, String version) {
    }
    /**
     * Results without a name, or arriving once a connect has started, are ignored. A new address
     * is appended and the whole list is pushed to the adapter, while a repeated address is
     * dropped.
     */
    @Override
    public void onScanResult(String deviceName, String address) {
        if (deviceName != null && !mConnecting && !mConnected) {
            BleDevice device = new BleDevice();
            device.setName(deviceName);
            device.setAddress(address);
                if (findDeviceWithName(device.getAddress()) == null) {
                    deviceList.add(device);
                    loadListView();
                }
        }
    }
    @Override
    public void onModeRead(String deviceName, int readMode) {
    }
}
