/*
 * Checks the background work that sign-in and leaving the dashboard start. The first test stores a
 * card before sign-in and checks that its flags are cleared and the job card database preference
 * is set. It also checks that job 0 is scheduled and persisted for NetworkSchedulerService, and
 * that closing the app queues the unique work ForeGroundWorker. The second test watches a module's
 * badge on the dashboard grid as the network drops and returns. It then checks that the return
 * clears a stored card's error flag.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.work.WorkManager;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.services.NetworkSchedulerService;
import com.quanetro.serialtool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background work the dashboard starts: upload reset, network job, upload worker. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theDashboardResetsUnsavedCardsSchedulesItsJobAndQueuesTheWorkerWhenLeft() throws Exception {
        // Saved before sign-in, so the startup reset finds it.
        MyJobCards card = new MyJobCards("Home charger installation", "501", "7", "71", true, false, false, true, false, false, true, true, null, 1L, true);
        card.save();
        device = Device.signIn("tech@acme", "tech123");

        // afterBoot starts the upload of unsaved cards again
        MyJobCards reset = MyJobCards.findById(MyJobCards.class, card.getId());
        assertFalse(reset.isError);
        assertFalse(reset.isImagesUploaded);
        assertTrue(Preferences.getJobCardDb(app));

        // Reads the pending job with id 0 from the platform scheduler.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(NetworkSchedulerService.class.getName(), job.getService().getClassName());
        // A persisted job survives a device reboot.
        assertTrue(job.isPersisted());

        // Two backs leave the dashboard and close the app, which is when the worker must be
        // queued.
        device.perform("back");
        device.perform("back");
        assertNull(device.top());
        // The unique work name must match, since the list comes back empty when nothing was queued
        // under it.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ForeGroundWorker").get().isEmpty());
    }

    @Test
    public void theNetworkJobTellsTheDashboardAndRestartsTheUploadWhenTheNetworkIsBack() throws Exception {
        device = Device.signIn("crew@acme", "crew123");
        assertTrue(device.waitFor(() -> "1".equals(badge("Charger Repair")), 5000));

        // offline: the dashboard counts from the offline tables, which hold none of crew's cards
        device.network(false);
        // badge returns null when the counter is hidden or the cell is not found.
        assertTrue(device.waitFor(() -> badge("Charger Repair") == null, 3000));

        // back online: the upload of unsaved cards starts again
        MyJobCards card = new MyJobCards("Home charger installation", "501", "7", "71", true, false, false, true, false, false, true, true, null, 1L, true);
        card.save();
        device.network(true);
        // A short settle is enough for the network-back handling to reset the card.
        device.settle(200);
        assertFalse(MyJobCards.findById(MyJobCards.class, card.getId()).isError);
    }

    /**
     * Returns the counter text of the grid cell whose feature title equals the module name. It
     * returns null when the counter is hidden, the grid is missing or no cell matches; only cells
     * the grid currently has as children are searched.
     */
    private String badge(String module) {
        GridView grid = (GridView) device.view("gridView");
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (module.equals(((TextView) cell.findViewById(R.id.txtFeature)).getText().toString())) {
                View counter = cell.findViewById(R.id.assinCounterRelative);
                return counter.getVisibility() == View.VISIBLE ? ((TextView) cell.findViewById(R.id.assignedCounterTv)).getText().toString() : null;
            }
        }
        return null;
    }
}
