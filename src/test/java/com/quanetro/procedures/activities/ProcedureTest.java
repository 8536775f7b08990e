/*
 * Drives a fresh card through its twelve step pages and checks both the screen and the JSON that
 * ProcedureActivity saves. The JSON sits in a file under the app's files dir, named by the card's
 * fileName. Saved steps come from that file's Procedures array, where index n holds step n+1, so
 * index 4 is the fifth step, the e-mail.
 */
package com.quanetro.procedures.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.SynchingIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Filling in a new card's steps on ProcedureActivity, one page per step type, and submitting it. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureTest {
    private Device device;

    /**
     * Runs before each test, so every test starts signed in on a new card for "Avi Ben" with no
     * step filled.
     */
    @Before
    public void startCard() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        device.perform("tap Home Charger");
        assertTrue(device.waitFor(() -> device.shows("Yossi Cohen"), 5000));
        device.perform("tap Start new");
        device.perform("tap Home charger installation");
        device.perform("type pop_customer_edit Avi Ben");
        device.perform("tap pop_submit");
        assertTrue(device.waitFor(() -> device.shows("0 of 12 steps completed"), 8000));
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void stepsAreSavedAndTheCardIsSubmitted() throws Exception {
        device.perform("tap Safety first");
        device.perform("wait 3500");
        step("tap layoutContinue", "Installer notes");
        device.perform("type editText Fitted on the garage wall");
        device.perform("tap continue_tv");
        step("tap layoutContinue", "Cable length");
        device.perform("type editText 12");
        device.perform("tap continue_tv");
        // The date step is passed with no input; later only the presence of SelectedDate is
        // checked.
        step("tap layoutContinue", "Commissioning date");
        step("tap layoutContinue", "Customer e-mail");
        device.perform("type editText dana@example.com");
        device.perform("tap continue_tv");
        step("tap layoutContinue", "Supply");
        device.perform("tap Three phase");
        step("tap layoutContinue", "Checks done");
        // Ticking these two checks is what yields the saved ids [1,2].
        device.perform("tap Earth continuity");
        device.perform("tap RCD trip test");
        step("tap layoutContinue", "Charger barcode");
        device.perform("scan QX-MC-0042");
        step("tap layoutContinue", "Installed charger");
        // The location is set before capture, so step 8 saves 32.0853 as Lat and the last step
        // saves 34.7818 as Long.
        device.perform("location 32.0853 34.7818");
        device.perform("tap captureButton");
        device.perform("picture");
        step("tap layoutContinue", "Site photos");
        device.perform("tap captureButton");
        device.perform("picture");
        device.perform("tap captureButton");
        device.perform("picture");
        step("tap layoutContinue", "Charging test");
        device.perform("tap captureButton");
        device.perform("record");
        // Records for 3.5 s before stopping; the check below needs only a non-empty video file.
        device.perform("wait 3500");
        device.perform("tap captureButton");
        device.perform("tap stop_record_iv");
        step("tap layoutContinue", "Charger location");
        device.perform("wait 2000");
        device.perform("tap layoutContinue");
        assertTrue(device.waitFor(() -> device.shows("12 of 12 steps completed"), 3000));
        // The first stored MyJobCards row is this card. Its fileName names the saved-steps file
        // and, parsed as an int, equals the id later queued in SynchingIds.
        String id = MyJobCards.listAll(MyJobCards.class).get(0).fileName;
        JsonArray steps = savedSteps(id);
        assertEquals("Fitted on the garage wall", steps.get(1).getAsJsonObject().get("Text").getAsString());
        assertEquals(12, steps.get(2).getAsJsonObject().get("Number").getAsInt());
        assertTrue(steps.get(3).getAsJsonObject().has("SelectedDate"));
        assertEquals("dana@example.com", steps.get(4).getAsJsonObject().get("Value").getAsString());
        assertEquals("Three phase", steps.get(5).getAsJsonObject().get("SelectedValue").getAsString());
        // SelectedIds is compared as compact JSON text, so the order of the ids matters: [2,1]
        // would fail.
        assertEquals("[1,2]", steps.get(6).getAsJsonObject().get("SelectedIds").toString());
        assertEquals("QX-MC-0042", steps.get(7).getAsJsonObject().get("Barcode").getAsString());
        assertEquals(32.0853, steps.get(8).getAsJsonObject().get("Lat").getAsDouble(), 1e-6);
        // ImageData holds a file path rather than image bytes; the test reads that file and checks
        // its first byte.
        assertEquals((byte) 0xFF, Files.readAllBytes(new File(steps.get(8).getAsJsonObject().get("ImageData").getAsString()).toPath())[0]);
        for (int i = 0; i < 2; i++) {
            File photo = new File(steps.get(9).getAsJsonObject().getAsJsonArray("Images").get(i).getAsJsonObject().get("ImageData").getAsString());
            assertEquals((byte) 0xFF, Files.readAllBytes(photo.toPath())[0]);
        }
        assertTrue(new File(steps.get(10).getAsJsonObject().get("VideoData").getAsString()).length() > 0);
        assertEquals(34.7818, steps.get(11).getAsJsonObject().get("Long").getAsDouble(), 1e-6);

        // Submitting goes through the pop_submit confirmation and ends on RoleJobsActivity with
        // the card marked done.
        device.perform("tap Submit");
        device.perform("tap pop_submit");
        assertTrue(device.waitFor(() -> device.top() instanceof RoleJobsActivity, 3000));
        MyJobCards card = MyJobCards.listAll(MyJobCards.class).get(0);
        assertTrue(card.hasJobDone);
        assertEquals(Integer.parseInt(id), SynchingIds.listAll(SynchingIds.class).get(0).mId);
    }

    @Test
    public void aStepRefusesWhatItsCheckRejects() throws Exception {
        device.perform("tap Safety first");
        device.perform("wait 3500");
        step("tap layoutContinue", "Installer notes");
        // next_rel moves past the empty text step, but on the empty number step it stays put, as
        // the heading check below shows.
        step("tap next_rel", "Cable length");
        device.perform("tap next_rel");
        assertEquals("Cable length", ((TextView) device.view("txtHeading")).getText().toString());
        device.perform("type editText 12");
        device.perform("tap continue_tv");
        step("tap layoutContinue", "Commissioning date");
        step("tap layoutContinue", "Customer e-mail");
        // An address without @ is typed to trip the e-mail step's format check.
        device.perform("type editText dana.example.com");
        device.perform("tap continue_tv");
        device.perform("tap layoutContinue");
        assertEquals("Invalid format. Expected: name@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("Customer e-mail", ((TextView) device.view("txtHeading")).getText().toString());
        // A rejected value is not written: the key is absent, not stored as empty.
        assertFalse(savedSteps(MyJobCards.listAll(MyJobCards.class).get(0).fileName).get(4).getAsJsonObject().has("Value"));
    }

    /**
     * Reads the file from disk on every call, so it reflects what was saved at that moment; a
     * missing file throws.
     */
    private JsonArray savedSteps(String id) throws Exception {
        String json = new String(Files.readAllBytes(new File(device.top().getFilesDir(), id).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("Procedures");
    }

    /**
     * The expected title doubles as the assertion message, so a page that refuses to advance fails
     * naming the page it expected.
     */
    private void step(String action, String nextTitle) throws Exception {
        device.perform(action);
        assertTrue(nextTitle, device.waitFor(() -> device.shows(nextTitle), 3000));
    }
}
