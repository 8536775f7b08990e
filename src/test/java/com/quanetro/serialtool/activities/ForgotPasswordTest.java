/*
 * Tests the forgot-password screen, reached from the login of a user who is already boarded. The
 * ViewFlipper's displayed child is the result: 0 is the form, 1 success, 2 unknown user, 3 a
 * failed request. submit() fills the username and taps submit, and page() reads which page is
 * showing.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ForgotPasswordActivity, opened from the login screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private Device device;

    @Before
    public void openForgotPassword() throws Exception {
        device = Device.create(null);
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 8000));
        device.perform("tap txtForgot");
        assertTrue(device.top() instanceof ForgotPasswordActivity);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aKnownUserGetsTheSuccessPageAndGoesBackToLogin() throws Exception {
        submit("tech@acme");
        // A known user moves the flipper to page 1.
        assertTrue(device.waitFor(() -> page() == 1, 5000));
        device.perform("tap btnGoToLogin");
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void anUnknownUserAndAFailedRequestGetTheirOwnPages() throws Exception {
        submit("nobody@acme");
        assertTrue(device.waitFor(() -> page() == 2, 5000));
        device.perform("tap btnTryAnother");
        // Try-another returns to the form immediately, with no request made.
        assertEquals(0, page());

        // With the server stopped, the same valid user ends on the failure page instead of
        // success.
        device.standIn().stop();
        submit("tech@acme");
        assertTrue(device.waitFor(() -> page() == 3, 5000));
    }

    private void submit(String user) throws Exception {
        device.perform("type edtUsername " + user);
        device.perform("tap btnSubmit");
    }

    private int page() {
        return ((ViewFlipper) device.top().findViewById(com.quanetro.serialtool.R.id.viewFlipper)).getDisplayedChild();
    }
}
