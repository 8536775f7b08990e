// Stand-in for a charger's Bluetooth LE module and the MC charger behind it, on the far side of the
// phone's Bluetooth radio (which Robolectric's Bluetooth shadows stand for). It advertises by name,
// accepts a GATT connection and offers the module's serial service (the UUIDs BleManager looks
// for). In stream mode the lines written to it go to a StandInCharger, the charger of the USB
// stand-in, and the charger's replies come back as notifications. Once its mode characteristic is
// set to 3 (remote command mode) the module answers each line itself: "Success", or its
// 12-character address for `get bl a`; it keeps what it was set to, and `reboot` or `fac <address>`
// ends the link. Turned on by a test through turnOn(...), or by the start command through the
// system property standin.ble.name (the advertised name), with standin.ble.key (the charger's
// access key) and standin.ble.answers: all (the default), connection (accepts the connection, then
// answers nothing) or none (advertises, but never answers the connection).
package standinble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.ftdi.j2xx.StandInCharger;
import com.jaldatro.module.bluetoothmodule.BleManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInBleDevice {

    public static final String PROPERTY_NAME = "standin.ble.name";
    public static final String PROPERTY_KEY = "standin.ble.key";
    public static final String PROPERTY_ANSWERS = "standin.ble.answers";
    public static final String ADDRESS = "00:1E:C0:4D:7A:31";

    /** What the device answers: everything, only the connection, or nothing at all. */
    public enum Answers { ALL, CONNECTION, NONE }

    private static final int MODE_COMMAND_REMOTE = 3;
    /** The ATT payload of one notification at the default MTU of 23. */
    private static final int CHUNK = 20;
    private static StandInBleDevice on;

    private final String name;
    private final Answers answers;
    private final StandInCharger charger;
    private final ScheduledExecutorService radio;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> saved = new LinkedHashMap<>();
    private final StringBuilder commandLine = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic dataOut;
    private boolean notifying, commandMode;
    private int factoryResets;

    private StandInBleDevice(String name, String accessKey, Answers answers) {
        this.name = name;
        this.answers = answers;
        this.charger = new StandInCharger(accessKey, System.getProperty(StandInCharger.PROPERTY_SERIAL, "MC00000002"));
        this.radio = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "standin-ble");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The device the start command's settings ask for, turned on; null when standin.ble.name is not set. */
    public static StandInBleDevice fromSettings() {
        String name = System.getProperty(PROPERTY_NAME);
        if (name == null || name.isEmpty()) {
            return null;
        }
        Answers answers = Answers.valueOf(System.getProperty(PROPERTY_ANSWERS, "all").toUpperCase());
        return turnOn(name, System.getProperty(PROPERTY_KEY, System.getProperty(StandInCharger.PROPERTY_KEY, "")), answers);
    }

    /** Puts a device on air that advertises the name; its charger accepts `su <accessKey>`. */
    public static synchronized StandInBleDevice turnOn(String name, String accessKey, Answers answers) {
        if (on != null) {
            on.radio.shutdownNow();
        }
        on = new StandInBleDevice(name, accessKey, answers);
        on.advertise();
        return on;
    }

    public StandInCharger charger() {
        return charger;
    }

    /** A module setting as the last `save` stored it, e.g. "sy d n" (the device name). */
    public synchronized String savedSetting(String key) {
        return saved.get(key);
    }

    public synchronized int factoryResets() {
        return factoryResets;
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connectionRequested);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        byte[] advertisement = new byte[3 + 2 + text.length];
        // Legacy advertising data is limited to 31 bytes, which leaves at most 26 bytes for the
        // name (31 − 5). No length check is made here, so a longer name is still put in the
        // record.
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (text.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(text, 0, advertisement, 5, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** The phone asked for a GATT connection (inside connectGatt): it is answered a moment later. */
    private void connectionRequested(BluetoothGatt requested) {
        if (answers == Answers.NONE) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(requested);
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic dataIn = new BluetoothGattCharacteristic(BleManager.DATA_IN_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(BleManager.DATA_OUT_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic mode = new BluetoothGattCharacteristic(BleManager.MODE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(dataIn);
        service.addCharacteristic(out);
        service.addCharacteristic(mode);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        synchronized (this) {
            gatt = requested;
            app = shadow.getGattCallback();
            dataOut = out;
            notifying = false;
            commandMode = false;
            commandLine.setLength(0);
        }
        shadow.setGattCallback(new Link(requested));
        radio.schedule(() -> shadow.notifyConnection(ADDRESS), 150, TimeUnit.MILLISECONDS);
    }

    /**
     * Between the GATT shadow and the app's callback: every event reaches the app on the radio's
     * thread, after the call that caused it has returned (as the Bluetooth stack's binder threads
     * deliver them), and what the phone writes reaches the device.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt link;

        Link(BluetoothGatt link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback to = app;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropped(link);
            }
            radio.execute(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback to = app;
            radio.execute(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (StandInBleDevice.this) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            BluetoothGattCallback to = app;
            radio.execute(() -> to.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            BluetoothGattCallback to = app;
            radio.execute(() -> to.onCharacteristicWrite(g, characteristic, status));
            radio.execute(() -> written(link, characteristic, value));
        }
    }

    private synchronized void dropped(BluetoothGatt link) {
        if (link == gatt) {
            gatt = null;
            commandMode = false;
        }
    }

    /** On the radio's thread: what the phone wrote to one of the characteristics. */
    private void written(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
        boolean command;
        synchronized (this) {
            if (link != gatt || answers != Answers.ALL) {
                return;
            }
            if (BleManager.MODE_UUID.equals(characteristic.getUuid())) {
                commandMode = value.length == 1 && value[0] == MODE_COMMAND_REMOTE;
                return;
            }
            command = commandMode;
        }
        if (BleManager.DATA_IN_UUID.equals(characteristic.getUuid())) {
            if (command) {
                commandLines(link, value);
            } else {
                charger.receive(value, value.length);
                byte[] reply = new byte[charger.available()];
                charger.take(reply, reply.length);
                send(link, reply);
            }
        }
    }

    /** Command mode: each complete line is answered by the module. */
    private void commandLines(BluetoothGatt link, byte[] value) {
        commandLine.append(new String(value, StandardCharsets.US_ASCII));
        int end;
        while ((end = commandLine.indexOf("\n")) >= 0) {
            String line = commandLine.substring(0, end).replace("\r", "").trim();
            commandLine.delete(0, end + 1);
            if (line.isEmpty()) {
                continue;
            }
            String reply = answer(line);
            send(link, (reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
            if (reply.equals("Success") && (line.equals("reboot") || line.startsWith("fac "))) {
                // The module restarts: the link drops a moment after the answer.
                radio.schedule(() -> shadowOf(link).notifyDisconnection(ADDRESS), 200, TimeUnit.MILLISECONDS);
            }
        }
    }

    private synchronized String answer(String line) {
        String[] words = line.split("\\s+");
        String address = ADDRESS.replace(":", "");
        switch (words[0]) {
            case "get":
                return line.equals("get bl a") ? address : "Error: unknown setting";
            case "set":
                if (words.length < 3) {
                    return "Error: missing value";
                }
                settings.put(String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)), words[words.length - 1]);
                return "Success";
            case "gfu":
                if (words.length != 3) {
                    return "Error: gfu <gpio> <function>";
                }
                settings.put("gfu " + words[1], words[2]);
                return "Success";
            case "adv":
                if (words.length != 2) {
                    return "Error: adv <mode>";
                }
                settings.put("adv", words[1]);
                return "Success";
            case "save":
                saved.clear();
                saved.putAll(settings);
                return "Success";
            case "reboot":
                settings.clear();
                settings.putAll(saved);
                return "Success";
            case "fac":
                if (words.length != 2 || !words[1].equalsIgnoreCase(address)) {
                    return "Error: fac <address>";
                }
                settings.clear();
                saved.clear();
                factoryResets++;
                return "Success";
            default:
                return "Error: unknown command";
        }
    }

    /** Notifies the data in writes of up to 20 bytes, while the phone listens. */
    private void send(BluetoothGatt link, byte[] data) {
        BluetoothGattCallback to;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            if (link != gatt || !notifying) {
                return;
            }
            to = app;
            characteristic = dataOut;
        }
        // Chunks stay at 20 bytes even after a larger MTU could apply, whereas a real peripheral
        // may notify up to MTU − 3 bytes. For example, a 30-byte reply goes out as 20 bytes, then
        // 10.
        for (int i = 0; i < data.length; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK));
            characteristic.setValue(chunk);
            to.onCharacteristicChanged(link, characteristic, chunk);
        }
    }
}
