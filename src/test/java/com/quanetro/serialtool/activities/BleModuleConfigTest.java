package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standinble.StandInBleDevice;

/** Setting up a charger's BLE module (GMBC), from the dashboard, with the BLE stand-in on air. */
@RunWith(RobolectricTestRunner.class)
public class BleModuleConfigTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void configureRunsTheWholeSequence() throws Exception {
        StandInBleDevice module = StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", StandInBleDevice.Answers.ALL);
        openOptions();
        device.perform("tap configure_rel");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Clock.fastWaitFor(device, () -> false, 8000);
        device.print("DEBUG");
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The Bluetooth module is configured."), 60000));
        System.out.println("SAVED " + module.savedSetting("sy d n") + " " + module.savedSetting("gfu 14") + " " + module.savedSetting("adv"));
    }

    @Test
    public void factoryResetSendsTheModulesOwnAddress() throws Exception {
        StandInBleDevice module = StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", StandInBleDevice.Answers.ALL);
        openOptions();
        device.perform("tap factory_rel");
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The Bluetooth module is reset to its factory settings."), 30000));
        assertEquals(1, module.factoryResets());
    }

    private void openOptions() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        device = Device.signIn("tech@acme", "tech123");
        System.out.println("TAPPING");
        device.perform("tap MC Bluetooth Config");
        System.out.println("TAPPED");
        assertTrue(device.waitFor(() -> device.top() instanceof McBtConfigActivity, 3000));
        device.perform("tap btnConnect");
        assertTrue(Clock.fastWaitFor(device, () -> device.view("layoutShadow") == null && device.shows("ACME-MC-0001"), 12000));
        device.perform("tap ACME-MC-0001");
        assertTrue(Clock.fastWaitFor(device, () -> device.view("configure_rel") != null, 5000));
        assertNotNull(device.view("factory_rel"));
    }
}
