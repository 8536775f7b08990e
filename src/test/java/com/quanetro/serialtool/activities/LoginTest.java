package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.quanetro.serialtool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity against the stand-in server, reached from the app's start by a boarded user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void openLogin() throws Exception {
        device = Device.create(null);
        // Without this, a successful login opens PermissionActivity rather than the dashboard.
        device.grantAllPermissions();
        Preferences.setAlreadyBoarded(app, true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 8000));
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheDashboard() throws Exception {
        logIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.top() instanceof LauncherActivity, 5000));
        // The stored session must hold the id, name, vendor and a non-empty token for tech@acme.
        assertEquals("101", Preferences.getUserId(app));
        assertEquals("tech", Preferences.getUserName(app));
        assertEquals("acme", Preferences.getVenderName(app));
        assertTrue(Preferences.getToken_2(app).length() > 0);
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedMessage() throws Exception {
        logIn("tech@acme", "tech124");
        assertTrue(device.waitFor(() -> app.getString(R.string.login_failed_title).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(device.top() instanceof LoginActivity);
        // A failed login leaves no token stored.
        assertNull(Preferences.getToken_2(app));
    }

    @Test
    public void malformedOrMissingInputIsRefusedBeforeAnyCall() throws Exception {
        // With the server gone, a call would end in the login-failed message.
        device.standIn().stop();
        // A name with no "@" is refused.
        logIn("tech", "tech123");
        assertEquals(app.getString(R.string.app_username_error), ShadowToast.getTextOfLatestToast());
        // A dot before the "@" is also refused with the same message.
        logIn("tech.x@acme", "tech123");
        assertEquals(app.getString(R.string.app_username_error), ShadowToast.getTextOfLatestToast());
        // Blank-only input counts as no user.
        logIn("   ", "tech123");
        assertEquals(app.getString(R.string.app_no_user), ShadowToast.getTextOfLatestToast());
        logIn("tech@acme", "");
        assertEquals(app.getString(R.string.app_no_password), ShadowToast.getTextOfLatestToast());
        // Half a second passes to show that no delayed call moves the app off the login screen.
        device.settle(500);
        assertTrue(device.top() instanceof LoginActivity);
    }

    private void logIn(String user, String password) throws Exception {
        device.perform("type edtUsername " + user);
        device.perform("type edtPassword " + password);
        device.perform("tap btnLogin");
    }
}
