package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update prompt that the start's version check opens when the store has a newer version. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void anOptionalUpdateCanBeLeftForLater() throws Exception {
        start("5.4", false);
        assertEquals(View.VISIBLE, device.top().findViewById(com.quanetro.serialtool.R.id.txtLater).getVisibility());
        assertTrue(device.shows("Bug fixes and improvements."));
        device.perform("tap txtLater");
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void aForcedUpdateHidesLaterAndLeavesNoScreenBehind() throws Exception {
        start("5.4", true);
        assertEquals(View.GONE, device.top().findViewById(com.quanetro.serialtool.R.id.txtLater).getVisibility());
        device.perform("back");
        assertNull(device.top());
    }

    private void start(String storeVersion, boolean forced) throws Exception {
        device = Device.create(null);
        JsonObject version = device.standIn().data().getAsJsonArray("ApplicationVersions").get(0).getAsJsonObject();
        version.addProperty("AppStoreVersion", storeVersion);
        version.addProperty("ForceUpdate", forced);
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof ForcedUpdateActivity, 8000));
    }
}
