/*
 * Runs remote-support sessions over the USB cable. Each test attaches StandInCharger under a key,
 * and startSession then signs in, walks to HomeActivity, submits a description and returns the new
 * session id through Technician. The technician then posts commands, reads replies or ends the
 * session. Replies arrive in the background, so the waits use Clock.fastWaitFor with the device.
 * @After closes the device and detaches the charger, so the next test starts with no cable.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import apphost.Device;

import com.ftdi.j2xx.StandInCharger;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote support over the USB cable, from the dashboard, with the stand-in charger on the cable. */
@RunWith(RobolectricTestRunner.class)
public class UsbRemoteSupportTest {
    private Device device;
    private Technician technician;

    @After
    public void close() {
        device.close();
        StandInCharger.detach();
    }

    @Test
    public void technicianWorksTheChargerOverTheCable() throws Exception {
        StandInCharger.attach("acme-mc-7731");
        // The typed description is stored with the session, together with the attached charger's
        // serial and type.
        String id = startSession("Stops after a minute");
        JsonObject session = technician.session(id);
        assertEquals("MC00000001", session.get("SerialId").getAsString());
        assertEquals("Stops after a minute", session.get("Description").getAsString());
        assertEquals("MC", session.get("ChargerType").getAsString());

        // A password command and then a serial query are sent; the test waits up to 30000 ms for
        // the serial reply and then expects the password reply to be there already.
        technician.send(id, "/pwd/GRAMC");
        technician.send(id, "sgn");
        assertTrue(Clock.fastWaitFor(device, () -> technician.replies(id).contains("SN: MC00000001"), 30000));
        assertTrue(technician.replies(id).contains("Password: Correct"));
        device.perform("tap chargerInfo");
        // Tapping chargerInfo raises the server's request count for this session from 0 to 1.
        assertTrue(Clock.fastWaitFor(device, () -> technician.session(id).get("ChargerInfoRequests").getAsInt() == 1, 3000));
    }

    @Test
    public void serialLineCommandsChangeTheLineOrAreRefused() throws Exception {
        StandInCharger charger = StandInCharger.attach("acme-mc-7731");
        String id = startSession("Line settings");
        // The line starts at 115200 baud.
        assertEquals(115200, charger.getBaudRate());
        technician.send(id, "/baudRate 9600");
        technician.send(id, "/parity 9");
        // Commands are sent in order, so the parity refusal comes after the baud change.
        // Afterwards the baud rate is 9600 and the parity stays 0, because 9 is not a valid value.
        assertTrue(Clock.fastWaitFor(device, () -> technician.replies(id).contains("refused"), 10000));
        assertEquals(9600, charger.getBaudRate());
        assertEquals(0, charger.getParity());
        String replies = technician.replies(id);
        assertTrue(replies, replies.contains("Serial setting applied: /baudRate 9600"));
        assertTrue(replies, replies.contains("Serial setting refused, the value is not valid: /parity 9"));
    }

    @Test
    public void theTechnicianEndingTheSessionTakesTheUserBackToTheDashboard() throws Exception {
        StandInCharger.attach("acme-mc-7731");
        String id = startSession("Ends");
        technician.end(id);
        // When the server side ends the session the app shows a dialog, and Okay returns the user
        // to LauncherActivity.
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The session has ended."), 5000));
        device.perform("tap Okay");
        assertTrue(Clock.fastWaitFor(device, () -> device.top() instanceof LauncherActivity, 3000));
    }

    @Test
    public void theRequestViewFollowsTheCable() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        device.perform("tap M Charger");
        device.perform("tap layoutUSB");
        assertTrue(device.top() instanceof HomeActivity);
        assertTrue(device.shows("Connect the charger to this phone with the USB cable."));
        // With no charger attached the request button is not shown.
        assertNull(device.view("btnRequest"));

        StandInCharger.attach("acme-mc-7731");
        // The screen reacts to the attach broadcast, not to the attach call alone; the button
        // appears after the broadcast and a short settle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        device.settle(100);
        assertNotNull(device.view("btnRequest"));

        StandInCharger.detach();
        // Detaching likewise needs its broadcast before the button disappears.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        device.settle(100);
        assertNull(device.view("btnRequest"));

        device.perform("tap imageSettings");
        assertTrue(device.top() instanceof SettingsActivity);
    }

    /** From the dashboard to a session with the server; returns its id. */
    private String startSession(String description) throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // The technician talks to the same server address the signed-in device uses.
        technician = new Technician(device.server());
        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        device.perform("tap M Charger");
        device.perform("tap layoutUSB");
        assertTrue(device.top() instanceof HomeActivity);
        device.perform("type edtDesc " + description);
        device.perform("tap btnRequest");
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("The session has started. Waiting for a technician."), 3000));
        // The newest session is taken to be the one just started; if there were none, lastSession
        // would return null and this line would throw.
        return technician.lastSession().get("SessionId").getAsString();
    }
}
