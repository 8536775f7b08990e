/*
 * Drives job card submission through the app, then reads back what reached the server and file
 * storage. The first test fills in card 501 on screen and waits until its MyJobCards row is saved.
 * It then fetches the registered card, its JSON and its HTML report by their URLs, and checks the
 * media links and the sync list. The other two tests build the same submitted state directly with
 * submitted(). They check that the upload still completes after the server was stopped, or after
 * the device rebooted. Every wait has a limit long enough for the whole background upload.
 */
package com.quanetro.procedures.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.procedures.activities.SyncListActivity;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A job card submitted on the phone is uploaded in the background: its picture, video, HTML report
 * and JSON go to ownCloud, and the card is registered with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Robolectric's application context, used by submitted() to create files and write preferences
     * where the app reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aCardFilledInOnThePhoneEndsOnOwnCloudAndIsRegistered() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        device.perform("tap Public Charger");
        assertTrue(device.waitFor(() -> device.shows("Dana Levi"), 5000));
        device.perform("tap Dana Levi");
        // The five steps are walked below in order: Site permit, Mounting, Installed charger,
        // Remarks and Handover.
        assertTrue(device.waitFor(() -> device.shows("0 of 5 steps completed"), 8000));
        device.perform("tap Site permit");
        // Gives the first step time to settle before its continue tap; from then on step() waits
        // for each next title.
        device.perform("wait 2500");
        step("tap layoutContinue", "Mounting");
        device.perform("tap Pole");
        step("tap layoutContinue", "Installed charger");
        // The location is set before the picture so the capture carries it; submitted() writes the
        // same Lat and Long.
        device.perform("location 32.79 34.99");
        device.perform("tap captureButton");
        device.perform("picture");
        step("tap layoutContinue", "Remarks");
        device.perform("type editText All cables checked");
        device.perform("tap continue_tv");
        step("tap layoutContinue", "Handover");
        device.perform("tap captureButton");
        // Recording runs 3.5 s before it is stopped, so the video file has content; the later
        // check only needs it non-empty.
        device.perform("record");
        device.perform("wait 3500");
        device.perform("tap captureButton");
        device.perform("tap stop_record_iv");
        device.perform("tap layoutContinue");
        assertTrue(device.waitFor(() -> device.shows("5 of 5 steps completed"), 3000));
        device.perform("tap Submit");
        device.perform("tap pop_submit");
        // The submitted card's row; the test then waits for its isSaved flag to turn true.
        MyJobCards card = MyJobCards.listAll(MyJobCards.class).get(0);
        // Up to 240 s, since the picture, the video, the report and the JSON must all be sent
        // before the row counts as saved.
        assertTrue(device.waitFor(() -> MyJobCards.findById(MyJobCards.class, card.getId()).isSaved, 240000));

        JsonObject registered = device.standIn().jobCard(501);
        // JobStatus 2 is the value all three tests expect on card 501 after its upload.
        assertEquals(2, registered.get("JobStatus").getAsInt());
        JsonObject json = JsonParser.parseString(download(registered.get("Url").getAsString())).getAsJsonObject();
        String report = download(registered.get("HtmlUrl").getAsString());
        // The registered record and the uploaded JSON must name the same report URL.
        assertEquals(registered.get("HtmlUrl").getAsString(), json.get("ReportURL").getAsString());
        assertTrue(report.contains("Public charger installation") && report.contains("All cables checked"));
        // Index 2 is the third procedure, the picture step; index 4 below is the fifth, the video
        // step.
        JsonObject photo = json.getAsJsonArray("Procedures").get(2).getAsJsonObject();
        // JPEG data starts with byte 0xFF, so the downloaded file is the photo itself and not a
        // path or an empty body.
        assertEquals((byte) 0xFF, bytes(photo.get("ImageUrl").getAsString())[0]);
        assertTrue(report.contains(photo.get("ImageUrl").getAsString()));
        assertTrue(bytes(json.getAsJsonArray("Procedures").get(4).getAsJsonObject().get("VideoUrl").getAsString()).length > 0);
        // The webhook text is matched as written, double space included.
        assertTrue(device.waitFor(() -> device.standIn().receivedWebhooks().toString().contains("jobcard url  upload"), 3000));

        // Backs out until the dashboard is on top, however many screens the procedure flow left
        // open.
        while (!(device.top() instanceof com.quanetro.serialtool.activities.LauncherActivity)) {
            device.perform("back");
        }
        // layoutRight on the dashboard opens the sync list checked next.
        device.perform("tap layoutRight");
        assertTrue(device.top() instanceof SyncListActivity);
        assertTrue(device.waitFor(() -> device.shows("Public charger installation") && device.shows("Synced"), 3000));
    }

    @Test
    public void aFailedUploadShowsAsPendingAndCompletesWhenTheServerIsBack() throws Exception {
        // The card is prepared before sign-in, so it is already pending when the app starts.
        MyJobCards card = submitted();
        device = Device.signIn("tech@acme", "tech123");
        // With the server stopped, the upload begun at sign-in cannot finish.
        device.standIn().stop();
        device.perform("tap layoutRight");
        // Lets 15 s pass so the failed attempt has run before the list is read.
        device.settle(15000);
        assertTrue(device.waitFor(() -> device.shows("Syncing"), 3000));
        assertFalse(MyJobCards.findById(MyJobCards.class, card.getId()).isSaved);

        // With the server back, the same card must finish without another submit.
        device.standIn().resume();
        assertTrue(device.waitFor(() -> MyJobCards.findById(MyJobCards.class, card.getId()).isSaved, 240000));
        assertEquals(2, device.standIn().jobCard(501).get("JobStatus").getAsInt());
        assertTrue(device.waitFor(() -> device.shows("Synced"), 6000));
    }

    @Test
    public void unsentCardsAreUploadedAfterThePhoneRestarts() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        MyJobCards card = submitted();
        // The reboot must find the pending card and upload it with no further taps.
        device.reboot();
        assertTrue(device.waitFor(() -> MyJobCards.findById(MyJobCards.class, card.getId()).isSaved, 240000));
        assertEquals(2, device.standIn().jobCard(501).get("JobStatus").getAsInt());
    }

    /**
     * Card 501 of the seed (tech's "Public charger installation") as the procedure screens leave it
     * once filled in and submitted: the card file with the answers, the picture and the video
     * taken, its MyJobCards row done and its id waiting in SynchingIds.
     */
    private MyJobCards submitted() throws Exception {
        // A real 40 by 30 JPEG, so this picture's file holds true image data.
        File pictureFile = FileHandler.createNewFile(app, "/Misc", ".jpg");
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The video only has to exist with some bytes; its content is plain text.
        File videoFile = FileHandler.createVideoDirectory(app, "/MultiTool/501/videos", ".mp4");
        Files.write(videoFile.toPath(), "a short video".getBytes(StandardCharsets.UTF_8));

        // Reads stubs/server/seed-jobs.json relative to the test's working directory; the second
        // template's card is the base.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed-jobs.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject jobCard = seed.getAsJsonArray("Templates").get(1).getAsJsonObject().getAsJsonObject("Card");
        // Id, ReferenceId and RoleId are set to those of card 501, so the upload goes to that
        // card.
        jobCard.addProperty("Id", 501);
        jobCard.addProperty("ReferenceId", 3001);
        jobCard.addProperty("RoleId", 101);
        // One timestamp, in the unit Methods.fromMilliTo returns, is given to every step.
        long ticks = Methods.fromMilliTo(System.currentTimeMillis());
        for (JsonElement step : jobCard.getAsJsonArray("Procedures")) {
            JsonObject procedure = step.getAsJsonObject();
            procedure.addProperty("RoleId", 101);
            procedure.addProperty("DateTime", ticks);
            // Fills each step by its Type as the screens would; any other type keeps its seed
            // values.
            switch (procedure.get("Type").getAsString()) {
                case "SSR":
                    procedure.addProperty("SelectedId", 1);
                    procedure.addProperty("SelectedValue", "Pole");
                    break;
                case "IMG":
                    // A local file path; the coordinates match those set in the first test.
                    procedure.addProperty("ImageData", pictureFile.getAbsolutePath());
                    procedure.addProperty("Lat", 32.79);
                    procedure.addProperty("Long", 34.99);
                    break;
                case "TXT":
                    procedure.addProperty("Text", "All cables checked");
                    break;
                case "VDO":
                    procedure.addProperty("VideoData", videoFile.getAbsolutePath());
                    break;
                default:
                    break;
            }
        }
        // Saves the card file under id 501 through the app's own parser and writer.
        Methods.writeToFile(app, "501", com.quanetro.procedures.managers.JobCardManager.parseJobcardDebug(jobCard.toString()));
        // The card row with its title, id and codes; the tests later wait for its isSaved to
        // become true.
        MyJobCards card = new MyJobCards("Public charger installation", "501", "GI", "GIPC", false, false, false, false, false, false, false, false, null, System.currentTimeMillis(), true);
        card.save();
        // Puts id 501 in SynchingIds, as the javadoc above describes.
        new SynchingIds(501).save();
        // The same job card database flag that BackgroundStartTest expects to be true once cards
        // are pending.
        Preferences.setJobCardDb(app, true);
        return card;
    }

    /**
     * Performs an action, then asserts the next title shows within 3 s, naming that title in the
     * failure message.
     */
    private void step(String action, String nextTitle) throws Exception {
        device.perform(action);
        assertTrue(nextTitle, device.waitFor(() -> device.shows(nextTitle), 3000));
    }

    /**
     * Reads the whole body at a URL; the stream is closed even when reading fails.
     */
    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Decodes as UTF-8, for the JSON and the HTML report.
     */
    private static String download(String url) throws Exception {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }
}
