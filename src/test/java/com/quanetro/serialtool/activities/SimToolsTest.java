/*
 * Exercises the GSM SIM tools reached from the dashboard's SIM module: the paged list and its
 * search, a SIM's detail screen with the plan, suspend, activate and reset actions, and the check
 * for a network connection. Each test signs in, and openSimTools waits for the first SIM row
 * before going on. openFirstSim and text read the detail screen's views. Counts such as (45) come
 * from the server data the device uses.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SIM tools (GSM): the paged SIM list and its search, a SIM's detail and the carrier actions. */
@RunWith(RobolectricTestRunner.class)
public class SimToolsTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void listPagesTwentySimsAtATimeAndSearchesFromFiveCharacters() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        openSimTools();
        RecyclerView list = (RecyclerView) device.view("sim_list_recyclerview");
        // There are 45 SIMs in all, but the adapter holds only the first page of 20.
        assertEquals("(45)", text("sim_list_count_tv"));
        assertEquals(20, list.getAdapter().getItemCount());
        // At the end of the first page the next one loads; meanwhile the user types fewer
        // characters than a search needs, which filters nothing, then or later.
        list.scrollBy(0, 100000);
        device.perform("type sim_search_et 0001");
        assertTrue(device.waitFor(() -> list.getAdapter().getItemCount() == 40, 3000));
        list.scrollBy(0, 100000);
        assertTrue(device.waitFor(() -> list.getAdapter().getItemCount() == 45, 3000));
        assertEquals("(45)", text("sim_list_count_tv"));

        // A full 20-digit id narrows the list to one row, whose address is shown.
        device.perform("type sim_search_et 89445001234500000011");
        assertTrue(device.waitFor(() -> list.getAdapter().getItemCount() == 1, 3000));
        assertEquals("(1)", text("sim_list_count_tv"));
        assertTrue(device.shows("10.64.0.21"));
        // Searching by this address gives ten rows, and the SIM ending in 20 is among them.
        device.perform("type sim_search_et 10.64.1.3");
        assertTrue(device.waitFor(() -> "(10)".equals(text("sim_list_count_tv")), 3000));
        assertTrue(device.shows("89445001234500000020"));
    }

    @Test
    public void suspensionIsKeptAsAPendingRequestAndRefreshedOnReturn() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        openSimTools();
        openFirstSim();
        assertEquals("447700900101", text("msisdn_tv"));
        assertTrue(device.waitFor(() -> device.shows("Online"), 3000));
        // "Edit" may change the plan and suspend, not reset.
        assertNull(device.view("reset_rel"));
        device.perform("tap edit_plan_iv");
        device.perform("tap plan_50_rel");
        assertTrue(device.waitFor(() -> "GYNRGY 50MB".equals(text("plan_tv")), 3000));

        device.scrollTo("status_tv_custom", "suspend_rel");
        device.perform("tap suspend_rel");
        // The request counter appears only once a pending request exists; here it reads (1) with a
        // Suspension request row.
        assertTrue(device.waitFor(() -> device.view("request_counter_tv") != null, 3000));
        assertEquals("(1)", text("request_counter_tv"));
        assertTrue(device.shows("Suspension request"));

        // Leaving and reopening the list refreshes it, so the SIM now reads Suspended and its
        // request row shows a completion time.
        device.perform("back");
        openSimTools();
        assertTrue(device.waitFor(() -> device.shows("Suspended"), 3000));
        device.perform("tap Suspension request");
        assertTrue(text("request_complete_time_tv").startsWith("Completed at"));
    }

    @Test
    public void fullPermissionActivatesAnInventorySimWithAPlanAndResets() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // As the dashboard opens it for a user whose GSM permission is above "Edit".
        device.start(new Intent(RuntimeEnvironment.getApplication(), SimTestActivity.class)
                .putExtra("perm", "Delete").putExtra("NAME", "SIM Module Test"), -1);
        // The start above passes "Delete" as perm, which is above "Edit", so activate and reset
        // are offered; the pause lets the list load before the search is typed.
        device.settle(1000);
        device.perform("type sim_search_et 89445001234500000009");
        device.settle(500);
        openFirstSim();
        // The searched SIM is in Inventory, the state from which activation is offered.
        assertEquals("Inventory", text("status_tv_custom"));
        device.scrollTo("status_tv_custom", "activate_rel");
        device.perform("tap activate_rel");
        device.perform("tap plan_100_rel");
        assertTrue(device.waitFor(() -> device.view("request_counter_tv") != null, 3000));
        assertEquals("SIM activated", ShadowToast.getTextOfLatestToast());
        assertTrue(device.shows("Activation request"));

        // A second search, then a tap on its address row opens that SIM, whose screen offers reset
        // under this permission.
        device.perform("type sim_search_et 89445001234500000002");
        device.settle(500);
        device.perform("tap 10.64.0.12");
        assertTrue(device.waitFor(() -> device.view("reset_rel") != null, 3000));
        device.perform("tap reset_rel");
        assertTrue(device.waitFor(() -> "SIM reset".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void simDetailNeedsAConnectionNotJustWifiSwitchedOn() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        openSimTools();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the detail screen must not open; a toast says No internet and
        // msisdn_tv never appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.perform("tap sim_id_tv_custom");
        device.settle(500);
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        assertNull(device.view("msisdn_tv"));
    }

    private void openSimTools() throws Exception {
        device.scrollTo("gridView", "SIM Module Test");
        device.perform("tap SIM Module Test");
        assertTrue(device.waitFor(() -> device.view("sim_id_tv_custom") != null, 3000));
    }

    /** Taps the first row shown as a SIM (a pending request's row comes first). */
    private void openFirstSim() throws Exception {
        // Tapping by id hits the first sim_id_tv_custom view, and the detail screen is recognised
        // by msisdn_tv and status_tv_custom.
        device.perform("tap sim_id_tv_custom");
        assertTrue(device.waitFor(() -> device.view("msisdn_tv") != null, 3000));
        assertNotNull(device.view("status_tv_custom"));
    }

    private String text(String id) {
        // This throws if the view is absent or is not a TextView, so call it only once the view is
        // shown.
        return ((TextView) device.view(id)).getText().toString();
    }
}
