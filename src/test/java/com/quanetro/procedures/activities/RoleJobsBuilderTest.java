/*
 * Adds a station with no templates or cards to the backend data, restarts the app so the data is
 * fetched again, and checks that the station's create button opens JobcardTypeActivity with
 * ISFROMRT set.
 */
package com.quanetro.procedures.activities;

import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.android.create_and_assign.activities.JobcardTypeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RoleJobsActivity's create button opens the template builder for a user with the builder module. */
@RunWith(RobolectricTestRunner.class)
public class RoleJobsBuilderTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aStationWithoutCardsOffersTheBuilder() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // the backend gets a station of Charger Installation without templates or cards
        JsonObject installation = device.standIn().data().getAsJsonArray("Features").get(6).getAsJsonObject();
        installation.getAsJsonArray("Stations").add(JsonParser.parseString("{\"Id\":73,\"Code\":\"GIWB\",\"Name\":\"Wall Box\",\"Description\":\"Wall box installation\"}"));
        // Two backs leave the app, so launchApp starts it afresh and loads the added station.
        device.perform("back");
        device.perform("back");
        device.launchApp();
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 8000));
        device.perform("tap Charger Installation");
        device.perform("tap Wall Box");
        assertTrue(device.top() instanceof RoleJobsActivity);
        assertTrue(device.waitFor(() -> device.view("buttonCreateJobCard") != null, 5000));
        device.perform("tap buttonCreateJobCard");
        assertTrue(device.top() instanceof JobcardTypeActivity);
        // ISFROMRT reads false when absent, so this passes only if RoleJobsActivity put true into
        // the intent.
        assertTrue(device.top().getIntent().getBooleanExtra("ISFROMRT", false));
    }
}
