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
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private byte[] picture;
    private byte[] video;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aSubmittedCardEndsOnOwnCloudAndIsRegistered() throws Exception {
        MyJobCards card = submitted();
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> MyJobCards.findById(MyJobCards.class, card.getId()).isSaved, 240000));

        JsonObject registered = device.standIn().jobCard(501);
        assertEquals(2, registered.get("JobStatus").getAsInt());
        JsonObject json = JsonParser.parseString(download(registered.get("Url").getAsString())).getAsJsonObject();
        String report = download(registered.get("HtmlUrl").getAsString());
        assertEquals(registered.get("HtmlUrl").getAsString(), json.get("ReportURL").getAsString());
        assertTrue(report.contains("Public charger installation") && report.contains("All cables checked"));
        for (JsonElement step : json.getAsJsonArray("Procedures")) {
            JsonObject procedure = step.getAsJsonObject();
            if (procedure.has("ImageUrl")) {
                assertTrue(java.util.Arrays.equals(picture, bytes(procedure.get("ImageUrl").getAsString())));
                assertTrue(report.contains(procedure.get("ImageUrl").getAsString()));
            }
            if (procedure.has("VideoUrl")) {
                assertTrue(java.util.Arrays.equals(video, bytes(procedure.get("VideoUrl").getAsString())));
            }
        }
        assertTrue(json.toString().contains("ImageUrl") && json.toString().contains("VideoUrl"));
        assertTrue(device.waitFor(() -> device.standIn().receivedWebhooks().toString().contains("jobcard url  upload"), 3000));

        device.perform("tap layoutRight");
        assertTrue(device.top() instanceof SyncListActivity);
        assertTrue(device.waitFor(() -> device.shows("Public charger installation") && device.shows("Synced"), 3000));
    }

    @Test
    public void aFailedUploadShowsAsPendingAndCompletesWhenTheServerIsBack() throws Exception {
        MyJobCards card = submitted();
        device = Device.signIn("tech@acme", "tech123");
        device.standIn().stop();
        device.perform("tap layoutRight");
        device.settle(15000);
        assertTrue(device.waitFor(() -> device.shows("Syncing"), 3000));
        assertFalse(MyJobCards.findById(MyJobCards.class, card.getId()).isSaved);

        device.standIn().resume();
        assertTrue(device.waitFor(() -> MyJobCards.findById(MyJobCards.class, card.getId()).isSaved, 240000));
        assertEquals(2, device.standIn().jobCard(501).get("JobStatus").getAsInt());
        assertTrue(device.waitFor(() -> device.shows("Synced"), 6000));
    }

    @Test
    public void unsentCardsAreUploadedAfterThePhoneRestarts() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        MyJobCards card = submitted();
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
        File pictureFile = FileHandler.createNewFile(app, "/Misc", ".jpg");
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture = Files.readAllBytes(pictureFile.toPath());
        File videoFile = FileHandler.createVideoDirectory(app, "/MultiTool/501/videos", ".mp4");
        video = "a short video".getBytes(StandardCharsets.UTF_8);
        Files.write(videoFile.toPath(), video);

        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed-jobs.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject jobCard = seed.getAsJsonArray("Templates").get(1).getAsJsonObject().getAsJsonObject("Card");
        jobCard.addProperty("Id", 501);
        jobCard.addProperty("ReferenceId", 3001);
        jobCard.addProperty("RoleId", 101);
        long ticks = Methods.fromMilliTo(System.currentTimeMillis());
        for (JsonElement step : jobCard.getAsJsonArray("Procedures")) {
            JsonObject procedure = step.getAsJsonObject();
            procedure.addProperty("RoleId", 101);
            procedure.addProperty("DateTime", ticks);
            switch (procedure.get("Type").getAsString()) {
                case "SSR":
                    procedure.addProperty("SelectedId", 1);
                    procedure.addProperty("SelectedValue", "Pole");
                    break;
                case "IMG":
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
        Methods.writeToFile(app, "501", com.quanetro.procedures.managers.JobCardManager.parseJobcardDebug(jobCard.toString()));
        MyJobCards card = new MyJobCards("Public charger installation", "501", "GI", "GIPC", false, false, false, false, false, false, false, false, null, System.currentTimeMillis(), true);
        card.save();
        new SynchingIds(501).save();
        Preferences.setJobCardDb(app, true);
        return card;
    }

    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String download(String url) throws Exception {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }
}
