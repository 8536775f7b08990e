/*
 * Adds two things to the MC charger settings screen: commands over Bluetooth LE instead of the
 * cable when the intent asks for it, and a temperature-limit table editor. For BLE,
 * notifyUSBDeviceChanges connects through the shared BleManager with a 30 second timeout,
 * toCharger writes each command as a line, and onBinaryDataRead passes replies to the inherited
 * handler. The table is held in tempLimits and shown by TempLimitAdapter. Plus, minus, reset and
 * save edit it; the adapter checks it in stages and reports through errLabelShow. A table that
 * passes is sent by sendTempLimits as EEPROM writes spaced 500 ms apart.
 */
package com.quanetro.serialtool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.quanetro.apputils.EditTextNormal;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.jaldatro.module.bluetoothmodule.BleManager;
import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks;
import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.utilities.MyApplication;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.adapters.TempLimitAdapter;
import com.quanetro.serialtool.models.TempLimit;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The MC charger settings screen. It is CBMCSettingsActivity's screen, reached over the USB cable
 * (connection_type "USB") or over Bluetooth LE (connection_type "BLE", the device BLE_NAME), with
 * the charger's temperature-limit table added: up to seven rows of a temperature and the current
 * the charger keeps to from that temperature on.
 */
public class BTMCSettingsActivity extends CBMCSettingsActivity implements BleCallbacks, TempLimitAdapter.OnClickedEditTextListener {
    /**
     * Page name written into each Bluetooth log entry.
     */
    private static final String TAG = "ChargerConfigureScreen";
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * Row limit. sendTempLimits always writes this many rows, and indexes 0 to 6 keep each EEPROM
     * address to two digits.
     */
    private static final int MAX_TEMP_LIMITS = 7;
    /**
     * The rows being edited, passed to the adapter through updateList and the check calls. The
     * handlers here keep it between one and MAX_TEMP_LIMITS rows.
     */
    ArrayList<TempLimit> tempLimits = new ArrayList<>();
    TempLimitAdapter tempLimitAdapter;
    View rel_layout_err, tvn_plus, tvnMinus, btnSaveTemp, btnResetTemp;
    TextViewNormal tvnErr;
    RecyclerView recyclerTemp;
    /**
     * isBle chooses the Bluetooth path in every override. bleConnecting is true while a connect
     * attempt is waiting, and it stops a second attempt from starting.
     */
    private boolean isBle, bleConnecting;
    private String bleName;
    /**
     * Created with the activity on the main thread, so the timeout and the delayed sends run
     * there.
     */
    private final Handler bleHandler = new Handler();
    /**
     * Runs if no connection is reported within CONNECT_TIMEOUT_MS: it ends the attempt, drops the
     * link and takes the error path. onConnected and onError cancel it.
     */
    private final Runnable bleConnectTimeout = () -> {
        bleConnecting = false;
        MyApplication.BleApplication.getManager().disconnect();
        onError();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // The comparison ignores case; any other value, or no extra, keeps the cable path.
            isBle = "BLE".equalsIgnoreCase(intent.getStringExtra("connection_type"));
            bleName = intent.getStringExtra("BLE_NAME");
        }
        if (isBle) {
            // textNote is inherited; for BLE it shows the connecting text instead.
            textNote.setText(getString(R.string.app_ble_connecting));
        }
        // The table views are part of the inherited layout, but only this screen makes them
        // visible.
        findViewById(R.id.temp_limit_layout).setVisibility(View.VISIBLE);
        recyclerTemp = findViewById(R.id.recycler_temp);
        rel_layout_err = findViewById(R.id.rel_layout_err);
        tvnErr = findViewById(R.id.tvn_err);
        tvn_plus = findViewById(R.id.tvn_plus);
        tvnMinus = findViewById(R.id.tvn_minus);
        btnSaveTemp = findViewById(R.id.btn_save_temp);
        btnResetTemp = findViewById(R.id.btn_reset_temp);
        tempLimitAdapter = new TempLimitAdapter(this);
        recyclerTemp.setLayoutManager(new LinearLayoutManager(this));
        recyclerTemp.setAdapter(tempLimitAdapter);
        // The table starts as a reset leaves it: one blank row, its buttons inactive.
        new ResetTempLimitsListener().onClick(null, 0);

        tvn_plus.setOnClickListener(v -> {
            if (tempLimits.size() < MAX_TEMP_LIMITS) {
                // Typed text is copied into tempLimits before the list changes and updateList
                // redraws the rows.
                commitEdits();
                TempLimit tempLimit = new TempLimit();
                tempLimit.setTemp("");
                tempLimit.setCurrent("");
                tempLimits.add(tempLimit);
                tempLimitAdapter.updateList(tempLimits);
                // A second row makes the table savable and resettable, and lets minus remove it
                // again.
                buttonAct(R.drawable.round_btn, "save");
                buttonAct(R.drawable.round_btn, "reset");
                buttonAct(R.drawable.round_btn, "minus");
                // At seven rows the plus control is hidden.
                if (tempLimits.size() >= MAX_TEMP_LIMITS) {
                    tvn_plus.setVisibility(View.GONE);
                }
            }
        });
        tvnMinus.setOnClickListener(v -> {
            // The first row is never removed; with one row left, minus does nothing.
            if (tempLimits.size() > 1) {
                commitEdits();
                tempLimits.remove(tempLimits.size() - 1);
                tempLimitAdapter.updateList(tempLimits);
                // An error shown for the removed row would no longer apply, so it is hidden, and
                // plus comes back because a row is now free.
                rel_layout_err.setVisibility(View.GONE);
                tvn_plus.setVisibility(View.VISIBLE);
                buttonAct(R.drawable.round_btn, "plus");
                // With one row left, minus becomes inactive, as after a reset.
                if (tempLimits.size() == 1) {
                    buttonAct(R.drawable.round_btn_inactive_temp, "minus");
                }
            }
        });
        // Reset asks first: yes runs ResetTempLimitsListener, and no only closes the dialog.
        btnResetTemp.setOnClickListener(v -> Utils.showMessageOKNo(this, getString(R.string.app_are_you_sure), getString(R.string.app_yes),
                getString(R.string.temp_limit_reset_message), new ResetTempLimitsListener(), new DismissListener()));
        // The checks run in the adapter, stage after stage; errLabelShow hears each outcome, and a
        // table that passes them all is sent.
        btnSaveTemp.setOnClickListener(v -> {
            // The save checks start from the latest typed values.
            commitEdits();
            tempLimitAdapter.checkEmpty(tempLimits);
        });
    }

    /**
     * Over Bluetooth there is no USB device to look for: the charger is reached by its name instead.
     */
    @Override
    public void notifyUSBDeviceChanges() {
        // The cable path is left entirely to the parent class.
        if (!isBle) {
            super.notifyUSBDeviceChanges();
            return;
        }
        BleManager manager = MyApplication.BleApplication.getManager();
        // init is given this activity as its callbacks on every call, so the manager's events
        // reach this screen.
        manager.init(this, this, false);
        // When already linked, the connected state is applied at once; onConnected does not read
        // the mtu of 0.
        if (manager.isConnected(bleName)) {
            onConnected(bleName, 0);
        } else if (!bleConnecting) {
            bleConnecting = true;
            layoutAvi.setVisibility(View.VISIBLE);
            manager.connectDevice(bleName);
            // If neither onConnected nor onError arrives within 30 s, bleConnectTimeout ends the
            // attempt.
            bleHandler.postDelayed(bleConnectTimeout, CONNECT_TIMEOUT_MS);
        }
    }

    /**
     * Over Bluetooth a command goes to the BLE manager, logged as the cable path logs it (the
     * password of a login line masked).
     */
    @Override
    public void toCharger(String tacoStr, Boolean isCommand) {
        if (!isBle) {
            super.toCharger(tacoStr, isCommand);
            return;
        }
        BleManager manager = MyApplication.BleApplication.getManager();
        // A lost link is reported instead of writing.
        if (!manager.isConnected(bleName)) {
            onError();
            return;
        }
        // Each command is sent followed by a newline.
        String message = tacoStr + "\n";
        // Only the log copy is masked; the real login line still goes to the charger.
        String logMessage = isCommand ? message : "su **********\n";
        AppLogger.addLog("others", Preferences.getUserId(this), Methods.getAppVersion(this), "PageName - " + TAG + " Sending to bluetooth -- Message : " + logMessage, "");
        addToLog(logMessage);
        if (isCommand) {
            // Only commands get a toast, so a login is sent without one.
            Toast.makeText(this, getString(R.string.app_command_send), Toast.LENGTH_SHORT).show();
        }
        try {
            manager.write(message.getBytes(), false);
        } catch (IOException e) {
            // A failed write is handled like a lost link.
            onError();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending timeout, so it cannot run after the screen is destroyed.
        bleHandler.removeCallbacks(bleConnectTimeout);
        if (isBle) {
            // The manager is shared app-wide, so the link is closed here rather than left open.
            MyApplication.BleApplication.getManager().disconnect();
        }
        super.onDestroy();
    }

    /** Writes what was last typed into a row's field into the table. */
    private void commitEdits() {
        tempLimitAdapter.valCompare(true, tempLimits);
        tempLimitAdapter.valCompare(false, tempLimits);
        tempLimitAdapter.setPosUp(-1);
        tempLimitAdapter.setPosUpC(-1);
    }

    /** Sets the background of one field (etnTemp or etnCurrent) of the row at position. */
    void correctValues(int viewId, int position, int bgDrawableRes) {
        // A row that is off screen or not yet laid out has no view holder, and nothing is changed
        // for it.
        RecyclerView.ViewHolder holder = recyclerTemp.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.findViewById(viewId).setBackgroundResource(bgDrawableRes);
        }
    }

    /** Shows one of the table's buttons (save, reset, minus, plus) active or inactive. */
    void buttonAct(int bgDrawableRes, String key) {
        View button;
        switch (key) {
            case "save":
                button = btnSaveTemp;
                break;
            case "reset":
                button = btnResetTemp;
                break;
            case "minus":
                button = tvnMinus;
                break;
            // Any other key, "plus" included, selects the plus control.
            default:
                button = tvn_plus;
                break;
        }
        button.setBackgroundResource(bgDrawableRes);
        // Only the inactive drawable disables a button, so its look and whether it can be clicked
        // always agree.
        button.setEnabled(bgDrawableRes != R.drawable.round_btn_inactive_temp);
    }

    private void showTempLimitError(int messageRes, int viewId, int position) {
        // The message gets the row number counted from 1: an error at position 0 shows row 1.
        tvnErr.setText(getString(messageRes, position + 1));
        rel_layout_err.setVisibility(View.VISIBLE);
        correctValues(viewId, position, R.drawable.round_etn_error_temp);
    }

    /**
     * Writes the table into the charger's EEPROM: row i's temperature at address 4i and its
     * current at 5i, as two digits; the rows not in use are written as 00.
     */
    private void sendTempLimits() {
        final List<String> commands = new ArrayList<>();
        // Row i becomes "weeprom 4i" and "weeprom 5i". For example, a second row of "5" and "20"
        // gives "weeprom 41 05" and "weeprom 51 20", and in a two-row table rows i = 2 to 6 are
        // written as "00".
        for (int i = 0; i < MAX_TEMP_LIMITS; i++) {
            boolean used = i < tempLimits.size();
            commands.add("weeprom 4" + i + " " + (used ? twoDigits(tempLimits.get(i).getTemp()) : "00"));
            commands.add("weeprom 5" + i + " " + (used ? twoDigits(tempLimits.get(i).getCurrent()) : "00"));
        }
        // The progress view stays up until the last command is sent.
        layoutAvi.setVisibility(View.VISIBLE);
        for (int i = 0; i < commands.size(); i++) {
            final String command = commands.get(i);
            final boolean last = i == commands.size() - 1;
            // Each command is posted 500 ms after the one before: the fourteen commands go out
            // from 0 to 6500 ms, and the last one hides the progress view.
            new Handler().postDelayed(() -> {
                toCharger(command, true);
                if (last) {
                    layoutAvi.setVisibility(View.GONE);
                }
            }, 500L * i);
        }
    }

    private static String twoDigits(String value) {
        // Pads to two digits, so "7" becomes "07", while three digits stay three. The value must
        // be a whole number, or parseInt throws.
        return String.format("%02d", Integer.parseInt(value));
    }

    @Override
    public void onClickedTemp(EditTextNormal etnTemp, int position, TempLimit current) {
        // The listener goes on the field the adapter passes in; a tap on it then clears its error
        // highlight.
        etnTemp.setOnClickListener(v -> v.setBackgroundResource(R.drawable.round_etn_correct_temp));
    }

    @Override
    public void onClickedCurrent(EditTextNormal etnCurrent, int position, TempLimit current) {
        etnCurrent.setOnClickListener(v -> v.setBackgroundResource(R.drawable.round_etn_correct_temp));
    }

    /**
     * Told while the table has one row: flag means both its fields hold text, flagCurr that one of
     * them does.
     */
    @Override
    public void onAfterText(String text, boolean flag, int position, boolean flagCurr) {
        // Save and plus need both fields of the row filled; reset needs at least one of them.
        int saveAndPlus = flag ? R.drawable.round_btn : R.drawable.round_btn_inactive_temp;
        buttonAct(saveAndPlus, "save");
        buttonAct(saveAndPlus, "plus");
        buttonAct(flag || flagCurr ? R.drawable.round_btn : R.drawable.round_btn_inactive_temp, "reset");
    }

    @Override
    public void errLabelShow(List<? extends TempLimit> tempLimits, int posErr, String message) {
        // The adapter reports each check stage by a key and posErr, the row concerned; for Temp
        // and Current, -1 means no row failed.
        switch (message) {
            case "emptyTemp":
                // Error keys show the message and mark the field red; the keys ending in "No" mark
                // the field as correct again.
                showTempLimitError(R.string.temp_limit_error_temp, R.id.etnTemp, posErr);
                break;
            case "emptyCurr":
                showTempLimitError(R.string.temp_limit_error_current, R.id.etnCurrent, posErr);
                break;
            case "emptyTempNo":
                correctValues(R.id.etnTemp, posErr, R.drawable.round_etn_correct_temp);
                break;
            case "emptyCurrNo":
                correctValues(R.id.etnCurrent, posErr, R.drawable.round_etn_correct_temp);
                break;
            case "emptyCharNegTemp":
                showTempLimitError(R.string.temp_limit_error_number, R.id.etnTemp, posErr);
                break;
            case "emptyCharNegCurr":
                showTempLimitError(R.string.temp_limit_error_number, R.id.etnCurrent, posErr);
                break;
            case "Temp":
                if (posErr != -1) {
                    showTempLimitError(R.string.temp_limit_error_temp_range, R.id.etnTemp, posErr);
                }
                break;
            case "Current":
                // Current with posErr -1 is the only outcome that hides the error and sends the
                // table.
                if (posErr != -1) {
                    showTempLimitError(R.string.temp_limit_error_current_range, R.id.etnCurrent, posErr);
                } else {
                    rel_layout_err.setVisibility(View.GONE);
                    sendTempLimits();
                }
                break;
            default:
                // "emptyNo": a check stage passed
                rel_layout_err.setVisibility(View.GONE);
                // Any key not listed above, such as "emptyNo", also just hides the error.
                break;
        }
    }

    /** A field gained or lost focus: what was typed in the one before is kept. */
    @Override
    public void onfocused() {
        commitEdits();
    }

    @Override
    public void onConnected(String deviceName, int mtu) {
        // Stops the timeout and clears the pending flag, so a later notifyUSBDeviceChanges can
        // connect again.
        bleHandler.removeCallbacks(bleConnectTimeout);
        bleConnecting = false;
        // Hides the inherited progress, shadow and flipper views.
        layoutAvi.setVisibility(View.GONE);
        layoutShadow.setVisibility(View.GONE);
        viewFlipper.setVisibility(View.GONE);
    }

    /** The link failed or was lost: the connection-lost page is shown. */
    @Override
    public void onError(String deviceName, String error) {
        // Same cleanup as in onConnected, before the error path runs.
        bleHandler.removeCallbacks(bleConnectTimeout);
        bleConnecting = false;
        onError();
    }

    @Override
    public void onBluetoothError(String deviceName, String error) {
        // Bluetooth errors take the same path as link errors.
        onError(deviceName, error);
    }

    /** A reply from the charger goes the way a reply over the cable goes. */
    @Override
    public void onBinaryDataRead(String deviceName, byte[] data) {
        // The reply is put under the key "message" in a Message for the inherited handler; new
        // String uses the platform default charset.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("message", new String(data));
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Nothing is done on disconnect; the next toCharger finds the link gone through its
     * isConnected check.
     */
    @Override
    public void onDisconnected(String deviceName) {
    }

    @Override
    public void onCommandSent(String deviceName, int commandId, String commandName) {
    }

    @Override
    public void onCommandResult(String deviceName, int commandId, String commandName, String result) {
    }

    @Override
    public void onBinaryDataWritten(String deviceName, byte[] data) {
    }

    @Override
    public void onStringDataWritten(String deviceName, String data) {
    }

    @Override
    public void onCharacteristicWritten(String deviceName, UUID serviceId, UUID characteristicId, byte[] data) {
    }

    @Override
    public void onFirmwareVersionRead(String deviceName, String firmwareVersion) {
    }

    @Override
    public void onModeRead(String deviceName, int mode) {
    }

    @Override
    public void onModeWritten(String deviceName, int mode) {
    }

    @Override
    public void onScanResult(String deviceName, String address) {
    }

    /**
     * Click listener that only closes the dialog it is attached to, leaving the settings screen
     * unchanged.
     */
    private static class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Click listener that resets the temperature-limit editor to a single blank row and deactivates
     * its action buttons.
     */
    private class ResetTempLimitsListener implements DialogInterface.OnClickListener {
        /**
         * The dialog and which are never read, so onCreate can call this with a null dialog to set
         * up the first row.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clears the correction highlight on both input fields before the list is rebuilt.
            correctValues(R.id.etnTemp, 0, R.drawable.round_etn_correct_temp);
            correctValues(R.id.etnCurrent, 0, R.drawable.round_etn_correct_temp);
            tempLimits.clear();
            TempLimit tempLimit = new TempLimit();
            tempLimit.setTemp("");
            tempLimit.setCurrent("");
            // The list always ends with exactly one entry, so the adapter never shows an empty editor.
            tempLimits.add(tempLimit);
            tempLimitAdapter.updateList(tempLimits);
            // All four buttons start inactive; onAfterText turns them on once the blank row holds
            // text.
            buttonAct(R.drawable.round_btn_inactive_temp, "save");
            buttonAct(R.drawable.round_btn_inactive_temp, "reset");
            buttonAct(R.drawable.round_btn_inactive_temp, "minus");
            buttonAct(R.drawable.round_btn_inactive_temp, "plus");
            // Hides any error left from before the reset.
            rel_layout_err.setVisibility(View.GONE);
            // The list holds one entry here, so this check always passes and the plus control is
            // shown.
            if (tempLimits.size() < MAX_TEMP_LIMITS) {
                tvn_plus.setVisibility(View.VISIBLE);
            }
        }
    }
}
