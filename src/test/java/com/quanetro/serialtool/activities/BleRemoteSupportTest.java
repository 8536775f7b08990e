/*
 * Robolectric tests of remote support over Bluetooth LE. Each test puts a StandInBleDevice charger
 * on air, signs in as a technician and walks the dashboard, the scan and the session screens
 * through the Device helper. A Technician built on device.server() then reads the session the app
 * opened and sends commands into it. The tests check the happy path, a session closed on an error,
 * and the connect time-out. Each test assigns the device field, either directly or through
 * connectTo, and the @After method closes it.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quanetro.dbmodule.utilities.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standinble.StandInBleDevice;

/** Remote support over Bluetooth LE, from the dashboard, with the BLE stand-in charger on air. */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteSupportTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void technicianWorksTheChargerOverBluetooth() throws Exception {
        // The charger goes on air before sign-in, so the scan started later by btnConnect can list
        // it by its name, ACME-MC-0001.
        StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", StandInBleDevice.Answers.ALL);
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        assertTrue(device.waitFor(() -> device.shows("M Charger"), 3000));
        device.perform("tap M Charger");
        assertTrue(device.waitFor(() -> device.view("layoutBluetooth") != null, 3000));
        device.perform("tap layoutBluetooth");
        // The search screen is checked right after the tap, with no wait, so it must open
        // synchronously; the charger only shows up in the list after btnConnect.
        assertTrue(device.top() instanceof McBtSearchActivity);
        device.perform("tap btnConnect");
        assertTrue(device.waitFor(() -> device.shows("ACME-MC-0001"), 3000));
        device.perform("tap ACME-MC-0001");
        assertTrue(device.top() instanceof BTMainActivity);
        assertTrue(device.waitFor(() -> device.view("edtDesc") != null, 5000));
        device.perform("type edtDesc No charging since yesterday");
        device.perform("tap btnRequest");
        assertTrue(device.top() instanceof DeviceInfoActivity);

        Technician technician = new Technician(device.server());
        // The server session exists only once btnRequest has been handled, so the test polls
        // lastSession for up to 3000 ms. It then checks that the serial and the typed description
        // reached it.
        assertTrue(Clock.fastWaitFor(device, () -> technician.lastSession() != null, 3000));
        JsonObject session = technician.lastSession();
        String id = session.get("SessionId").getAsString();
        assertEquals("ACME-MC-0001", session.get("SerialId").getAsString());
        assertEquals("No charging since yesterday", session.get("Description").getAsString());
        technician.send(id, "/pwd/GRAMC");
        technician.send(id, "sgn");
        // The password command goes first, then sgn. The charger's answer to sgn carries the
        // serial line, and the test allows up to 30000 ms for it to reach the technician's
        // replies.
        assertTrue(Clock.fastWaitFor(device, () -> technician.replies(id).contains("SN: MC00000002"), 30000));
        device.perform("tap chargerInfo");
        // One tap on chargerInfo must raise the session's ChargerInfoRequests counter to exactly
        // 1.
        assertTrue(Clock.fastWaitFor(device, () -> technician.session(id).get("ChargerInfoRequests").getAsInt() == 1, 3000));
    }

    @Test
    public void aSessionClosedOnAnErrorLetsGoOfTheChargerAndTheServer() throws Exception {
        connectTo(StandInBleDevice.Answers.ALL);
        assertTrue(device.waitFor(() -> device.view("edtDesc") != null, 5000));
        device.perform("type edtDesc No charging since yesterday");
        device.perform("tap btnRequest");
        Technician technician = new Technician(device.server());
        assertTrue(Clock.fastWaitFor(device, () -> technician.lastSession() != null, 3000));
        String id = technician.lastSession().get("SessionId").getAsString();

        // The vendor has no MC access key yet: the password request fails and OK closes the session screen.
        for (JsonElement vendor : device.standIn().data().getAsJsonArray("Vendors")) {
            // The key is removed only after the session has been created, so the failure comes at
            // the password request rather than at the session request.
            vendor.getAsJsonObject().getAsJsonObject("AccessKeys").remove("MC");
        }
        technician.send(id, "/pwd/GRAMC");
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("OK"), 10000));
        device.perform("tap OK");
        assertFalse(device.top() instanceof DeviceInfoActivity);
        // Tapping OK must both leave DeviceInfoActivity and drop the BLE link to the charger.
        assertFalse(MyApplication.BleApplication.getManager().isConnected("ACME-MC-0001"));

        technician.send(id, "sgn");
        Clock.pass(device, 10000);
        // Commands index 1 is sgn, the second command sent after the password at index 0. Its
        // staying undelivered after 10000 ms shows the app no longer takes commands from this
        // session.
        assertFalse(technician.session(id).getAsJsonArray("Commands").get(1).getAsJsonObject().get("Delivered").getAsBoolean());
    }

    @Test
    public void aChargerThatDoesNotAnswerEndsOnTheConnectTimeOut() throws Exception {
        connectTo(StandInBleDevice.Answers.NONE);
        assertTrue(device.shows("Keep this phone close to the charger while it connects over Bluetooth."));
        Clock.pass(device, 25000);
        assertFalse(device.shows("Could not connect to the device."));
        // No message at 25000 ms, but one within 8000 ms more, places the time-out after 25 s and
        // by 33 s.
        assertTrue(Clock.fastWaitFor(device, () -> device.shows("Could not connect to the device."), 8000));
    }

    /** The charger that answers so goes on air; the technician signs in, opens remote support and taps it in the scan. */
    private void connectTo(StandInBleDevice.Answers answers) throws Exception {
        // Unlike the first test, this does not wait for M Charger or layoutBluetooth, and it stops
        // at the tap on the scanned charger. Each caller then waits for the screen it needs.
        StandInBleDevice.turnOn("ACME-MC-0001", "acme-mc-7731", answers);
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        device.perform("tap M Charger");
        device.perform("tap layoutBluetooth");
        device.perform("tap btnConnect");
        assertTrue(device.waitFor(() -> device.shows("ACME-MC-0001"), 3000));
        device.perform("tap ACME-MC-0001");
    }
}
