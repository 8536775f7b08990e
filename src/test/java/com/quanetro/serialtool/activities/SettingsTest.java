/*
 * One test signs in, walks the Remote Support module to HomeActivity, opens SettingsActivity from
 * its settings icon and picks a server from the spinner. It then checks that the server's name,
 * port and start-session URL are stored in Preferences. The @After close assumes the test assigned
 * device.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsActivity, reached from the remote-support screen of the dashboard's Remote Support module. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theChosenRemoteSupportServerIsStored() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Remote Support");
        device.perform("tap Remote Support");
        device.perform("tap M Charger");
        device.perform("tap layoutUSB");
        assertTrue(device.top() instanceof HomeActivity);
        device.perform("tap imageSettings");
        assertTrue(device.top() instanceof SettingsActivity);
        // The settings screen shows the line speed in use, 115200.
        assertTrue(device.shows("115200"));

        // the list holds the server in use and the other one
        device.perform("tap serverSpinner");
        device.perform("tap Stand-in server (localhost)");
        int port = Integer.parseInt(device.server().replaceAll(".*:(\\d+)/$", "$1"));
        assertEquals("Stand-in server (localhost)", Preferences.getBaseName(app));
        assertEquals(String.valueOf(port), Preferences.getBasePort(app));
        // The stored base URL must be built from that same port and the fixed start-session path.
        assertEquals("http://localhost:" + port + "/ServerSerialTool/api/startsession/", Preferences.getBaseUrl(app));
    }
}
