/*
 * Checks that log rows reach the server when the app starts and that rows already sent are not
 * sent again. Rows are matched on their exact Event and Info strings, trailing spaces included.
 */
package com.quanetro.applogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.google.gson.JsonElement;
import com.quanetro.serialtool.activities.OnBoardingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app log: rows written by AppLogger.addLog on every screen, uploaded at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theStartUploadsTheLoggedRows() throws Exception {
        device = Device.launch(null);
        assertTrue(device.waitFor(() -> device.top() instanceof OnBoardingActivity, 8000));
        device.perform("tap Skip");
        // This second launch uploads the Skip click logged during the first run.
        device.launchApp();
        assertTrue(device.waitFor(() -> received("ButtonClick", "PageName - OnBoardingScreen ButtonTapped OnBoarding Skip "), 5000));
        // The "PageView " event name ends in a space, so the match keeps it.
        assertTrue(received("PageView ", "PageName : SplashScreen"));

        // The rows sent are deleted: the next start sends only what was logged since.
        int sent = device.standIn().receivedLogs().size();
        device.launchApp();
        assertTrue(device.waitFor(() -> device.standIn().receivedLogs().size() > sent, 5000));
        // A single Skip row across both uploads shows the third start did not send it again.
        assertEquals(1, count("ButtonClick", "PageName - OnBoardingScreen ButtonTapped OnBoarding Skip "));
    }

    private boolean received(String event, String info) {
        return count(event, info) > 0;
    }

    /**
     * Counts over every row received so far; a row without Event or Info throws from
     * get(...).getAsString().
     */
    private int count(String event, String info) {
        int count = 0;
        for (JsonElement row : device.standIn().receivedLogs()) {
            if (event.equals(row.getAsJsonObject().get("Event").getAsString()) && info.equals(row.getAsJsonObject().get("Info").getAsString())) {
                count++;
            }
        }
        return count;
    }
}
