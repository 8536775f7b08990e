/*
 * Without permissions granted up front, a successful login opens PermissionActivity. The test
 * refuses once to check that the screen stays and shows textDenied, then allows, and the app goes
 * on to the dashboard.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertTrue;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission screen that the login opens while a permission is missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aRefusalKeepsTheScreenAndGrantingGoesOnToTheDashboard() throws Exception {
        device = Device.create(null);
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 8000));
        device.perform("type edtUsername tech@acme");
        device.perform("type edtPassword tech123");
        device.perform("tap btnLogin");
        assertTrue(device.waitFor(() -> device.top() instanceof PermissionActivity, 5000));

        device.perform("tap btnAllow");
        // The system prompt is answered with a refusal.
        device.perform("deny");
        assertTrue(device.top() instanceof PermissionActivity);
        assertTrue(device.view("textDenied") != null);

        device.perform("tap btnAllow");
        device.perform("allow");
        // After allowing, the dashboard is checked at once, with no wait.
        assertTrue(device.top() instanceof LauncherActivity);
    }
}
