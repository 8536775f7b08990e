/*
 * Checks assigning a template from the assigner's creator, opened on the Survey module's Site
 * survey template, with the tour ended in the setup. chooseCustomer fills in a customer and lead,
 * saveBottom opens RoleListActivity, and a user is searched for, selected and assigned. The first
 * test then logs out and signs in as that user to find the card in their own jobs. The second
 * checks the refusals: a save without a customer, and an assignment with no user selected. It also
 * checks the user search's no-result state.
 */
package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import com.quanetro.procedures.activities.RoleJobsActivity;
import com.quanetro.serialtool.activities.LauncherActivity;
import com.quanetro.serialtool.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Assigning a template to users on RoleListActivity, from the assigner's creator screen. */
@RunWith(RobolectricTestRunner.class)
public class AssignTest {
    private Device device;

    @Before
    public void openTemplate() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Assigner");
        device.perform("tap Job Card Assigner");
        assertTrue(device.waitFor(() -> device.shows("Survey"), 5000));
        device.perform("tap Survey");
        assertTrue(device.waitFor(() -> device.shows("Site survey"), 5000));
        device.perform("tap Site survey");
        assertTrue(device.waitFor(() -> device.top() instanceof JobCardCreatorActivity, 5000));
        device.finishTour();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void assignedCardShowsInThatUsersJobs() throws Exception {
        // A customer has to be chosen before saving, or the save is refused with a toast, as the
        // second test shows.
        chooseCustomer();
        device.perform("tap saveBottom");
        assertTrue(device.top() instanceof RoleListActivity);
        assertTrue(device.waitFor(() -> device.shows("crew"), 5000));
        // The user list is filtered through the search field reached by layoutRight, so the prefix
        // "cr" leaves the crew row to tap.
        device.perform("tap layoutRight");
        device.perform("type search_ET cr");
        device.perform("tap crew");
        device.perform("tap assignButton");
        assertTrue(device.waitFor(() -> device.shows("Job card assigned to crew"), 5000));
        device.perform("tap okay_linear");
        // After the confirmation, okay_linear leads to the launcher, not back to the creator.
        assertTrue(device.top() instanceof LauncherActivity);

        device.perform("tap imageLeft");
        // Logging out must reach LoginActivity before the second account's credentials are typed.
        device.perform("tap txtLogOut");
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 5000));
        device.perform("type edtUsername crew@acme");
        device.perform("type edtPassword crew123");
        device.perform("tap btnLogin");
        // The wait after login is longer (eight seconds) than the others, because the dashboard is
        // loaded anew.
        assertTrue(device.waitFor(() -> device.shows("Survey"), 8000));
        device.perform("tap Survey");
        // Opening the module as the assignee shows RoleJobsActivity, where the card lists both the
        // customer and the template's name.
        assertTrue(device.top() instanceof RoleJobsActivity);
        assertTrue(device.waitFor(() -> device.shows("Dana Levi"), 5000));
        assertTrue(device.shows("Site survey"));
    }

    @Test
    public void assigningNeedsACustomerAndAUser() throws Exception {
        device.perform("tap saveBottom");
        // Without a customer the save stops at a toast and the creator stays on top.
        assertEquals("Add a customer first", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof JobCardCreatorActivity);

        chooseCustomer();
        device.perform("tap saveBottom");
        // The user list is awaited through a row that is known to be there before the search is
        // used.
        assertTrue(device.waitFor(() -> device.shows("tech"), 5000));
        device.perform("tap layoutRight");
        device.perform("type search_ET zz");
        // A prefix that matches no user shows no_result_layout.
        assertNotNull(device.view("no_result_layout"));
        device.perform("tap close_search_iv");
        // Closing the search brings back the full list, with crew unselected.
        assertTrue(device.shows("crew"));
        device.perform("tap assignButton");
        // With no user selected, the assignment is refused by a toast and the role list stays
        // open.
        assertEquals("Select at least one user", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof RoleListActivity);
    }

    /**
     * Follows the same path through AddCustomerActivity as AddCustomerTest and ends back on the
     * creator. The name check at the end lets callers save without waiting again.
     */
    private void chooseCustomer() throws Exception {
        device.perform("tap add_proc_button");
        device.perform("type edtSearch Dana");
        assertTrue(device.waitFor(() -> device.shows("Dana Levi"), 5000));
        device.perform("tap Dana Levi");
        device.perform("tap frame_layout_down_arrow");
        assertTrue(device.waitFor(() -> device.shows("02/05/2024 Installation Open 3001"), 5000));
        device.perform("tap 02/05/2024 Installation Open 3001");
        device.perform("tap button_continue");
        assertEquals("Dana Levi", ((TextView) device.view("add_proc_tv")).getText().toString());
    }
}
