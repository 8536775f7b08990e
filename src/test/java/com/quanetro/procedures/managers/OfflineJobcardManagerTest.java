/*
 * Checks that after sign-in the background worker fills the offline tables with the user's job
 * cards, their references and the templates, and that those tables alone can list and open a card.
 * The test first waits for the stored rows, checking one card's stored body. It then turns the
 * network off and walks the screens to that card's procedure. It ends on the reference id the
 * opened card carries.
 */
package com.quanetro.procedures.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.orm.query.Select;
import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.JobcardTemplateOffline;
import com.quanetro.procedures.activities.ProcedureActivity;
import com.quanetro.procedures.activities.RoleJobsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload worker's offline copy of the user's job cards, which RoleJobsActivity lists and opens without a network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobcardManagerTest {
    /**
     * Created by Device.signIn in the test and released in close() after each test.
     */
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theWorkerStoresTheAssignedCardsWhichOpenOffline() throws Exception {
        // the worker the dashboard queues runs, and fetches the cards 6 s after it starts
        device = Device.signIn("tech@acme", "tech123");
        // The long 30 s limit leaves room for the delayed fetch. waitFor returns whether the
        // condition held in time, and assertTrue checks that result.
        assertTrue(device.waitFor(() -> JobCardOffline.count(JobCardOffline.class) == 2, 30000));
        // tech's cards 501 and 503, and the six templates of acme
        // each run of the worker clears the flags and sets them again for the cards it is given
        assertTrue(device.waitFor(() -> Select.from(JobcardReferenceOffline.class).where("is_Worked = 1").count() == 2, 5000));
        // Looks for the title inside card 503's stored text, so the card body was saved and not
        // just a row.
        assertTrue(Select.from(JobCardOffline.class).where("m_Id = 503").first().jobcard.contains("Home charger installation"));
        assertTrue(device.waitFor(() -> JobcardTemplateOffline.count(JobcardTemplateOffline.class) == 6, 2000));

        // From here on nothing can come from the server, so the screens below must read the
        // offline tables.
        device.perform("network off");
        device.perform("tap Charger Installation");
        device.perform("tap Home Charger");
        assertTrue(device.top() instanceof RoleJobsActivity);
        assertTrue(device.waitFor(() -> device.shows("Yossi Cohen"), 3000));
        device.perform("tap Yossi Cohen");
        assertTrue(device.top() instanceof ProcedureActivity);
        // The step count comes from the stored card: twelve steps, none answered yet.
        assertTrue(device.waitFor(() -> device.shows("0 of 12 steps completed"), 3000));
        // the card keeps the reference of the list's row, as one opened online does
        assertEquals(3003, (int) com.quanetro.procedures.models.JobCardHolder.getInstance().getJobCard().getReferenceId());
    }
}
