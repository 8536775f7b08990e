/*
 * Opens the Home Charger station as tech before each test and waits for the assigned card "Yossi
 * Cohen". The tests cover the Assigned and Start new tabs, search on both, starting a card through
 * the customer popup, and how back closes that popup before leaving the screen.
 */
package com.quanetro.procedures.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A station's job cards on RoleJobsActivity: the assigned ones, the templates to start, search, starting a card. */
@RunWith(RobolectricTestRunner.class)
public class RoleJobsTest {
    private Device device;

    @Before
    public void openStation() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        device.perform("tap Home Charger");
        assertTrue(device.top() instanceof RoleJobsActivity);
        assertTrue(device.waitFor(() -> device.shows("Yossi Cohen"), 5000));
        device.finishTour();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void listsAssignedAndStartableCardsWithSearch() throws Exception {
        assertTrue(device.shows("Home charger installation"));
        // "Dana Levi" belongs to the Public Charger station, so its absence shows the list holds
        // only this station's cards.
        assertFalse(device.shows("Dana Levi"));
        device.perform("tap Start new");
        assertTrue(device.shows("Install and commission a home charger (one step of every type)"));
        // Start new lists templates with their descriptions and hides the assigned cards.
        assertFalse(device.shows("Yossi Cohen"));

        device.perform("tap layoutRight");
        device.perform("type search_ET zz");
        assertTrue(device.view("no_result_layout") != null);
        // Search stays open across the tab switch: the next text goes into the same search_ET
        // without tapping layoutRight again.
        device.perform("tap Assigned");
        device.perform("type search_ET yoss");
        assertTrue(device.shows("Yossi Cohen"));
    }

    @Test
    public void startingANewCardOpensItsSteps() throws Exception {
        device.perform("tap Start new");
        device.perform("tap Home charger installation");
        device.perform("type pop_customer_edit Avi Ben");
        device.perform("tap pop_submit");
        assertTrue(device.waitFor(() -> device.top() instanceof ProcedureActivity, 8000));
        assertTrue(device.waitFor(() -> device.shows("0 of 12 steps completed"), 5000));
        // The title bar shows the template name, not the customer name typed into the popup.
        assertEquals("Home charger installation", ((TextView) device.view("txtTitle")).getText().toString());
        assertTrue(device.shows("Safety first"));
    }

    @Test
    public void backClosesTheCustomerPopupAndThenLeaves() throws Exception {
        device.perform("tap Start new");
        device.perform("tap Home charger installation");
        assertTrue(device.view("pop_customer_edit") != null);
        device.perform("back");
        // The first back only closes the popup and leaves RoleJobsActivity on top; the second back
        // then leaves it.
        assertTrue(device.view("pop_customer_edit") == null);
        device.perform("back");
        assertFalse(device.top() instanceof RoleJobsActivity);
    }
}
