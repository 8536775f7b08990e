/*
 * Drives one GATT connection through a fixed sequence. connectDevice uses a device found earlier,
 * or scans for it through scanCallback. connect opens GATT, and gattCallback then discovers
 * services, enables notifications on the data-out characteristic, and sets ready once the
 * descriptor write is confirmed. write and setComamndMode only queue work into writes. nextWrite
 * sends one queued item at a time, and onCharacteristicWrite starts the next one. Every failure
 * path calls disconnect and reports onError. The callbacks run on binder threads, so the shared
 * fields are changed under this object's monitor. A callback whose gatt is not the current one is
 * ignored.
 */
package com.jaldatro.module.bluetoothmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * The app's BLE link to one serial-over-BLE device (a charger's Bluetooth module) at a time.
 * Devices are known by their advertised name. The device offers one GATT service with a
 * characteristic the app writes serial data to, one that notifies the data the device sends, and
 * one that sets the module's mode: stream (data passes to the charger) or remote command (the
 * module itself answers). Every event reaches the BleCallbacks on the main thread.
 */
public class BleManager {

    public static final UUID SERVICE_UUID = UUID.fromString("5e7a1000-4c3b-4f2a-9b8e-2d6c0f1a7b30");
    /** Serial data to the device (write). */
    public static final UUID DATA_IN_UUID = UUID.fromString("5e7a1001-4c3b-4f2a-9b8e-2d6c0f1a7b30");
    /** Serial data from the device (notify). */
    public static final UUID DATA_OUT_UUID = UUID.fromString("5e7a1002-4c3b-4f2a-9b8e-2d6c0f1a7b30");
    /** The module's mode, one byte (write). */
    public static final UUID MODE_UUID = UUID.fromString("5e7a1003-4c3b-4f2a-9b8e-2d6c0f1a7b30");
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Values of the one-byte mode characteristic. Only MODE_COMMAND_REMOTE is written by this
     * class.
     */
    public static final int MODE_STREAM = 1;
    public static final int MODE_COMMAND_REMOTE = 3;
    /** The ATT payload of one write at the default MTU of 23. */
    private static final int CHUNK = 20;

    /**
     * Every callback is posted through this handler, so BleCallbacks always run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps each advertised name to the last device seen with it, so a later device with the same
     * name replaces the earlier one. Guarded by this object's monitor.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * FIFO queue of {characteristic, bytes, Boolean noResponse}. Guarded by this object's monitor,
     * and drained one entry at a time by nextWrite.
     */
    private final LinkedList<Object[]> writes = new LinkedList<>();
    private Context context;
    private BleCallbacks callbacks;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Set only after a scan has actually started, so stopScan calls the scanner only when there is
     * a scan to stop.
     */
    private boolean scanning;
    private String scanPrefix;
    private boolean stopOnMatch;
    /**
     * The name that connectDevice is waiting to see in scan results. Null when no connect is
     * pending.
     */
    private String pendingConnect;
    /**
     * Volatile because the GATT callbacks read it on binder threads without the lock to reject
     * events from old connections.
     */
    private volatile BluetoothGatt gatt;
    private String deviceName;
    /**
     * Both are set by service discovery. mode stays null when the device lacks that
     * characteristic.
     */
    private BluetoothGattCharacteristic dataIn, mode;
    /**
     * ready becomes true only after notifications are enabled. writing is true while one write
     * waits for its confirmation.
     */
    private boolean ready, writing;

    /**
     * Binds the manager to the calling screen. newSearch true forgets the devices earlier scans
     * found; false keeps them, and keeps any connection.
     */
    public void init(Activity activity, BleCallbacks callbacks, boolean newSearch) {
        // The application context is stored rather than the activity's.
        this.context = activity.getApplicationContext();
        this.callbacks = callbacks;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when there is no Bluetooth service. startScan then reports
        // "Bluetooth is off".
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (newSearch) {
            synchronized (this) {
                devices.clear();
            }
        }
    }

    /**
     * Scans for advertising devices and reports each as onScanResult(name, address). With a name,
     * only devices whose name starts with it are reported, and stopOnMatch ends the scan at the
     * first one.
     */
    public void scanLeDevice(String name, boolean stopOnMatch) {
        // A null name means every named device is reported and the scan never stops on its own.
        this.scanPrefix = name;
        this.stopOnMatch = stopOnMatch;
        startScan();
    }

    public synchronized void stopScan() {
        if (scanning) {
            scanning = false;
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                // the adapter was turned off: the scan has already ended
            }
        }
    }

    /**
     * Connects to the device of that name; one not seen by a scan yet is scanned for first. The
     * outcome is onConnected(name, mtu) once the device is ready for data, or onError.
     */
    public void connectDevice(String name) {
        // An already ready connection is reported again at once, with 23 (20 bytes of payload plus
        // the 3-byte ATT header), and is not reopened.
        if (isConnected(name)) {
            post(() -> callbacks.onConnected(name, CHUNK + 3));
            return;
        }
        BluetoothDevice device;
        synchronized (this) {
            device = devices.get(name);
        }
        if (device == null) {
            // The scan callback connects when it sees this name. stopOnMatch makes that same match
            // end the scan.
            pendingConnect = name;
            scanPrefix = name;
            stopOnMatch = true;
            startScan();
            return;
        }
        connect(device, name);
    }

    public synchronized boolean isConnected(String name) {
        // Stays false during connection setup, until notifications are on.
        return ready && name != null && name.equals(deviceName);
    }

    /** Drops the connection, a pending connect and a running scan. */
    public void disconnect() {
        // The scan is stopped and the pending name cleared first, so a late scan result cannot
        // start a new connect.
        stopScan();
        pendingConnect = null;
        BluetoothGatt old;
        // The fields are cleared before the old GATT is closed. Its late callbacks then see g !=
        // gatt and are ignored, and the queued writes are dropped.
        synchronized (this) {
            old = gatt;
            gatt = null;
            ready = false;
            deviceName = null;
            writes.clear();
            writing = false;
        }
        if (old != null) {
            try {
                old.disconnect();
                old.close();
            } catch (SecurityException e) {
                // without the connect permission there is no connection to drop
            }
        }
    }

    /**
     * Sends data to the connected device, in writes of up to 20 bytes. noResponse true writes
     * without asking the device to acknowledge each one.
     */
    public void write(byte[] data, boolean noResponse) throws IOException {
        synchronized (this) {
            if (!ready) {
                throw new IOException("Not connected");
            }
            // For example, 45 bytes become chunks of 20, 20 and 5 bytes. An empty array queues
            // nothing.
            for (int i = 0; i < data.length; i += CHUNK) {
                // Each chunk is a copy, so if the caller changes data afterwards the queued bytes
                // stay as they were.
                writes.add(new Object[]{dataIn, Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)), noResponse});
            }
        }
        nextWrite();
    }

    /** Puts the module in remote command mode; onModeWritten(name, 3) tells when it is. */
    public void setComamndMode() {
        synchronized (this) {
            if (!ready) {
                return;
            }
            // The device offers no mode characteristic, so the request is reported as an error
            // instead of being queued.
            if (mode == null) {
                String name = deviceName;
                post(() -> callbacks.onError(name, "Command mode is not supported"));
                return;
            }
            // The mode write always asks for a response, because onCharacteristicWrite is what
            // reports onModeWritten.
            writes.add(new Object[]{mode, new byte[]{MODE_COMMAND_REMOTE}, false});
        }
        nextWrite();
    }

    private void startScan() {
        // Stopping first means the scan callback is never registered twice.
        stopScan();
        // The scanner is fetched again on every start. getBluetoothLeScanner returns null while
        // the adapter is off.
        if (adapter == null || !adapter.isEnabled() || (scanner = adapter.getBluetoothLeScanner()) == null) {
            post(() -> callbacks.onBluetoothError(null, "Bluetooth is off"));
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters are given, so every advertiser arrives, and the name filtering happens in
            // onScanResult.
            scanner.startScan(null, settings, scanCallback);
            scanning = true;
        } catch (SecurityException e) {
            post(() -> callbacks.onBluetoothError(null, e.getMessage()));
        }
    }

    private void connect(BluetoothDevice device, String name) {
        // The previous connection is closed first, because only one device is served at a time.
        disconnect();
        synchronized (this) {
            deviceName = name;
        }
        try {
            // autoConnect false makes a direct connection attempt. TRANSPORT_LE forces LE for
            // dual-mode devices.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            post(() -> callbacks.onError(name, e.getMessage()));
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The name in the advertisement is preferred. The cached device name is the fallback,
            // and reading it can need a permission.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) {
                try {
                    name = device.getName();
                } catch (SecurityException e) {
                    name = null;
                }
            }
            // Devices without a name are neither stored nor reported.
            if (name == null || (scanPrefix != null && !name.startsWith(scanPrefix))) {
                return;
            }
            synchronized (BleManager.this) {
                devices.put(name, device);
            }
            // While a connect is pending, only the awaited name stops the scan. With "CHG"
            // pending, a device named "CHG2" is stored and reported, and the scan goes on.
            if (scanPrefix != null && stopOnMatch && (pendingConnect == null || name.equals(pendingConnect))) {
                stopScan();
            }
            // The awaited device is connected rather than reported as a scan result.
            if (pendingConnect != null && name.equals(pendingConnect)) {
                pendingConnect = null;
                connect(device, name);
                return;
            }
            String found = name;
            post(() -> callbacks.onScanResult(found, device.getAddress()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            post(() -> callbacks.onBluetoothError(null, "Scan failed: " + errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a connection that was closed or replaced are dropped.
            if (g != gatt) {
                return;
            }
            String name = deviceName;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Being connected is not enough to be ready, so services are discovered next.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // ready is read before disconnect clears it. It picks between "lost" (ready
                // before) and "failed" (setup never finished).
                boolean wasReady = ready;
                disconnect();
                post(() -> callbacks.onError(name, wasReady ? "Connection lost" : "Connection failed: " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic dataOut = service != null ? service.getCharacteristic(DATA_OUT_UUID) : null;
            dataIn = service != null ? service.getCharacteristic(DATA_IN_UUID) : null;
            mode = service != null ? service.getCharacteristic(MODE_UUID) : null;
            BluetoothGattDescriptor config = dataOut != null ? dataOut.getDescriptor(CLIENT_CONFIG_UUID) : null;
            // The data-in characteristic and the notify descriptor of data-out are required. The
            // mode characteristic is optional.
            if (status != BluetoothGatt.GATT_SUCCESS || dataIn == null || config == null) {
                String name = deviceName;
                disconnect();
                post(() -> callbacks.onError(name, "Not a serial device"));
                return;
            }
            // Both steps are needed. The local flag routes notifications to this callback, and the
            // descriptor write asks the device to send them.
            g.setCharacteristicNotification(dataOut, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) {
                return;
            }
            String name = deviceName;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                post(() -> callbacks.onError(name, "Notifications refused: " + status));
                return;
            }
            synchronized (BleManager.this) {
                // Until this point write throws IOException and setComamndMode returns without
                // doing anything.
                ready = true;
            }
            // The default MTU of 23 is reported, since no larger MTU is requested.
            post(() -> callbacks.onConnected(name, CHUNK + 3));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g != gatt) {
                return;
            }
            String name = deviceName;
            synchronized (BleManager.this) {
                // writing is cleared before the status check, so a failure also frees the queue.
                writing = false;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                post(() -> callbacks.onError(name, "Write failed: " + status));
                return;
            }
            // Only the mode write is reported. Data chunks complete silently.
            if (MODE_UUID.equals(characteristic.getUuid())) {
                post(() -> callbacks.onModeWritten(name, MODE_COMMAND_REMOTE));
            }
            // Starts the next queued chunk, which is how a long write continues.
            nextWrite();
        }

        // Newer platform versions call this form, which carries the value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platform versions call this form, and the value is read from the
            // characteristic.
            received(g, characteristic, characteristic.getValue());
        }
    };

    private void received(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (g == gatt && DATA_OUT_UUID.equals(characteristic.getUuid()) && value != null) {
            String name = deviceName;
            // The copy keeps the bytes handed to the main thread from changing when a later
            // notification arrives.
            byte[] data = value.clone();
            post(() -> callbacks.onBinaryDataRead(name, data));
        }
    }

    /** GATT takes one write at a time: the next starts when the last one is confirmed. */
    private void nextWrite() {
        BluetoothGattCharacteristic characteristic;
        byte[] value;
        boolean started;
        synchronized (this) {
            // Nothing is sent while a write is in flight, when the queue is empty, or after
            // disconnect.
            if (writing || writes.isEmpty() || gatt == null) {
                return;
            }
            Object[] next = writes.poll();
            characteristic = (BluetoothGattCharacteristic) next[0];
            value = (byte[]) next[1];
            characteristic.setWriteType((Boolean) next[2] ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(value);
            // Returns false when the stack refuses the write. writing then stays false and the
            // connection is dropped below.
            started = gatt.writeCharacteristic(characteristic);
            writing = started;
        }
        // Read from the local: the confirmation may already have cleared the field on a binder
        // thread.
        if (!started) {
            String name = deviceName;
            disconnect();
            post(() -> callbacks.onError(name, "Write failed"));
        }
    }

    private void post(Runnable event) {
        // Events are dropped until init has set the callbacks.
        if (callbacks != null) {
            main.post(event);
        }
    }
}
