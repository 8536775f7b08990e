/*
 * Runs one screen that finds a Bluetooth LE device over the network and over the air, connects to
 * it, and then hands the connected address on to DeviceInfoActivity. onStart checks location and
 * then Bluetooth, and getBluetoothName asks BluetoothManager for a name. onBTNameSuccess checks
 * that name against the BLE_NAME extra, then initilizeConnection and startScan search for a device
 * whose reported string starts with that extra. onScanResult connects to the first match and
 * onConnected shows the description form. mConnecting and mConnected are shared by every callback,
 * the adapter broadcast and the retry button; mHandler holds the 30 s connect timeout, nHandler
 * the 30 s scan stop, and a 10 s countdown locks back and cancel while the progress overlay shows.
 */
package com.quanetro.serialtool.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.utilities.MyApplication;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.BluetoothManager;
import co.quanetro.apputils.CustomTypefaceSpan;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;

import java.util.UUID;

/**
 * The same instance is passed as listener to BluetoothManager.getBluetoothName and as callbacks to
 * the shared BLE manager's init, so name lookup and BLE events both land here; UI changes inside
 * these callbacks are wrapped in runOnUiThread.
 */
public class BTMainActivity extends AppCompatActivity implements BluetoothManager.Listener, BleCallbacks {

    private static final String TAG = "BtSerialMainScreen";
    /**
     * 30,000 ms after startScan, mStopScanTask stops the scan and shows the "device not found"
     * panel unless a match, connection, Bluetooth-off or a new initilizeConnection removed it
     * first.
     */
    private static final long SCAN_PERIOD = 30 * 1000;
    /**
     * Window of 30,000 ms between connectDevice in onScanResult and onConnected before
     * mConnectTimeoutTask reports a failed connection.
     */
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final String PATTERN_MAC_ADDRESS = "(\\p{XDigit}{2}:){5}\\p{XDigit}{2}";
    private static final int BLE_ENABLE_REQ_CODE = 1;
    private static final int LOC_ENABLE_REQ_CODE = 2;
    /**
     * Extra key under which startDeviceInfoActivity passes the connected address to
     * DeviceInfoActivity.
     */
    static final String INTENT_EXTRA_DEVICE_NAME = "INTENT_EXTRA_DEVICE_NAME";
    Button buttonRequest, closeButton, retryButton, bluetoothOn;
    LinearLayout firstLayout, secondLayout, layoutOn;
    EditText editDesc;
    RelativeLayout parentLayout, pairingErrorLayout, cancelRelative;
    private RelativeLayout mConnectProgress, layoutAvi;
    TextViewNormal textNote, bluetoothPin, pairingFailTextView, textGuide, textHeading, cancelTv, counterTv;
    /**
     * mConnecting lets only the first matching scan result start a connection; mConnected decides
     * whether an error shows the closing disconnect dialog or the retryable error panel.
     */
    private boolean mConnecting = false, mConnected = false;
    /**
     * mHandler carries the connect timeout and nHandler the scan stop task, so each can be cleared
     * on its own; onBluetoothError clears both.
     */
    private Handler mHandler, nHandler;
    /**
     * mCurrentDeviceName holds the scanned or connected address; deviceNAmeFrommServer is set to
     * the BLE_NAME extra only after the server lookup matched, and back, cancel and retry use its
     * non-null value as "lookup succeeded".
     */
    private String mCurrentDeviceName = null, deviceNAmeFrommServer = null;
    /**
     * Chooses the isBound argument given to initilizeConnection when the adapter turns back on.
     */
    private boolean mBound = false;
    /**
     * False while the 10 s countdown runs; onBack returns without doing anything then.
     */
    private boolean canPressBack = true;
    ImageView imageBack, imageSettings;
    private Runnable mStopScanTask, mConnectTimeoutTask;
    /**
     * Values from the launching intent: NAME becomes the heading, TYPE is forwarded to
     * DeviceInfoActivity, and BLE_NAME is the prefix scanned addresses must start with.
     */
    String toolBar, chargerType, deviceName;
    private IntentFilter mReceiverIntentFilter, mBlutoothIntentFilter;
    private boolean isRTL = false;
    /**
     * Replaced each time the progress overlay starts and cancelled whenever the overlay is hidden
     * or an error panel is shown.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_bt);

        // Right-to-left layouts swap the back arrow icon below.
        isRTL = Methods.isRTL(BTMainActivity.this);

        buttonRequest = (Button) findViewById(R.id.btnRequest);
        Typeface mediumFontButton = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.ttf");
        buttonRequest.setTypeface(mediumFontButton);
        bluetoothOn = (Button) findViewById(R.id.bluetoothOn);
        closeButton = (Button) findViewById(R.id.btn_close);
        retryButton = (Button) findViewById(R.id.btn_retry);
        pairingFailTextView = (TextViewNormal) findViewById(R.id.pairing_failed_tv);
        bluetoothOn.setTypeface(mediumFontButton);
        parentLayout = (RelativeLayout) findViewById(R.id.activity_home);
        mConnectProgress = (RelativeLayout) findViewById(R.id.layoutAvi);
        layoutAvi = (RelativeLayout) findViewById(R.id.layoutAvi2);
        pairingErrorLayout = (RelativeLayout) findViewById(R.id.pairingError);
        firstLayout = (LinearLayout) findViewById(R.id.firstLayout);
        secondLayout = (LinearLayout) findViewById(R.id.secondLayout);
        layoutOn = (LinearLayout) findViewById(R.id.layoutOn);
        imageSettings = (ImageView) findViewById(R.id.imageSettings);
        imageSettings.setVisibility(View.VISIBLE);
        imageBack = (ImageView) findViewById(R.id.imageBack);
        editDesc = (EditText) findViewById(R.id.edtDesc);
        textNote = (TextViewNormal) findViewById(R.id.txtNote);
        textGuide = (TextViewNormal) findViewById(R.id.txtGuide);
        textGuide.setVisibility(View.INVISIBLE);
        bluetoothPin = (TextViewNormal) findViewById(R.id.bluetoothPin);
        bluetoothPin.setVisibility(View.INVISIBLE);
        textHeading = (TextViewNormal) findViewById(R.id.txtHeading);
        counterTv = (TextViewNormal) findViewById(R.id.counterTv);
        cancelTv = (TextViewNormal) findViewById(R.id.cancelTv);
        cancelRelative = (RelativeLayout) findViewById(R.id.cancelRelative);
        AppLogger.addLog("PageView ", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName " + TAG, "");

        if (isRTL) {
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_ic));
        } else {
            imageBack.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }

        // Extras stay null if absent; deviceName must be set before any scan result or name lookup
        // arrives, as both dereference it.
        Intent intent = getIntent();
        if (intent != null) {
            toolBar = intent.getStringExtra("NAME");
            chargerType = intent.getStringExtra("TYPE");
            deviceName = intent.getStringExtra("BLE_NAME");
        }

        textHeading.setText(toolBar);
        Typeface lightFontButton = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Medium.ttf");
        Typeface lightFonta = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.ttf");
        retryButton.setTypeface(lightFontButton);
        closeButton.setTypeface(lightFontButton);
        String fitst2 = getString(R.string.app_bluetooth_first);
        String second2 = getString(R.string.app_bluetooth_second);
        String third2 = getString(R.string.app_bluetooth_third);

        // The note text joins three strings and styles them by cumulative offsets: for lengths 10,
        // 5 and 8 the light font covers 0–10, the medium font 10–15 and the light font again
        // 15–23.
        final SpannableStringBuilder sb = new SpannableStringBuilder(fitst2 + second2 + third2);
        final android.text.style.CharacterStyle span = new CustomTypefaceSpan("", lightFonta);
        final CharacterStyle spana = new CustomTypefaceSpan("", lightFontButton);
        sb.setSpan(span, 0, fitst2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(spana, fitst2.length(), fitst2.length() + second2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new CustomTypefaceSpan("", lightFonta), fitst2.length() + second2.length(), fitst2.length() + second2.length() + third2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textNote.setText(sb);

        // Both handlers are created on the UI thread in onCreate, so posted tasks run on the main
        // looper.
        mHandler = new Handler();
        nHandler = new Handler();
        // Scan timeout: stops scanning and shows the error panel with the "device not found" text.
        mStopScanTask = new Runnable() {
            @Override
            public void run() {
                stopScan();
                showErrorDialog(true);
            }
        };

        // Connect timeout: hides the overlay, shows "failed to connect", clears both flags and
        // drops the link if the manager already reports one for the scanned address.
        mConnectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        showErrorDialog(false);
                        mConnecting = false;
                        mConnected = false;
                        if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                            MyApplication.BleApplication.getManager().disconnect();
                        }
                    }
                });
            }
        };

        // Turns the adapter on directly; the ACTION_STATE_CHANGED broadcast with STATE_ON then
        // redraws the layout and restarts the lookup or scan.
        bluetoothOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " ButtonTapped Bluetooth On", "");
                if (!isBluetoothOn()) {
                    startBLEEnableIntent();
                }
            }
        });
        parentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(BTMainActivity.this);
            }
        });

        // An empty description is replaced by the not_provided string; moving on requires a live
        // BLE link to mCurrentDeviceName and a usable network, otherwise the no-connection popup
        // or the failed-to-connect panel is shown.
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " ButtonTapped Reboot", "");
                String desc = editDesc.getText().toString();
                if (desc.isEmpty()) {
                    desc = getString(R.string.not_provided);
                }
                if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                    if (Network.isNetworkEnabled(BTMainActivity.this) && Network.isNetworkAvailable(BTMainActivity.this)) {
                        startDeviceInfoActivity(mCurrentDeviceName, desc);
                    } else {
                        Network.showNoConnection(BTMainActivity.this, null, parentLayout, true, getWindow());
                    }
                } else {
                    showErrorDialog(false);
                }
            }
        });
        // Confirmation before leaving; on yes it disconnects only when the lookup succeeded and
        // the manager reports a link for the stored BLE_NAME value, then closes with the reverse
        // slide.
        cancelRelative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.showMessageOKNo(BTMainActivity.this, getString(R.string.caa_confirm_submission),
                        getString(R.string.app_yes), getString(R.string.app_back_action_message),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (deviceNAmeFrommServer != null && MyApplication.BleApplication.getManager().isConnected(deviceNAmeFrommServer)) {
                                    MyApplication.BleApplication.getManager().disconnect();
                                }
                                finish();
                                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBack();
            }
        });
        // Opens settings, tagging the caller with ACT_NAME so SettingsActivity knows where it came
        // from.
        imageSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " ButtonTapped Settings", "");
                Intent intent = new Intent(BTMainActivity.this, SettingsActivity.class);
                intent.putExtra("ACT_NAME", "BTMainActivity");
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    /**
     * Shared by the back arrow and the system back key; ignored while finishing or while the
     * countdown blocks back. With a lookup-confirmed, connected device it asks before
     * disconnecting; in every other case it finishes at once with the reverse slide.
     */
    public void onBack() {
        if (isFinishing()) {
            return;
        }
        if (canPressBack) {
            AppLogger.addLog("ButtonClick", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " ButtonTapped - Back", "");

            if (deviceNAmeFrommServer != null) {
                if (MyApplication.BleApplication.getManager().isConnected(deviceNAmeFrommServer)) {
                    Utils.showMessageOKNo(BTMainActivity.this, getString(R.string.caa_confirm_submission),
                            getString(R.string.app_yes), getString(R.string.app_back_action_message),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Checked again because the link can drop while the dialog is
                                    // open.
                                    if (MyApplication.BleApplication.getManager().isConnected(deviceNAmeFrommServer)) {
                                        MyApplication.BleApplication.getManager().disconnect();
                                    }
                                    finish();
                                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            } else {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }
    }

    /**
     * Static helper that closes the soft keyboard on the activity's decor view, returning quietly
     * when the activity, window or decor view is null; flag 0 requests no special hide behaviour.
     */
    public static void hideKeyboard(Activity ctx) {
        if (null == ctx || ctx.getWindow() == null) {
            return;
        }
        if (null == ctx.getWindow().getDecorView()) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(ctx.getWindow().getDecorView()
                        .getWindowToken(),
                0);
    }

    /**
     * Registered in onStart and unregistered in onDestroy; it reacts only to adapter on/off
     * changes.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Missing state defaults to -1, which matches neither branch, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Bluetooth turned off: a live session ends through the disconnect dialog,
                // otherwise the screen goes back to the "turn Bluetooth on" layout; then the
                // timeout, countdown and back lock are cleared and both flags reset.
                if (state == BluetoothAdapter.STATE_OFF) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nHandler.removeCallbacks(mStopScanTask);
                            if (mConnected) {
                                showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost_no_session));
                            } else {
                                firstLayout.setVisibility(View.VISIBLE);
                                pairingErrorLayout.setVisibility(View.GONE);
                                mConnectProgress.setVisibility(View.GONE);
                                bluetoothOn.setVisibility(View.VISIBLE);
                                textGuide.setVisibility(View.VISIBLE);
                                layoutOn.setVisibility(View.GONE);
                                secondLayout.setVisibility(View.GONE);
                            }
                            mHandler.removeCallbacks(mConnectTimeoutTask);
                            canPressBack = true;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }

                            mConnected = false;
                            mConnecting = false;

                        }
                    });
                } else if (state == BluetoothAdapter.STATE_ON) {
                    firstLayout.setVisibility(View.VISIBLE);
                    bluetoothOn.setVisibility(View.GONE);
                    textGuide.setVisibility(View.INVISIBLE);
                    layoutOn.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.GONE);
                    if (mCurrentDeviceName == null) {
                        getBluetoothName(401);
                    } else {
                        if (mBound) {
                            initilizeConnection(mCurrentDeviceName, true);
                        } else {
                            initilizeConnection(mCurrentDeviceName, false);
                        }
                    }
                }
            }
        }
    };


    private void initServiceConnection() {

    }

    /**
     * Location is checked first; the non-cancelable dialog sends the user to location settings
     * with request code 121. When already connected or while the overlay is showing nothing is
     * restarted, so returning from another screen keeps the current session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (!Methods.isLocationOn(BTMainActivity.this)) {
            if (!isFinishing()) {
                new AlertDialog.Builder(BTMainActivity.this)
                        .setMessage(getString(R.string.turn_on_location))
                        .setPositiveButton(R.string.all_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                                dialogInterface.dismiss();
                            }
                        })
                        .setCancelable(false).show();
            }
        } else if (!mConnected && mConnectProgress.getVisibility() != View.VISIBLE) {
            if (isBluetoothOn()) {
                firstLayout.setVisibility(View.VISIBLE);
                bluetoothOn.setVisibility(View.GONE);
                textGuide.setVisibility(View.INVISIBLE);
                layoutOn.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
                getBluetoothName(401);
            } else {
                firstLayout.setVisibility(View.VISIBLE);
                bluetoothOn.setVisibility(View.VISIBLE);
                textGuide.setVisibility(View.VISIBLE);
                layoutOn.setVisibility(View.GONE);
                secondLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request 121 repeats the onStart check, so the location dialog keeps coming back until
     * location is on; request 100 shows the failed-to-connect panel if Bluetooth is on, else the
     * "turn Bluetooth on" layout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 121) {
            if (!Methods.isLocationOn(BTMainActivity.this)) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(BTMainActivity.this)
                            .setMessage(getString(R.string.turn_on_location))
                            .setPositiveButton(R.string.all_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false).show();
                }
            } else if (!mConnected && mConnectProgress.getVisibility() != View.VISIBLE) {
                if (isBluetoothOn()) {
                    firstLayout.setVisibility(View.VISIBLE);
                    bluetoothOn.setVisibility(View.GONE);
                    textGuide.setVisibility(View.INVISIBLE);
                    layoutOn.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.GONE);
                    getBluetoothName(401);
                } else {
                    firstLayout.setVisibility(View.VISIBLE);
                    bluetoothOn.setVisibility(View.VISIBLE);
                    textGuide.setVisibility(View.VISIBLE);
                    layoutOn.setVisibility(View.GONE);
                    secondLayout.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == 100) {
            if (isBluetoothOn()) {
                showErrorDialog(false);
            } else {
                firstLayout.setVisibility(View.VISIBLE);
                pairingErrorLayout.setVisibility(View.GONE);
                mConnectProgress.setVisibility(View.GONE);
                bluetoothOn.setVisibility(View.VISIBLE);
                textGuide.setVisibility(View.VISIBLE);
                layoutOn.setVisibility(View.GONE);
                secondLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the broadcast receiver, drops a pending connect timeout and closes any network popup
     * this screen opened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBluetoothReceiver);
        mHandler.removeCallbacks(mConnectTimeoutTask);
        Network.dismissPopUp();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Calls enable() on the default adapter instead of starting a system request; does nothing
     * without an adapter or when it is already on.
     */
    private void startBLEEnableIntent() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * The scan filter is deviceName; the progress overlay and countdown start and a fresh stop
     * task is posted, so callers clear the previous one first, as initilizeConnection does.
     */
    private void startScan() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyApplication.BleApplication.getManager().scanLeDevice(deviceName, true);
            }
        });
        startProgressBar();
        nHandler.postDelayed(mStopScanTask, SCAN_PERIOD);
    }

    /**
     * Failures are printed and swallowed so the timeout and match paths that call this carry on.
     */
    private void stopScan() {
        try {
            MyApplication.BleApplication.getManager().stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay and passes the address, the description and the TYPE value on.
     */
    private void startDeviceInfoActivity(String deviceName, String desc) {
        dismissDialog();
        Intent intent = new Intent(getApplicationContext(), DeviceInfoActivity.class);
        intent.putExtra(INTENT_EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra("Desc", desc);
        intent.putExtra("TYPE", chargerType);
        startActivity(intent);
    }

    private void startProgressBar() {
        updateProgressBar(true);
    }

    private void stopProgressBar() {
        updateProgressBar(false);
    }

    /**
     * The connect timeout is removed before the UI hop so a pending timeout cannot raise a second
     * panel. deviceNotFound is true from the scan timeout and onBluetoothError, false from other
     * failures, and picks the panel text.
     */
    private void showErrorDialog(final boolean deviceNotFound) {
        mHandler.removeCallbacks(mConnectTimeoutTask);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canPressBack = true;
                if (!isFinishing()) {
                    mConnectProgress.setVisibility(View.GONE);
                    if (deviceNotFound) {
                        pairingFailTextView.setText(R.string.bt_device_not_found);
                    } else {
                        pairingFailTextView.setText(R.string.bt_failed_to_connect);
                    }

                    pairingErrorLayout.setVisibility(View.VISIBLE);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Close leaves the screen and stores BlueBack as true in preferences for the
                    // screen returned to.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                            overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            Preferences.setBlueBack(BTMainActivity.this, true);
                        }
                    });
                    // Retry resets the flags and any link. With Bluetooth on and a lookup already
                    // confirmed it rescans with the BLE_NAME value without asking the server
                    // again, otherwise it repeats the lookup; with Bluetooth off it shows the
                    // "turn on" layout.
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mConnected = false;
                            mConnecting = false;
                            pairingErrorLayout.setVisibility(View.GONE);
                            if (mCurrentDeviceName != null && MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                                MyApplication.BleApplication.getManager().disconnect();
                            }

                            if (isBluetoothOn()) {
                                firstLayout.setVisibility(View.VISIBLE);
                                bluetoothOn.setVisibility(View.GONE);
                                textGuide.setVisibility(View.INVISIBLE);
                                layoutOn.setVisibility(View.VISIBLE);
                                secondLayout.setVisibility(View.GONE);
                                if (deviceNAmeFrommServer != null) {
                                    mCurrentDeviceName = deviceName;
                                    initilizeConnection(mCurrentDeviceName, true);
                                } else {
                                    getBluetoothName(401);
                                }
                            } else {
                                firstLayout.setVisibility(View.VISIBLE);
                                bluetoothOn.setVisibility(View.VISIBLE);
                                textGuide.setVisibility(View.VISIBLE);
                                layoutOn.setVisibility(View.GONE);
                                secondLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the overlay and cancels the countdown but, unlike stopProgressBar, leaves canPressBack
     * unchanged.
     */
    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectProgress.setVisibility(View.GONE);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
    }

    /**
     * Start shows the overlay, greys and disables the cancel button and blocks back for a 10 s
     * countdown ticking once per second; stop restores back, hides the overlay and cancels the
     * countdown.
     */
    private void updateProgressBar(final boolean start) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    mConnectProgress.setVisibility(View.VISIBLE);
                    cancelRelative.setBackground(getResources().getDrawable(R.drawable.round_background_grey));
                    cancelTv.setTextColor(getResources().getColor(R.color.disabledGrey));
                    cancelRelative.setFocusable(false);
                    cancelRelative.setClickable(false);
                    cancelRelative.setEnabled(false);
                    canPressBack = false;
                    counterTv.setVisibility(View.VISIBLE);

                    countDownTimer = new CountDownTimer(10000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            // Shows whole seconds left by integer division, e.g. 7400 ms remaining
                            // prints 7.
                            counterTv.setText(getString(R.string.app_cancel_in_first) + " " + String.valueOf(millisUntilFinished / 1000) + " " + getString(R.string.app_cancel_in_second));
                        }

                        // After 10 s the cancel button and back are enabled again even if the scan
                        // is still running.
                        public void onFinish() {
                            counterTv.setVisibility(View.GONE);
                            cancelRelative.setBackground(getResources().getDrawable(R.drawable.button_border_white));
                            cancelTv.setTextColor(getResources().getColor(R.color.white));
                            cancelRelative.setFocusable(true);
                            cancelRelative.setClickable(true);
                            cancelRelative.setEnabled(true);
                            canPressBack = true;
                        }
                    };

                    countDownTimer.start();

                } else {
                    canPressBack = true;
                    mConnectProgress.setVisibility(View.GONE);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            }
        });
    }

    /**
     * Only results that start with the BLE_NAME extra count, e.g. prefix "ABC" accepts "ABC12".
     * The first match stores the address, stops the scan, connects and starts the 30 s connect
     * timeout; while mConnecting is true later matches only re-enable back and clear the scan
     * stop.
     */
    @Override
    public void onScanResult(String address, String response) {
        if (address != null) {
            AppLogger.addLog("others", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " Connecting to device - " + address, "");
            if (address.startsWith(deviceName)) {
                canPressBack = true;
                nHandler.removeCallbacks(mStopScanTask);
                try {

                    if (!mConnecting) {
                        mConnecting = true;
                        mCurrentDeviceName = address;
                        stopScan();
                        MyApplication.BleApplication.getManager().connectDevice(address);
                        mHandler.postDelayed(mConnectTimeoutTask, CONNECT_TIMEOUT_MS);
                    }
                } catch (Exception e) {
                    // Any failure while connecting is logged and turned into the failed-to-connect
                    // panel.
                    AppLogger.addLog("CaughtException", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), AppLogger.getExceptionDetails(e), "");
                    e.printStackTrace();
                    showErrorDialog(false);
                }
            }
        }
    }

    /**
     * This screen reacts only to scan, connect, name-lookup and error events; the write, command,
     * mode, firmware and read callbacks have empty bodies.
     */
    @Override
    public void onStringDataWritten(String address, String response) {
    }

    @Override
    public void onBinaryDataWritten(String address, byte[] response) {
    }

    @Override
    public void onCommandSent(String address, int type, String command) {
    }

    @Override
    public void onCommandResult(String address, int type, String command, String result) {
    }

    @Override
    public void onCharacteristicWritten(String address, UUID service, UUID characteristic, byte[] value) {
    }

    /**
     * The address is stored before the UI hop. The mConnected guard makes a repeated callback only
     * hide the overlay again; the first one clears both timers, shows the description form and
     * request button, and loads the "RequestSupportBluetooth" showcase.
     */
    @Override
    public void onConnected(String address, int status) {
        mCurrentDeviceName = address;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (!mConnected) {
                    AppLogger.addLog("others", Preferences.getUserId(BTMainActivity.this), Methods.getAppVersion(BTMainActivity.this), "PageName - " + TAG + " Connected to device - " + mCurrentDeviceName, "");
                    mHandler.removeCallbacks(mConnectTimeoutTask);

                    nHandler.removeCallbacks(mStopScanTask);
                    mConnected = true;
                    firstLayout.setVisibility(View.GONE);
                    bluetoothOn.setVisibility(View.GONE);
                    textGuide.setVisibility(View.GONE);
                    layoutOn.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.VISIBLE);
                    ShowCaseView.loadShowCase(BTMainActivity.this, parentLayout, "RequestSupportBluetooth");
                }
            }
        });
    }

    /**
     * Empty body, so a disconnect reported here changes neither the flags nor the layout.
     */
    @Override
    public void onDisconnected(String address) {
    }

    @Override
    public void onModeWritten(String address, int mode) {
    }

    @Override
    public void onFirmwareVersionRead(String address, String version) {
    }

    @Override
    public void onBinaryDataRead(String address, byte[] value) {
    }

    @Override
    public void onModeRead(String address, int mode) {
    }

    /**
     * Removes everything queued on mHandler, including the connect timeout. A live session ends
     * through the closing disconnect dialog, an attempt in progress shows the retryable
     * failed-to-connect panel, and both flags are then cleared.
     */
    @Override
    public void onError(final String errMessage, final String value) {
        Log.e(TAG, errMessage + "       " + value);
        mHandler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost_no_session));
                } else {
                    showErrorDialog(false);
                }

                mConnected = false;
                mConnecting = false;

            }
        });
    }

    /**
     * Clears both handlers, so neither the scan stop nor the connect timeout can fire later;
     * without a session the panel shows the "device not found" text.
     */
    @Override
    public void onBluetoothError(final String errorCode, String errorMessage) {
        mHandler.removeCallbacksAndMessages(null);
        nHandler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost_no_session));
                } else {
                    showErrorDialog(true);
                }

                mConnected = false;
                mConnecting = false;

            }
        });
    }

    /**
     * Needs the network to be both enabled and available; it shows the layoutAvi spinner and asks
     * BluetoothManager for the name, which answers through onBTNameSuccess or onBTNameError with
     * the same requestCode. Exceptions are only printed; without network the no-connection popup
     * appears unless the screen is finishing.
     */
    public void getBluetoothName(int requestCode) {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {
                chargerType.replace("GRA", "").trim();
                layoutAvi.setVisibility(View.VISIBLE);
                BluetoothManager bluetoothManager = new BluetoothManager();
                bluetoothManager.getBluetoothName(this, this, requestCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!isFinishing()) {
            Network.showNoConnection(this, null, parentLayout, true, getWindow());
        }
    }

    /**
     * Succeeds when the BLE_NAME extra contains the returned name as a substring, e.g. extra
     * "QT-CHG-01" with server name "CHG". deviceNAmeFrommServer then stores the extra, not the
     * server value, and scanning starts; a mismatch shows the failed-to-connect panel and a toast.
     */
    @Override
    public void onBTNameSuccess(String deviceName, int requestCode) {
        layoutAvi.setVisibility(View.GONE);
        if (this.deviceName.contains(deviceName)) {
            deviceNAmeFrommServer = this.deviceName;
            initilizeConnection(deviceNAmeFrommServer, false);
        } else {
            showErrorDialog(false);
            Toast.makeText(BTMainActivity.this, "Bluetooth name mismatch", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any lookup failure hides the spinner and shows the retryable failed-to-connect panel.
     */
    @Override
    public void onBTNameError(String error, int requestCode) {
        layoutAvi.setVisibility(View.GONE);
        showErrorDialog(false);
    }

    /**
     * Does nothing for a null or empty string. Otherwise it resets both flags, fills the PIN
     * label, removes a pending scan stop so only the new scan's timer runs, initialises the shared
     * BLE manager with this activity as callbacks and starts scanning.
     */
    private void initilizeConnection(String deviceNAmeFrommServer, boolean isBound) {
        try {
            if (deviceNAmeFrommServer != null && !deviceNAmeFrommServer.isEmpty()) {
                mConnected = false;
                mConnecting = false;
                bluetoothPin.setText("0000");
                if (mStopScanTask != null) {
                    nHandler.removeCallbacks(mStopScanTask);
                }
                mConnected = false;
                mConnecting = false;
                MyApplication.BleApplication.getManager().init(this, this, false);
                startScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable dialog whose only button closes the screen; skipped while finishing.
     */
    private void showDeviceDisconnected(String title, String message) {
        if (!isFinishing()) {
            android.app.AlertDialog mDisconnectDialog = new android.app.AlertDialog.Builder(BTMainActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.ble_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            mDisconnectDialog.show();
        }
    }

    /**
     * Returns false, with a toast, when the device has no adapter, false when the adapter is off,
     * and true otherwise; the toast repeats on every call from the lifecycle and click paths
     * above.
     */
    public Boolean isBluetoothOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Device does not support Bluetooth
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.app_bluetooth_not), Toast.LENGTH_LONG).show();
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }
}
