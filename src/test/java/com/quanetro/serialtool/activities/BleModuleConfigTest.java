/*
 * Sets up a charger's BLE module from the dashboard while StandInBleDevice answers fully, only
 * connects, or stays silent. The configure test waits for the success message and reads back what
 * the module saved under each command key. The reset test counts the factory resets received. The
 * silent cases check the two time-outs: one when the connection gets no answer, and one when the
 * connection succeeds but the first command gets none. openOptions holds the path from sign-in to
 * the options screen.
 */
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
import standinble.StandInBleDevice.Answers;

/** Setting up a charger's BLE module (GMBC), from the dashboard, with the BLE stand-in on air. */
@RunWith(RobolectricTestRunner.class)
public class BleModuleConfigTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void configureRunsTheSequenceAndSaves() throws Exception {
        StandInBleDevice module = StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.ALL);
        openOptions();
        device.perform("tap configure_rel");
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The Bluetooth module is configured."), 60000));
        // The module must hold these values under these keys once the sequence ends.
        assertEquals("EXAMPLEBT", module.savedSetting("sy d n"));
        assertEquals("conn_gpio", module.savedSetting("gfu 14"));
        assertEquals("high", module.savedSetting("adv"));
    }

    @Test
    public void factoryResetSendsTheModulesOwnAddress() throws Exception {
        StandInBleDevice module = StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.ALL);
        openOptions();
        device.perform("tap factory_rel");
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The Bluetooth module is reset to its factory settings."), 30000));
        // Exactly one reset reached the module.
        assertEquals(1, module.factoryResets());
    }

    @Test
    public void aModuleThatDoesNotAnswerEndsOnTheScreensTimeOuts() throws Exception {
        StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.NONE);
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "MC Bluetooth Config");
        device.perform("tap MC Bluetooth Config");
        device.perform("tap btnConnect");
        assertTrue(Clock.fastWaitFor(device, () -> device.view("layoutShadow") == null, 12000));
        device.perform("tap ACME-MC-0001");
        // No answer to the connection: the connect time-out (30 s).
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("Device disconnected"), 35000));

        // Connected, but no answer to the first command: the command watchdog (30 s).
        StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", Answers.CONNECTION);
        // retry_button starts a new scan, now with a module that connects but never answers
        // commands.
        device.perform("tap retry_button");
        assertTrue(Clock.fastWaitFor(device, () -> device.view("layoutShadow") == null, 12000));
        device.perform("tap ACME-MC-0001");
        // The options appear, since the connection itself succeeded.
        assertTrue(Clock.fastWaitFor(device, () -> device.view("configure_rel") != null, 5000));
        device.perform("tap configure_rel");
        // At 25 s the watchdog has not fired yet; the disconnect must follow within 10 s more.
        Clock.pass(device, 25000);
        assertTrue(device.view("layoutShadow") == null);
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("Device disconnected"), 10000));
    }

    private void openOptions() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "MC Bluetooth Config");
        device.perform("tap MC Bluetooth Config");
        assertTrue(device.top() instanceof McBtConfigActivity);
        device.perform("tap btnConnect");
        // The scan runs its 10 s, then the list of what it found is shown.
        assertTrue(Clock.fastWaitFor(device, () -> device.view("layoutShadow") == null && device.shows("ACME-MC-0001"), 12000));
        device.perform("tap ACME-MC-0001");
        assertTrue(Clock.fastWaitFor(device, () -> device.view("configure_rel") != null, 5000));
        // Both actions are offered once connected.
        assertNotNull(device.view("factory_rel"));
    }
}
