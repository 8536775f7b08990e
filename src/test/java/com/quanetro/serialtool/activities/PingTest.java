/*
 * Tests the ping test module. openSearch signs in and opens the module, and then, unless given
 * null, the chosen search card. search() types the query, presses enter and waits for the loading
 * view to go. The tests pick a row, tap connect and read the outcome screen: success, failure, or
 * not found by the ping service.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The ping test (GCT): search a charger or SIM, ping the chosen one, see the outcome. */
@RunWith(RobolectricTestRunner.class)
public class PingTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void chargerFoundBySerialIsPingedFromTheDashboard() throws Exception {
        openSearch("charger_card");
        // The prefix matches both serials shown below.
        search("HMC2302");
        assertTrue(device.shows("HMC230200201"));
        assertTrue(device.shows("HMC230200202"));
        device.perform("tap HMC230200201");
        device.perform("tap connect_card");
        assertTrue(device.waitFor(() -> device.shows("Success"), 3000));
        assertTrue(text("desc_tv").contains("HMC230200201"));
    }

    @Test
    public void searchWithoutMatchOrInputShowsNoRows() throws Exception {
        openSearch("charger_card");
        search("NOPE999");
        assertTrue(device.shows("No results"));
        search("");
        // An empty search shows a toast instead of rows.
        assertEquals("Enter a serial number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyPermittedSearchHasItsCardAndASimIsPingedByItsIp() throws Exception {
        // Null stays on PingTestActivity, so the search cards themselves can be checked.
        openSearch(null);
        assertNotNull(device.view("charger_card"));
        assertNotNull(device.view("ip_card"));
        device.perform("tap sim_card");
        // SIM 5 is suspended: its IP does not answer.
        search("89445001234500000005");
        // txtName1 is the first row of the results.
        device.perform("tap txtName1");
        device.perform("tap connect_card");
        assertTrue(device.waitFor(() -> device.shows("Failed"), 3000));
        // A SIM is pinged by its IP, which the outcome text names.
        assertTrue(text("desc_tv").contains("10.64.0.15"));
    }

    @Test
    public void chargerUnknownToThePingServiceIsNotFound() throws Exception {
        openSearch("charger_card");
        search("VW2305000502");
        device.perform("tap txtName1");
        device.perform("tap connect_card");
        // Found by the search, but the ping service does not know it.
        assertTrue(device.waitFor(() -> device.shows("Oops!"), 3000));
        assertTrue(text("desc_tv").startsWith("Could not find VW2305000502"));
    }

    /** From the dashboard to the ping test, then (unless null) the given card's search. */
    private void openSearch(String card) throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Connectivity Test");
        device.perform("tap Connectivity Test");
        assertTrue(device.top() instanceof PingTestActivity);
        if (card != null) {
            device.perform("tap " + card);
            assertTrue(device.top() instanceof PingSearchActivity);
        }
    }

    private void search(String text) throws Exception {
        device.perform("type search_et " + text);
        device.perform("enter search_et");
        // The wait's result is ignored, so a search that never finishes still goes on to the
        // assertions.
        device.waitFor(() -> device.view("layoutAvi") == null, 3000);
    }

    private String text(String id) {
        // Assumes the view exists and is a TextView.
        return ((TextView) device.view(id)).getText().toString();
    }
}
