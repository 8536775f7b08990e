package com.quanetro.serialtool.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.utilities.MyApplication;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.ChargerInfoManager;
import com.quanetro.serialtool.managers.CommunicationManager;
import com.quanetro.serialtool.managers.EncryptedPasswordManager;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceInfoActivity extends AppCompatActivity
        implements CommunicationManager.Listener, EncryptedPasswordManager.Listener, ChargerInfoManager.Listener, Network.RetryListener , BleCallbacks {
    LinearLayout layoutRight, layoutLeft;
    TextViewNormal textHeading;
    ScrollView scrollView;
    LayoutInflater mInflater;
    LinearLayout containerLayout;
    Button chargerInfo;
    ImageView mImageView = null;
    Boolean isEnded = false;
    private static final String TAG = "BtRemoteSessionScreen";

    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mReceiverIntentFilter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private String mDeviceName;
    private Handler mHandler;
    private RelativeLayout mDisconnectProgress;
    private Runnable mDisconnectTimeoutTask;
    private final long DISCONNECT_TIMEOUT_MS = 10000;

    private boolean mDisconnecting = false, isConnectionLostShowing;
    private int mCurrentMode;
    String desc,chargerType;
    RelativeLayout parentLayout;
    private Runnable commandRunnable;
    private List<String> commandList = new ArrayList<>();
    private Handler commandHandler = new Handler();
    private String responseFromCharger = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutRight = findViewById(R.id.layoutRight);
        layoutRight.setVisibility(View.INVISIBLE);
        layoutLeft = findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);
        textHeading = findViewById(R.id.txtHeading);
        textHeading.setText(getString(R.string.session_overview));
        chargerInfo = findViewById(R.id.chargerInfo);
        chargerInfo.setClickable(true);
        chargerInfo.setBackgroundResource(R.drawable.round_btn);
        scrollView = findViewById(R.id.scrollView);
        parentLayout = findViewById(R.id.activity_main);
        mDisconnectProgress = findViewById(R.id.layoutAvi);

        containerLayout = findViewById(R.id.containerLayout);
        mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AppLogger.addLog("PageView ", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName BtRemoteSessionScreen", "");


        Intent intent = getIntent();

        mDeviceName = intent.getStringExtra("INTENT_EXTRA_DEVICE_NAME");
        desc = intent.getStringExtra("Desc");
        chargerType = intent.getStringExtra("TYPE");



        if (MyApplication.BleApplication.getManager().isConnected(mDeviceName)) {

            MyApplication.BleApplication.getManager().init(this, this, false);
            startSession(mDeviceName, desc);
            addStatus(getString(R.string.app_step_1), getString(R.string.app_desc_1), R.drawable.white_line_active);

        }

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();


            }
        });


        chargerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getChargerInfo();


            }
        });


        mHandler = new Handler();
        mDisconnectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;

                dismissProgressDialog();
                showErrorDialog(R.string.ble_error, R.string.ble_discon_timeout_message);
            }
        };

        ShowCaseView.loadShowCase(this, parentLayout, "ServerSessionProgressScreen");

        // Sends queued commands one at a time and forwards the collected reply to the server
        commandRunnable = new Runnable() {
            @Override
            public void run () {

                if (commandList.size() > 0) {
                    sendStringToBluetooth(commandList.get(0));
                    commandList.remove(0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String command = responseFromCharger;
                            responseFromCharger = "";
                            sendToServer(command);
                        }
                    },5000);
                    checkForUnsentCommands();
                } else {
                    checkForUnsentCommands();

                }

            }
        };

        checkForUnsentCommands();


    }

    private void checkForUnsentCommands() {
        commandHandler.removeCallbacks(commandRunnable);
        commandHandler.postDelayed(commandRunnable, 6000);
    }





    @Override
    public void onBackPressed() {

        onBack();
    }

    public void sendStringToBluetooth(String string) {
        AppLogger.addLog("others", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName - BtRemoteSessionScreen Sending to bluetooth -- Message : " + string, "");
        if (MyApplication.BleApplication.getManager().isConnected(mDeviceName)) {
            if (string != null) {
                if (!string.isEmpty()) {
                    try {
                        MyApplication.BleApplication.getManager().write((string + "\n").getBytes(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void sendBytesToBluetooth(byte[] byte_array) {

        if (MyApplication.BleApplication.getManager().isConnected(mDeviceName)) {

            try {
                if (byte_array != null && byte_array.length > 0)
                    MyApplication.BleApplication.getManager().write(byte_array, false);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Network.dismissPopUp();
        Methods.closeSessionExpire();
        unregisterReceiver(mBluetoothReceiver);
        mHandler.removeCallbacksAndMessages(null);
        commandHandler.removeCallbacks(commandRunnable);
        disconnect(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {

                    isConnectionLostShowing = true;
                    showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost));
                }
            }
        }
    };


    private void initBroadcastReceiver() {

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();


            }
        };

    }

    public void initBroadcastManager() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void initServiceConnection() {

    }

    private void disconnect(boolean b) {

        if (!isFinishing() || isDestroyed()) {
            mDisconnecting = true;
            MyApplication.BleApplication.getManager().disconnect();

            showDisconnectDialog();

            unpair();


            if (b) {
                finish();

            } else {

                try {
                    Intent intent = new Intent(this, Class.forName("com.quanetro.serialtool.activities.LauncherActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    this.finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);


                } catch (ClassNotFoundException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    private void unpair() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices())
                if (bluetoothDevice.getName().equalsIgnoreCase(mDeviceName)) {
                    // removeBond is hidden API, so it is called by reflection
                    Method m = bluetoothDevice.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    m.invoke(bluetoothDevice, (Object[]) null);
                }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
        }

    }


    private void updateReceivedTextBox(String data) {

        String rxData;
        rxData = data;
        if (rxData != null) {
            responseFromCharger = responseFromCharger + rxData;

        }
    }


    private void showDisconnectErrorDialog(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ble_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        disconnect(true);
                    }
                })
                .setNegativeButton(R.string.ble_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void showErrorDialog(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.ble_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent("my.LAUNCH");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                }).create().show();
    }

    void showDeviceDisconnected(String title, String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.ble_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unpair();
                            Intent intent = new Intent("my.LAUNCH");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    private void showDisconnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mDisconnectProgress.setVisibility(View.VISIBLE);
            }
        });

    }

    private void dismissProgressDialog() {
        mDisconnectProgress.setVisibility(View.GONE);
    }

    public void startSession(String deviceList, String desc) {

        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {

                String type = "";
                type = chargerType.replace("GRA","").trim();

                new CommunicationManager().postDeviceInfo(this, deviceList, desc,type, this, 0);
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }

        } else {
            if (!isFinishing()) {
                Network.showNoConnection(this, this, parentLayout, false, getWindow());
            }
        }
    }

    public void sendToServer(String data) {

        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {


                new CommunicationManager().postMessage(this, data, this, 2);
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }

        } else {
            if (!isFinishing()) {
                Network.showNoConnection(this, null, parentLayout, true, getWindow());
            }
        }
    }


    public void getFromServer() {
        // The polls that are still posted or answered after the screen is gone stop here.
        if (isDestroyed()) {
            return;
        }

        if (Network.isNetworkEnabled(this)) {
            try {


                new CommunicationManager().getMessage(this, this, 3);
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }

        } else {
            if (!isFinishing())
                Network.showNoConnection(this, null, parentLayout, true, getWindow());
            if (Preferences.getSession(this) != null)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFromServer();
                    }
                }, 4000);
        }
    }

    public void getChargerInfo() {

        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {


                String session = Preferences.getSession(this);
                if (session != null) {
                    chargerInfo.setClickable(false);
                    chargerInfo.setBackgroundResource(R.drawable.round_btn_inactive);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(chargerInfo != null) {
                                chargerInfo.setClickable(true);
                                chargerInfo.setBackgroundResource(R.drawable.round_btn);
                            }
                        }
                    },20000);
                    new ChargerInfoManager().getChargerInfo(this, this, session, 1);
                } else
                    Toast.makeText(this, R.string.session_not_available, Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (!isFinishing())
                Network.showNoConnection(this, null, parentLayout, true, getWindow());
        }

    }

    public void getPassword(String data) {

        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            try {

                new EncryptedPasswordManager().getPassword(this, this, data, 1);
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
                e.printStackTrace();
            }

        } else {
            if (!isFinishing()) {
                Network.showNoConnection(this, null, parentLayout, true, getWindow());
            }
        }

    }


    public void addStatus(String title, String desc, int res) {
        AppLogger.addLog("others", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName - BtRemoteSessionScreen Adding Status -- Title : " + title + " -- Description : " + desc, "");

        if (mImageView != null) {
            mImageView.setImageResource(R.drawable.white_line);
            mImageView = null;
        }
        View view = mInflater.inflate(R.layout.custom_status_item, null);
        TextViewNormal textTitle = view.findViewById(R.id.txtTitle);
        TextViewNormal textDesc = view.findViewById(R.id.txtDesc);
        ImageView imageView = view.findViewById(R.id.imageStatus);
        textTitle.setText(title);
        textDesc.setText(desc);
        imageView.setImageResource(res);
        mImageView = imageView;
        containerLayout.addView(view);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }


    public void checkForCommands2(String msg) {


        try {

            if (msg.contains("/technicianStart")) {
                addStatus(getString(R.string.app_step_3), getString(R.string.app_desc_3), R.drawable.white_line_active);
            } else if (msg.contains("/baudRate")) {
                sendToServer(getString(R.string.app_command_not_first) + " /baudRate " + getString(R.string.app_command_not_second));
            } else if (msg.contains("/stopBit")) {
                sendToServer(getString(R.string.app_command_not_first) + " /stopBit " + getString(R.string.app_command_not_second));
            } else if (msg.contains("/dataBit")) {
                sendToServer(getString(R.string.app_command_not_first) + " /dataBit " + getString(R.string.app_command_not_second));
            } else if (msg.contains("/parity")) {
                sendToServer(getString(R.string.app_command_not_first) + " /parity " + getString(R.string.app_command_not_second));
            } else if(msg.contains("/flowControl")){
                sendToServer(getString(R.string.app_command_not_first) + " /flowControl " + getString(R.string.app_command_not_second));
            } else if (msg.contains("/reset")) {
                sendToServer(getString(R.string.app_command_not_first) + " /reset " + getString(R.string.app_command_not_second));
            } else if (msg.contains("/technicianEnd")) {

                String[] arr = msg.split(" ");
                if(arr.length > 1) {
                    int index = 0;
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i].equalsIgnoreCase("/technicianEnd"))
                            index = i;
                    }
                    String data = "";
                    for (int y = index + 1; y < arr.length; y++) {
                        data = data + arr[y] + " ";
                    }
                    addStatus(getString(R.string.app_session_paused), data, R.drawable.tick_ic);
                }else
                    addStatus(getString(R.string.app_session_paused), getString(R.string.app_keep_phone_connected), R.drawable.tick_ic);
                isEnded = true;
            } else if (msg.contains("/ctrlC")) {
                sendBytesToBluetooth(msg.replace("/ctrlC", "\u0003").getBytes(StandardCharsets.US_ASCII));
            } else if(msg.contains("/lineBreak")){
                sendStringToBluetooth(msg.replace("/lineBreak", "\r\n"));
            } else if (msg.contains("/pwd/")) {
                String pass = msg.replace("/pwd/", "");

                if (chargerType.equalsIgnoreCase("GRAMC")) {
                    getPassword("GRAMC");
                } else {
                    getPassword(pass);

                }
            } else if (msg.contains("/tab")) {
                sendBytesToBluetooth(msg.replace("/tab", "\t").getBytes(StandardCharsets.US_ASCII));
            } else if (msg.contains("/msg/")) {

                String data = msg.replace("/msg/", "");
                addStatus(getString(R.string.app_step_3_1), data, R.drawable.white_line_active);
            } else {

                commandList.add(msg);
            }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(this), Methods.getAppVersion(this), AppLogger.getExceptionDetails(e), "");
            e.printStackTrace();
        }
    }


    public void onBack() {
        AppLogger.addLog("ButtonClick", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName - BtRemoteSessionScreen ButtonTapped - Back", "");
        if (!isFinishing()) {
            if (isEnded) {
                disconnect(false);
            } else {
                Utils.showMessageOKNo(this, getString(R.string.app_stop_scanning), getString(R.string.app_yes), getString(R.string.app_session_back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect(false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


            }
        }
    }


    @Override
    public void onPostDeviceInfoSuccess(String sessionId) {
        addStatus(getString(R.string.app_step_2), getString(R.string.app_desc_2), R.drawable.white_line_active);

        getFromServer();
    }

    @Override
    public void onPostDeviceInfoError(String errorMessage) {


        if (errorMessage == null) {
            isEnded = true;
        }
        Utils.showMessageOK(this, getString(R.string.app_ok), (errorMessage + "\n") + getString(R.string.app_desc_5), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        addStatus(getString(R.string.app_step_5), (errorMessage + "\n") + getString(R.string.app_desc_5), R.drawable.yellow_circle);
    }

    @Override
    public void onPostMessageSuccess(String sessionId) {

    }

    @Override
    public void onPostMessageError(String errorMessage) {

    }

    @Override
    public void onGetMessageSuccess(String[] res) {

        if (res != null && res.length > 0)
            for (int i = 0; i < res.length; i++) {
                String sDocument = res[i].trim();
                if (!sDocument.isEmpty())
                    checkForCommands2(sDocument);
            }
        if (Preferences.getSession(this) != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFromServer();
                }
            }, 2000);
        }
    }

    @Override
    public void onGetMessageError(String errorMessage) {
        if (Preferences.getSession(this) != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFromServer();
                }
            }, 2000);
        }

    }

    @Override
    public void onGetPasswordSuccess(String sessionId, int requestCode) {
        if (chargerType.equalsIgnoreCase("GRAMC")) {
            sendStringToBluetooth("su " + sessionId);
        } else {
            sendStringToBluetooth(sessionId);

        }
    }

    @Override
    public void onGetPasswordError(String errorMessage, int requestCode) {

        if (errorMessage == null) {
            errorMessage = getString(R.string.faileed_create_session);
        }
        isEnded = true;
        Utils.showMessageOK(this, getString(R.string.app_ok), (errorMessage + "\n") + getString(R.string.app_desc_5), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        addStatus(getString(R.string.app_step_5), (errorMessage + "\n") + getString(R.string.app_desc_5), R.drawable.yellow_circle);

    }

    @Override
    public void onGetChargerInfoSuccess(String res) {
        chargerInfo.setClickable(true);
        chargerInfo.setBackgroundResource(R.drawable.round_btn);
    }

    @Override
    public void onGetChargerInfoError(String errorMessage) {
        chargerInfo.setClickable(true);
        chargerInfo.setBackgroundResource(R.drawable.round_btn);
        addStatus(getString(R.string.support_error), getString(R.string.app_nocharger_information), R.drawable.white_line_active);

    }

    @Override
    public void onSessionExpired() {
        Methods.closeSessionExpire();
        addStatus(getString(R.string.app_step_4), "" + getString(R.string.app_desc_4), R.drawable.tick_ic);
        disconnect(false);
    }

    @Override
    public void onNetworkRetry () {
        startSession(mDeviceName, desc);
    }

    @Override
    public void onConnected(String deviceName, int mtu) {
    }

    @Override
    public void onDisconnected(String deviceName) {}

    @Override
    public void onScanResult(String deviceName, String rssi) {}

    @Override
    public void onStringDataWritten(String deviceName, String data) {

    }

    @Override
    public void onBinaryDataWritten(String deviceName, byte[] bytes) {

    }

    @Override
    public void onBinaryDataRead(String deviceName, byte[] bytes) {
        updateReceivedTextBox(new String(bytes));
    }

    @Override
    public void onModeRead (String deviceName, int mode) {
    }

    @Override
    public void onModeWritten (String deviceName, int mode) {
    }

    @Override
    public void onCommandSent (String deviceName, int commandCode, String response) {
    }

    @Override
    public void onCommandResult (String deviceName, int commandCode, String responseCode, String response) {
    }

    @Override
    public void onFirmwareVersionRead (String deviceName, String firmwareVersion) {
    }

    @Override
    public void onCharacteristicWritten (String deviceName, UUID serviceUUID, UUID charUUID, byte[] value) {

    }

    @Override
    public void onError (String deviceName, String errorMessage) {
        Log.e(TAG, "errror" + deviceName + "   " + errorMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AppLogger.addLog("others", Preferences.getUserId(DeviceInfoActivity.this), Methods.getAppVersion(DeviceInfoActivity.this), "PageName - BtRemoteSessionScreen Disconnected", "");

                    mHandler.removeCallbacks(mDisconnectTimeoutTask);
                    dismissProgressDialog();

                    sendToServer("Device disconnected");
                    Preferences.setSession(DeviceInfoActivity.this, null);
                    showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost));

                }
            }
        });
    }

    @Override
    public void onBluetoothError (String deviceName, String errorMessage) {
        Log.e(TAG, "errror" + deviceName + "   " + errorMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AppLogger.addLog("others", Preferences.getUserId(DeviceInfoActivity.this), Methods.getAppVersion(DeviceInfoActivity.this), "PageName - BtRemoteSessionScreen Disconnected", "");

                    mHandler.removeCallbacks(mDisconnectTimeoutTask);
                    dismissProgressDialog();

                    sendToServer("Device disconnected");
                    Preferences.setSession(DeviceInfoActivity.this, null);
                    showDeviceDisconnected(getString(R.string.ble_error), getString(R.string.app_bluetooth_connection_lost));

                }
            }
        });
    }
}
