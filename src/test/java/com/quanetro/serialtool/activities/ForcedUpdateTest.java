package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.google.gson.JsonObject;
import com.quanetro.serialtool.restservices.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update prompt that the start's version check opens when the store has a newer version. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {
    private Device device;

    @Before
    public void newProcess() {
        // a new process has no server client yet (an earlier test's client points at its server)
        RestClient.destroyGitApiinterface();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void anOptionalUpdateShowsOverOnboardingAndCanBeLeftForLater() throws Exception {
        start("5.4", false, false);
        // Optional update: Later is visible.
        assertEquals(View.VISIBLE, device.top().findViewById(com.quanetro.serialtool.R.id.txtLater).getVisibility());
        assertTrue(device.shows("Bug fixes and improvements."));
        device.perform("tap txtLater");
        // The user is not yet boarded, so Later continues to onboarding.
        assertTrue(device.top() instanceof OnBoardingActivity);
    }

    @Test
    public void aForcedUpdateHidesLaterAndLeavesNoScreenBehind() throws Exception {
        start("5.4", true, true);
        // Forced update: Later is removed entirely (GONE), not just hidden.
        assertEquals(View.GONE, device.top().findViewById(com.quanetro.serialtool.R.id.txtLater).getVisibility());
        device.perform("back");
        // Back leaves no activity open at all.
        assertNull(device.top());
    }

    @Test
    public void aVersionIsComparedPartByPart() throws Exception {
        // 5.10 comes after the installed 5.3, though as a decimal it reads 5.1
        start("5.10", true, true);
        // A second passes, so a prompt that closed itself would show up here.
        device.perform("wait 1000");
        assertTrue(device.top() instanceof ForcedUpdateActivity);
    }

    private void start(String storeVersion, boolean forced, boolean boarded) throws Exception {
        device = Device.create(null);
        // Only the first entry is changed.
        JsonObject version = device.standIn().data().getAsJsonArray("ApplicationVersions").get(0).getAsJsonObject();
        version.addProperty("AppStoreVersion", storeVersion);
        version.addProperty("ForceUpdate", forced);
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), boarded);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof ForcedUpdateActivity, 8000));
    }
}
