/*
 * First-run flow. The app is launched with no stored state; three taps on Next reach the fourth
 * card, whose button reads Continue. Continue leads to GetStartedActivity and marks the user
 * boarded. Start then opens the login.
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

/** First run: the four onboarding cards, then the get-started screen and the login. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void finishingTheFourCardsMarksTheUserBoardedAndLeadsToLogin() throws Exception {
        device = Device.launch(null);
        assertTrue(device.waitFor(() -> device.top() instanceof OnBoardingActivity, 8000));
        device.perform("tap Next");
        device.perform("tap Next");
        device.perform("tap Next");
        assertTrue(device.shows("Continue"));
        device.perform("tap Continue");
        assertTrue(device.top() instanceof GetStartedActivity);
        // The boarded flag is already saved by the time GetStartedActivity shows.
        assertTrue(Preferences.getAlreadyBoarded(RuntimeEnvironment.getApplication()));
        device.perform("tap btnStart");
        assertTrue(device.top() instanceof LoginActivity);
    }
}
