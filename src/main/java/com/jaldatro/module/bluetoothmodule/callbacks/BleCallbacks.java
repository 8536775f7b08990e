/*
 * Callback contract that a Bluetooth LE module calls to report connection, command, read/write and
 * scan events. Every method takes the device's MAC address string as its first argument, so one
 * listener can tell apart events from several devices.
 */
package com.jaldatro.module.bluetoothmodule.callbacks;

import java.util.UUID;

public interface BleCallbacks {
    void onConnected(String macAddress, int mtu);
    void onDisconnected(String macAddress);
    void onError(String macAddress, String error);
    /**
     * commandId and commandName are passed both here and in onCommandResult, which lets a listener
     * match a result to the command it answers.
     */
    void onCommandSent(String macAddress, int commandId, String commandName);
    void onCommandResult(String macAddress, int commandId, String commandName, String result);
    void onBinaryDataWritten(String macAddress, byte[] data);
    void onStringDataWritten(String macAddress, String data);
    void onBinaryDataRead(String macAddress, byte[] data);
    void onCharacteristicWritten(String macAddress, UUID serviceId, UUID characteristicId, byte[] data);
    void onFirmwareVersionRead(String macAddress, String firmwareVersion);
    void onModeRead(String macAddress, int mode);
    void onModeWritten(String macAddress, int mode);
    /**
     * A scan result carries only an address and an error string, with no device data.
     */
    void onScanResult(String macAddress, String error);
    void onBluetoothError(String macAddress, String error);
}
