/*
 * Opens the functional test screen from the dashboard and checks that all three tabs are there.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertTrue;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The functional test screen, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class FunctionalTestActivityTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void showsItsThreeTabs() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Functional Test");
        device.perform("tap Functional Test");
        assertTrue(device.top() instanceof FunctionalTestActivity);
        // The three tab labels must all be on screen at once.
        assertTrue(device.shows("RCD") && device.shows("M2") && device.shows("VP"));
    }
}
