/*
 * Drives the app to the customer picker and checks how it finds customers and their leads. The
 * setup signs in, opens the Survey module's Site survey template through the assigner, ends the
 * creator's tour and taps the creator's add button, so every test starts with AddCustomerActivity
 * on top. One test picks a customer and an open lead and returns to the creator with the name
 * filled in. The other covers the empty cases: a name with no match, the mobile-number mode, and a
 * customer without leads. Each asynchronous load is awaited with waitFor for up to five seconds.
 */
package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding a customer and one of their leads on AddCustomerActivity, from the assigner's creator screen. */
@RunWith(RobolectricTestRunner.class)
public class AddCustomerTest {
    private Device device;

    @Before
    public void openCustomerSearch() throws Exception {
        // The rest of the setup expects this account to see the Job Card Assigner tile on the
        // dashboard.
        device = Device.signIn("tech@acme", "tech123");
        // The tile may lie outside the visible part of the grid, so it is scrolled into view
        // before it is tapped.
        device.scrollTo("gridView", "Job Card Assigner");
        device.perform("tap Job Card Assigner");
        assertTrue(device.waitFor(() -> device.shows("Survey"), 5000));
        device.perform("tap Survey");
        assertTrue(device.waitFor(() -> device.shows("Site survey"), 5000));
        device.perform("tap Site survey");
        assertTrue(device.waitFor(() -> device.top() instanceof JobCardCreatorActivity, 5000));
        // The creator's tour is ended first, so that the next tap reaches add_proc_button.
        device.finishTour();
        device.perform("tap add_proc_button");
        // There is no wait here: the picker must be on top as soon as the tap returns.
        assertTrue(device.top() instanceof AddCustomerActivity);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void chosenCustomerAndLeadReturnToTheCreator() throws Exception {
        device.perform("type edtSearch Dana");
        assertTrue(device.waitFor(() -> device.shows("Dana Levi"), 5000));
        device.perform("tap Dana Levi");
        // The down arrow opens the chosen customer's leads, which load asynchronously, so the
        // first lead is awaited.
        device.perform("tap frame_layout_down_arrow");
        assertTrue(device.waitFor(() -> device.shows("02/05/2024 Installation Open 3001"), 5000));
        // The closed lead is listed too, but only the open one is chosen below.
        assertTrue(device.shows("20/11/2023 Installation Closed 3002"));
        device.perform("tap 02/05/2024 Installation Open 3001");
        device.perform("tap button_continue");

        // Continue closes the picker, and the creator's add_proc_tv then holds the chosen
        // customer's name.
        assertTrue(device.top() instanceof JobCardCreatorActivity);
        assertEquals("Dana Levi", ((TextView) device.view("add_proc_tv")).getText().toString());
    }

    @Test
    public void searchWithoutMatchByMobileAndCustomerWithoutLeads() throws Exception {
        device.perform("type edtSearch Nobody");
        assertTrue(device.waitFor(() -> device.shows("No results found"), 5000));

        device.perform("tap btnByMobile");
        device.perform("type edtSearch 052");
        // Without the half-second settle, the absence checks below could pass before the search
        // had run; with it they show that a three-digit prefix gives neither a match nor errTxt.
        device.settle(500);
        assertFalse(device.shows("Yossi Cohen"));
        assertNull(device.view("errTxt"));
        // One more digit is enough for the number search to find the customer.
        device.perform("type edtSearch 0527");
        assertTrue(device.waitFor(() -> device.shows("Yossi Cohen"), 5000));

        device.perform("tap btnByName");
        device.perform("type edtSearch Maria");
        assertTrue(device.waitFor(() -> device.shows("Maria Garcia"), 5000));
        device.perform("tap Maria Garcia");
        device.perform("tap frame_layout_down_arrow");
        // A customer with no leads shows text_view_results_not_found in place of the lead rows.
        assertTrue(device.waitFor(() -> device.view("text_view_results_not_found") != null, 5000));
        // Without a lead there is nothing to continue with.
        device.perform("tap button_continue");
        assertTrue(device.top() instanceof AddCustomerActivity);
    }
}
