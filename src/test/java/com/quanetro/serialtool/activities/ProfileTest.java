/*
 * Drives ProfileActivity end to end through Device. The @Before signs in, finishes the tour and
 * taps the dashboard's left header, so every test starts on the profile screen, and @After closes
 * the device. The tests cover three things: logout held back by a job card that is not yet
 * uploaded, the version label sending a job-card report to the webhook recorded by standIn(), and
 * the reset-password and privacy-policy actions. The tests share state through Preferences and the
 * job-card rows they save.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.serialtool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ProfileActivity, opened from the dashboard's left header button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void openProfile() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.finishTour();
        device.perform("tap layoutLeft");
        // Every test relies on this check, because if the header tap opened another screen the
        // later assertions would be checking the wrong activity.
        assertTrue(device.top() instanceof ProfileActivity);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void logoutWaitsForPendingJobCardsThenClearsTheSession() throws Exception {
        assertTrue(device.shows("tech@acme"));
        assertTrue(device.shows("App version 5.3"));
        // A card not yet marked saved; together with the job-card flag set in Preferences below,
        // logout is expected to stop at the failed-title dialog.
        MyJobCards card = new MyJobCards("Home charger installation", "501", "7", "71", false, false, false, false, false, false, true, false, null, System.currentTimeMillis(), false);
        card.save();
        Preferences.setJobCardDb(app, true);

        device.perform("tap txtLogOut");
        assertTrue(device.shows(app.getString(R.string.app_log_out_failed_title)));
        device.perform("tap OK");
        assertTrue(device.top() instanceof ProfileActivity);
        // The token is still there after the refused logout, so the session was left as it was.
        assertNotNull(Preferences.getToken_2(app));

        // the card is uploaded
        card.isSaved = true;
        // The same row is now marked saved, so the second logout goes through: it lands on
        // LoginActivity and clears the token, the user id and every Features row.
        card.save();
        device.perform("tap txtLogOut");
        assertTrue(device.top() instanceof LoginActivity);
        assertNull(Preferences.getToken_2(app));
        assertNull(Preferences.getUserId(app));
        assertEquals(0, Features.count(Features.class));
    }

    @Test
    public void theAppVersionSendsTheReportOfTheJobCardsToTheWebhook() throws Exception {
        new MyJobCards("Home charger installation", "501", "GI", "GIHC", false, false, false, false, false, false, true, false, null, System.currentTimeMillis(), false).save();
        device.perform("tap App version 5.3");
        // The report is sent in the background, so the test polls the recorded webhooks for up to
        // 5000 ms instead of reading them at once.
        assertTrue(device.waitFor(() -> device.standIn().receivedWebhooks().size() > 0, 5000));
        JsonObject message = device.standIn().receivedWebhooks().get(0).getAsJsonObject();
        assertEquals("outlook.office.com", message.get("Host").getAsString());
        JsonObject section = message.getAsJsonObject("Message").getAsJsonArray("sections").get(0).getAsJsonObject();
        assertEquals("Complete Report", section.get("title").getAsString());
        // The two spaces between the number and "Title" are part of the expected report line.
        assertTrue(section.toString().contains("501  Title Home charger installation"));
    }

    @Test
    public void resetPasswordMailsANewOneAndThePrivacyLinkOpensTheBrowser() throws Exception {
        device.perform("tap resetPassword");
        assertTrue(device.waitFor(() -> app.getString(R.string.app_reset_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        JsonArray mails = device.standIn().data().getAsJsonArray("SentMails");
        assertEquals("tech@acme", mails.get(0).getAsJsonObject().get("To").getAsString());

        device.perform("tap privacy_relative");
        // No activity handles the browser intent here, so it ends up last in the unhandled intents
        // and its action and data can be read from there.
        Intent browser = device.unhandledIntents().get(device.unhandledIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.app_privacy_policy_link), browser.getDataString());
    }
}
