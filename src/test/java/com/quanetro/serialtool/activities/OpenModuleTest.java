/*
 * Checks that each dashboard module opens its own screen with the extras that screen expects.
 * open() taps a target, waits for the screen, keeps its intent and then finishes activities until
 * only the dashboard is left, so the next tap lands on the grid. openModule scrolls the grid to
 * the module first. Modules that have stations open a popup, and the popup entry is tapped through
 * open() directly. Another user is signed in to check that a module without permission shows the
 * restriction.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import apphost.Device;

import com.quanetro.procedures.activities.RoleJobsActivity;
import com.tortarex.aesencryption.main.activities.EncryptionActivity;

import dev.android.create_and_assign.activities.JobcardTypeActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a dashboard module opens what LauncherActivity.onClickingItem gives its code. */
@RunWith(RobolectricTestRunner.class)
public class OpenModuleTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void eachModuleOpensItsScreen() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("SIM Module Test"), 5000));
        Intent sim = openModule("SIM Module Test", SimTestActivity.class);
        // The SIM test gets its permission as a string.
        assertEquals("Edit", sim.getStringExtra("perm"));
        Intent ping = openModule("Connectivity Test", PingTestActivity.class);
        Map<String, String> searches = new HashMap<>();
        searches.put("0", "Search IP");
        searches.put("1", "Search Serial Number");
        searches.put("2", "Search Sim");
        // The ping test gets a map of the three searches it may show.
        assertEquals(searches, ping.getSerializableExtra("perm"));
        assertEquals("Functional Test", openModule("Functional Test", FunctionalTestActivity.class).getStringExtra("NAME"));
        // BUILDER is true for the assigner; the default is false, so a missing extra fails.
        assertTrue(openModule("Job Card Assigner", JobcardTypeActivity.class).getBooleanExtra("BUILDER", false));
        openModule("Job Card Builder", JobcardTypeActivity.class);
        openModule("Add Charger", AddChargerActivity.class);
        // The MC screen gets its permission as the int 3; the default is 0, so a missing extra
        // fails.
        assertEquals(3, openModule("MC Bluetooth Config", McBtConfigActivity.class).getIntExtra("perm", 0));
        openModule("AES Encryption", EncryptionActivity.class);
    }

    @Test
    public void jobCardAndChargerModulesAskForTheStationFirst() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        // The module opens a station popup; tapping Home Charger passes on its module id, station
        // id and station code.
        Intent jobs = open("Home Charger", RoleJobsActivity.class);
        assertEquals(7, jobs.getIntExtra("ModuleId", 0));
        assertEquals(71, jobs.getIntExtra("StationId", 0));
        assertEquals("GIHC", jobs.getStringExtra("StationCode"));

        // a module without stations goes straight to its job cards
        assertEquals("GS", openModule("Survey", RoleJobsActivity.class).getStringExtra("ModuleCode"));

        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        device.perform("tap M Charger");
        // Remote Support, then M Charger, then the USB option opens HomeActivity typed GRAMC.
        Intent remote = open("layoutUSB", HomeActivity.class);
        assertEquals("GRAMC", remote.getStringExtra("TYPE"));
        assertEquals("Remote Support MC", remote.getStringExtra("NAME"));
    }

    @Test
    public void aModuleWithoutPermissionShowsTheRestriction() throws Exception {
        device = Device.signIn("limited@beta", "limited123");
        assertTrue(device.waitFor(() -> device.shows("SIM Module Test"), 5000));
        // GSM with the permission type None, GMBC without its permissions
        device.perform("tap SIM Module Test");
        assertTrue(device.waitFor(() -> device.view("restrictionLayout") != null, 2000));
        device.perform("tap btnDismiss");
        assertNull(device.view("restrictionLayout"));
        device.perform("tap MC Bluetooth Config");
        assertTrue(device.waitFor(() -> device.view("restrictionLayout") != null, 2000));
        // The restriction is shown over the dashboard; no screen is opened.
        assertTrue(device.top() instanceof LauncherActivity);
    }

    /** Scrolls the dashboard to the module, as the user does, and opens it. */
    private Intent openModule(String module, Class<? extends Activity> screen) throws Exception {
        device.scrollTo("gridView", module);
        return open(module, screen);
    }

    /** Taps the module (or popup entry) and returns the intent of the screen it opened, then closes that screen. */
    private Intent open(String target, Class<? extends Activity> screen) throws Exception {
        device.perform("tap " + target);
        // The target is the failure message, so a failed wait names the module.
        assertTrue(target, device.waitFor(() -> screen.isInstance(device.top()), 3000));
        // The intent is read before the screen is finished.
        Intent intent = device.top().getIntent();
        while (!(device.top() instanceof LauncherActivity)) {
            // Activities are finished one at a time until the dashboard is on top, with a 200 ms
            // settle after each.
            device.top().finish();
            device.settle(200);
        }
        return intent;
    }
}
