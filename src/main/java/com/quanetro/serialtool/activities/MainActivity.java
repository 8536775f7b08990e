package com.quanetro.serialtool.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import co.quanetro.apputils.Preferences;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.Commands;
import com.quanetro.serialtool.utilities.Utils;

/**
 * The remote-support session over the USB cable: DeviceInfoActivity's session (server session,
 * technician commands, device replies) with the charger on the FTDI serial line instead of
 * Bluetooth. The serial-line commands (/baudRate, /stopBit, /dataBit, /parity, /flowControl,
 * /reset) change the stored line settings and apply them to the open device.
 */
public class MainActivity extends DeviceInfoActivity {
    private D2xxManager ftD2xx;
    private FT_Device ftDev;
    private String serialNumber;
    private volatile boolean reading;

    /** Unplugging the cable ends the session, as losing the Bluetooth link does. */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && ftDev != null) {
                closeDevice();
                sendToServer("Device disconnected");
                Preferences.setSession(MainActivity.this, null);
                showDeviceDisconnected(getString(R.string.app_device_disconnected), getString(R.string.app_cable_connection_lost));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Port counts from 1; the driver's device index from 0.
        int index = getIntent().getIntExtra("Port", 1) - 1;
        try {
            ftD2xx = D2xxManager.getInstance(this);
            if (ftD2xx.createDeviceInfoList(this) > index) {
                ftDev = ftD2xx.openByIndex(this, index);
            }
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
        }
        if (ftDev == null || !ftDev.isOpen()) {
            ftDev = null;
            Utils.showMessageOK(this, getString(R.string.app_ok), getString(R.string.app_cable_connection_lost), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
            return;
        }
        serialNumber = ftD2xx.getDeviceInfoListDetail(index).serialNumber;
        applySerialSettings();
        startReading();
        startSession(serialNumber, desc);
        addStatus(getString(R.string.app_step_1), getString(R.string.app_desc_1), R.drawable.white_line_active);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
        closeDevice();
    }

    @Override
    public void onNetworkRetry() {
        startSession(serialNumber, desc);
    }

    /** A command line for the charger, ended with "\n". */
    @Override
    public void sendStringToBluetooth(String string) {
        if (string != null && !string.isEmpty()) {
            sendBytesToBluetooth((string + "\n").getBytes());
        }
    }

    @Override
    public void sendBytesToBluetooth(byte[] bytes) {
        if (ftDev != null && bytes != null && bytes.length > 0) {
            synchronized (ftDev) {
                ftDev.write(bytes, bytes.length);
            }
        }
    }

    @Override
    public void checkForCommands2(String msg) {
        String[] settings = {Commands.BAUD_RATE, Commands.STOP_BIT, Commands.DATA_BIT, Commands.PARITY, Commands.FLOW_CONTROL, Commands.RESET};
        for (String setting : settings) {
            if (msg.contains(setting)) {
                changeSerialSetting(setting, msg.substring(msg.indexOf(setting) + setting.length()).replace("/", " ").trim());
                return;
            }
        }
        super.checkForCommands2(msg);
    }

    /**
     * Stores a serial-line setting sent by the technician (e.g. "/baudRate 9600"; "/reset" goes
     * back to 115200 baud, 8 data bits, 1 stop bit, no parity, no flow control), applies it to the
     * device and tells the server.
     */
    private void changeSerialSetting(String setting, String value) {
        int number = -1;
        try {
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        if (setting.equals(Commands.RESET)) {
            Preferences.setBaud(this, 115200);
            Preferences.setData(this, 8);
            Preferences.setStop(this, 1);
            Preferences.setParity(this, 0);
            Preferences.setFlow(this, 0);
        } else if (setting.equals(Commands.BAUD_RATE) && number > 0) {
            Preferences.setBaud(this, number);
        } else if (setting.equals(Commands.DATA_BIT) && (number == 7 || number == 8)) {
            Preferences.setData(this, number);
        } else if (setting.equals(Commands.STOP_BIT) && (number == 1 || number == 2)) {
            Preferences.setStop(this, number);
        } else if (setting.equals(Commands.PARITY) && number >= 0 && number <= 4) {
            Preferences.setParity(this, number);
        } else if (setting.equals(Commands.FLOW_CONTROL) && number >= 0 && number <= 3) {
            Preferences.setFlow(this, number);
        } else {
            sendToServer(getString(R.string.app_serial_setting_invalid, (setting + " " + value).trim()));
            return;
        }
        applySerialSettings();
        sendToServer(getString(R.string.app_serial_setting_applied, (setting + " " + value).trim()));
    }

    /**
     * The stored line settings, as CBMCSettingsActivity applies them: data bits 7 or 8, stop bits
     * 1 or 2, parity 0-4 (none, odd, even, mark, space), flow 0-3 (none, RTS/CTS, DTR/DSR,
     * XON/XOFF).
     */
    private void applySerialSettings() {
        if (ftDev == null) {
            return;
        }
        byte[] parities = {D2xxManager.FT_PARITY_NONE, D2xxManager.FT_PARITY_ODD, D2xxManager.FT_PARITY_EVEN,
                D2xxManager.FT_PARITY_MARK, D2xxManager.FT_PARITY_SPACE};
        short[] flows = {D2xxManager.FT_FLOW_NONE, D2xxManager.FT_FLOW_RTS_CTS, D2xxManager.FT_FLOW_DTR_DSR, D2xxManager.FT_FLOW_XON_XOFF};
        int parity = Preferences.getParity(this);
        int flow = Preferences.getFlow(this);
        synchronized (ftDev) {
            ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
            ftDev.setBaudRate(Preferences.getBaud(this));
            ftDev.setDataCharacteristics(Preferences.getData(this) == 7 ? D2xxManager.FT_DATA_BITS_7 : D2xxManager.FT_DATA_BITS_8,
                    Preferences.getStop(this) == 2 ? D2xxManager.FT_STOP_BITS_2 : D2xxManager.FT_STOP_BITS_1,
                    parity >= 0 && parity < parities.length ? parities[parity] : D2xxManager.FT_PARITY_NONE);
            ftDev.setFlowControl(flow >= 0 && flow < flows.length ? flows[flow] : D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
            ftDev.purge((byte) 2);
            ftDev.restartInTask();
        }
    }

    /** Polls the device every 50 ms; what it sent goes the way a Bluetooth reply goes. */
    private void startReading() {
        reading = true;
        final FT_Device device = ftDev;
        new Thread(() -> {
            while (reading) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] buffer = null;
                synchronized (device) {
                    int available = device.isOpen() ? device.getQueueStatus() : 0;
                    if (available > 0) {
                        buffer = new byte[available];
                        device.read(buffer, available);
                    }
                }
                if (buffer != null) {
                    final byte[] received = buffer;
                    runOnUiThread(() -> onBinaryDataRead(null, received));
                }
            }
        }).start();
    }

    private void closeDevice() {
        reading = false;
        if (ftDev != null) {
            synchronized (ftDev) {
                ftDev.close();
            }
            ftDev = null;
        }
    }
}
