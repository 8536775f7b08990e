/*
 * Opens the MC charger settings over Bluetooth LE while StandInBleDevice answers or stays silent.
 * The first test sends the password, waits for the configuration dump in the log and toggles
 * charging. The second checks that a silent device is reported disconnected only once the connect
 * time-out runs out. Waits go through Clock.fastWaitFor, and Clock.pass lets a set span of time go
 * by. openSettings holds the shared path from sign-in to the settings screen.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standinble.StandInBleDevice;
import standinble.StandInBleDevice.Answers;

/** Configuring an MC charger over Bluetooth LE (GCC), from the dashboard, with the BLE stand-in on air. */
@RunWith(RobolectricTestRunner.class)
public class BleChargerSettingsTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void configureOverBluetooth() throws Exception {
        // Answers.ALL has the device reply to every request.
        StandInBleDevice ble = StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.ALL);
        openSettings();
        // The screen is ready once the send button exists and layoutShadow is gone.
        assertTrue(Clock.fastWaitFor(device, () -> device.view("btnSendPassword") != null && device.view("layoutShadow") == null, 3000));
        device.perform("tap btnSendPassword");
        assertTrue(Clock.fastWaitFor(device, () -> log().contains("EEPROM CONFIGURATION"), 3000));
        assertTrue(log().contains("Password: Correct"));
        // The switch starts off whatever the charger's state: on, then off.
        device.perform("tap toggleOnButton");
        device.perform("tap toggleOnButton");
        // After on and then off, charging must be disabled on the charger itself.
        assertTrue(Clock.fastWaitFor(device, () -> !ble.charger().isChargingEnabled(), 3000));
    }

    @Test
    public void aChargerThatDoesNotAnswerEndsOnTheConnectTimeOut() throws Exception {
        StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.NONE);
        openSettings();
        // No message after 25 s, so the time-out is longer than that; it must then appear within 8
        // s more.
        Clock.pass(device, 25000);
        assertFalse(device.shows("Device disconnected"));
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("Device disconnected"), 8000));
    }

    private void openSettings() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Configure Charge Spot");
        device.perform("tap Configure Charge Spot");
        device.perform("tap M Charger");
        device.perform("tap layoutBluetooth");
        assertTrue(Clock.fastWaitFor(device, () -> device.top() instanceof McBtSearchActivity, 3000));
        device.perform("tap btnConnect");
        // Allows up to 12 s for the scan to end and list the charger.
        assertTrue(Clock.fastWaitFor(device, () -> device.view("layoutShadow") == null && device.shows("ACME-MC-0001"), 12000));
        device.perform("tap ACME-MC-0001");
        assertTrue(device.top() instanceof BTMCSettingsActivity);
    }

    private String log() {
        return ((TextView) device.view("textLog")).getText().toString();
    }
}
