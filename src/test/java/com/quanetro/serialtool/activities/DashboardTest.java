package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.activities.HalfJcActivity;
import com.quanetro.serialtool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LauncherActivity, the dashboard, after a login through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Shared with Preferences and string lookups, which take the application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void oneCardTwoCardsOrTheGridByTheNumberOfModules() throws Exception {
        device = Device.signIn("solo@acme", "solo123");
        assertTrue(device.waitFor(() -> device.view("cardLayout") != null, 5000));
        assertTrue(device.shows("Functional Test"));

        // Every grant is followed by reopen() before the dashboard is checked again.
        grantModule("GAES");
        reopen();
        assertTrue(device.waitFor(() -> device.view("itemTwo") != null, 5000));
        assertTrue(device.shows("AES Encryption"));

        grantModule("GMBC");
        reopen();
        assertTrue(device.waitFor(() -> device.view("gridView") != null, 5000));
        // three modules and an empty cell that keeps the rows even
        assertEquals(4, ((GridView) device.view("gridView")).getAdapter().getCount());
        assertTrue(device.shows("MC Bluetooth Config"));
    }

    @Test
    public void badgesCountTheUsersOpenJobCardsOfEachModule() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // cards 501 and 503 of the seed are tech's, both of Charger Installation; 502 is crew's
        assertTrue(device.waitFor(() -> "2".equals(badge("Charger Installation")), 5000));
        assertNull(badge("Charger Repair"));
        assertNull(badge("Job Card Assigner"));
    }

    @Test
    public void aPendingCardShowsTheSyncBarAndAnUnfinishedOneThePopup() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // what the job card screen leaves when a card is left half done
        new MyJobCards("Home charger installation", "501", "7", "71", false, false, false, false, false, false, true, false, null, System.currentTimeMillis(), false).save();
        new JobcardReferenceOffline(501, 3001, "Home charger installation", "Dana Levi", null, null, null, 101, 0L, 7, 71, 1).save();
        Preferences.setJobCardDb(app, true);

        assertTrue(device.waitFor(() -> device.shows("Uploading 1 job card"), 5000));
        assertTrue(device.waitFor(() -> device.shows(app.getString(R.string.app_jobcad_pending)), 5000));
        // The popup's open button leads to HalfJcActivity.
        device.perform("tap open_button");
        assertTrue(device.top() instanceof HalfJcActivity);
    }

    /** The badge of a module's grid cell, null when none is shown (or no such cell). */
    private String badge(String module) {
        GridView grid = (GridView) device.view("gridView");
        // A missing grid or a module with no laid-out cell both return null. Only visible children
        // are searched, so off-screen cells count as missing.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (module.equals(((TextView) cell.findViewById(R.id.txtFeature)).getText().toString())) {
                View counter = cell.findViewById(R.id.assinCounterRelative);
                // A hidden counter gives null rather than a number, which lets the test tell "no
                // badge" apart from a badge.
                return counter.getVisibility() == View.VISIBLE ? ((TextView) cell.findViewById(R.id.assignedCounterTv)).getText().toString() : null;
            }
        }
        return null;
    }

    /** The backend gives solo@acme another module. */
    private void grantModule(String code) {
        JsonObject solo = device.standIn().data().getAsJsonArray("Users").get(1).getAsJsonObject();
        // The code is joined into the JSON without escaping, so it must not contain quotes.
        solo.getAsJsonArray("Modules").add(JsonParser.parseString("{\"Code\":\"" + code + "\",\"Permissions\":[]}"));
    }

    /** Leaves the app (Back twice) and starts it again. */
    private void reopen() throws Exception {
        device.perform("back");
        device.perform("back");
        device.launchApp();
        // Relaunching the app ends on LauncherActivity, because the session is still stored.
        assertTrue(device.waitFor(() -> device.top() instanceof LauncherActivity, 8000));
    }
}
