/*
 * Checks where SplashScreenActivity routes at launch, based on the preferences and permissions set
 * before the app starts. A new user goes to onboarding, and a boarded user with no session goes to
 * login. A signed-in user goes to the permission screen or the dashboard, depending on the
 * permissions granted. Device.create builds the device without starting the app so preferences can
 * be set first, and launchApp then starts it. Device.launch starts it at once.
 */
package com.quanetro.serialtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.quanetro.serialtool.activities.LauncherActivity;
import com.quanetro.serialtool.activities.LoginActivity;
import com.quanetro.serialtool.activities.OnBoardingActivity;
import com.quanetro.serialtool.activities.PermissionActivity;
import com.quanetro.serialtool.activities.SplashScreenActivity;

import co.quanetro.apputils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch routing of SplashScreenActivity, from the launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void newUserGoesFromSplashToOnboarding() throws Exception {
        device = Device.launch(null);
        // Checked straight away, before the splash screen moves on.
        assertEquals(SplashScreenActivity.class, device.top().getClass());
        assertTrue(device.waitFor(() -> device.top() instanceof OnBoardingActivity, 8000));
    }

    @Test
    public void boardedUserWithoutSessionGoesToLogin() throws Exception {
        device = Device.create(null);
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 8000));
    }

    @Test
    public void sessionWithAPermissionMissingGoesToThePermissionScreen() throws Exception {
        device = Device.create(null);
        startSignedIn();
        assertTrue(device.waitFor(() -> device.top() instanceof PermissionActivity, 8000));
    }

    @Test
    public void sessionWithPermissionsGoesToTheDashboard() throws Exception {
        device = Device.create(null);
        // Granted before launch, so the permission check passes and routing reaches the dashboard.
        device.grantAllPermissions();
        startSignedIn();
        assertTrue(device.waitFor(() -> device.top() instanceof LauncherActivity, 8000));
    }

    /**
     * A session here means the boarded flag, a token and user id 101 in the preferences, all
     * written before launchApp reads them.
     */
    private void startSignedIn() throws Exception {
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        Preferences.setToken(RuntimeEnvironment.getApplication(), "token");
        Preferences.setUserId(RuntimeEnvironment.getApplication(), "101");
        device.launchApp();
    }
}
