/*
 * Leaves a new card after two of its twelve steps and checks that it is offered again. The test
 * fills the message step and the text step, then backs out through a confirm dialog to the
 * launcher. It waits for the dashboard's open_button, opens HalfJcActivity, and taps the customer
 * row to go back into ProcedureActivity. Progress reads "2 of 12 steps completed" on the card and
 * "2/12" in the list.
 */
package com.quanetro.procedures.activities;

import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.quanetro.serialtool.activities.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A card left half done shows on the dashboard's popup and in HalfJcActivity, and opens where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class HalfJcTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void aCardLeftHalfDoneIsResumed() throws Exception {
        device = Device.signIn("crew@acme", "crew123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        device.perform("tap Home Charger");
        assertTrue(device.waitFor(() -> device.shows("Home charger installation"), 5000));
        device.perform("tap Home charger installation");
        device.perform("type pop_customer_edit Avi Ben");
        device.perform("tap pop_submit");
        assertTrue(device.waitFor(() -> device.shows("Safety first"), 5000));
        // the message step, then the text step
        device.perform("tap Safety first");
        // Pauses 3500 ms before layoutContinue, as ProcedureTest does after the same message step.
        device.perform("wait 3500");
        device.perform("tap layoutContinue");
        device.perform("tap Installer notes");
        device.perform("type editText Cable through the garage");
        device.perform("tap continue_tv");
        // This second continue tap moves past the text step, so the count read after back is 2.
        device.perform("tap layoutContinue");
        device.perform("back");
        assertTrue(device.shows("2 of 12 steps completed"));
        device.perform("back");
        // Answers the dialog raised by the second back; one more back reaches LauncherActivity.
        device.perform("tap Yes");
        device.perform("back");
        assertTrue(device.top() instanceof LauncherActivity);

        // open_button may take up to 6 seconds to appear, so the test polls for it rather than
        // asserting at once.
        assertTrue(device.waitFor(() -> device.view("open_button") != null, 6000));
        device.perform("tap open_button");
        assertTrue(device.top() instanceof HalfJcActivity);
        assertTrue(device.waitFor(() -> device.shows("Avi Ben"), 4000));
        assertTrue(device.shows("2/12"));
        device.perform("tap Avi Ben");
        assertTrue(device.top() instanceof ProcedureActivity);
        assertTrue(device.waitFor(() -> device.shows("2 of 12 steps completed"), 3000));
        // it goes on at the first step not done
        assertTrue(device.shows("Cable length"));
    }
}
