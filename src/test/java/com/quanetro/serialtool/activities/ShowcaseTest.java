/*
 * Checks the dashboard tour and the banner that follows it. At start the app downloads a showcase
 * file into ShowCaseObject rows, and the dashboard shows their tap targets in turn before the
 * banner. dashboardRows reads the dashboard's rows ordered by component id, and tapTarget finds
 * the tour overlay in the top window, so the tests can wait on both. The @Before drops the static
 * showcase client so each test starts like a new process. Whether the tour or the banner appears
 * depends on the rows' viewed flags.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.ShowCaseObject;
import com.quanetro.serialtool.restservices.RestClient;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The showcase file the start downloads, the dashboard's tap-target sequence and the banner after it. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    private Device device;

    @Before
    public void newProcess() {
        // a new process has no server client yet (earlier tests' clients point at their servers)
        RestClient.destroyShowcaseClientInterface();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theStartStoresTheShowcaseAndKeepsWhatWasViewed() throws Exception {
        device = Device.launch(null);
        // The wait is 8000 ms because it must cover both the launch and the download until all
        // three dashboard rows exist.
        assertTrue(device.waitFor(() -> dashboardRows().size() == 3, 8000));
        assertTrue(Preferences.hasShowcaseDb(RuntimeEnvironment.getApplication()));
        ShowCaseObject profile = dashboardRows().get(0);
        // Rows are ordered by component_Id, so the first is 10001, the profile target.
        assertEquals(Integer.valueOf(10001), profile.getComponentId());
        assertEquals("Profile", profile.getTitle());
        profile.setViewed(true);
        profile.save();

        // the next start downloads the file again
        int all = ShowCaseObject.listAll(ShowCaseObject.class).size();
        // The relaunch downloads the file again; the assertions below require the row count to
        // stay the same and the viewed flag set above to survive, so rows are neither duplicated
        // nor reset.
        device.launchApp();
        device.waitFor(() -> device.top() instanceof OnBoardingActivity, 8000);
        assertEquals(all, ShowCaseObject.listAll(ShowCaseObject.class).size());
        assertTrue(dashboardRows().get(0).isViewed());
        assertFalse(dashboardRows().get(1).isViewed());
    }

    @Test
    public void theDashboardShowsItsTargetsInTurnAndThenTheBanner() throws Exception {
        device = Device.signIn("solo@acme", "solo123");
        // the targets of 10001, 10002 and 10003, tapped as a finger does (the tour's overlay takes it)
        for (String target : new String[]{"layoutLeft", "layoutRight", "cardLayout"}) {
            // The target name is the assertion message, so a timeout names the step that stalled.
            assertTrue(target, device.waitFor(() -> tapTarget() != null, 3000));
            device.perform("tap " + target);
            // The pause lets the overlay finish reacting to the tap before the next target is
            // awaited.
            device.settle(900);
        }
        // After the third tap no overlay remains and every dashboard row must be marked viewed.
        assertTrue(device.waitFor(() -> tapTarget() == null, 2000));
        for (ShowCaseObject row : dashboardRows()) {
            assertTrue(row.isViewed());
        }
        assertTrue(device.waitFor(() -> device.view("viewFlipper_banner") != null, 5000));
    }

    @Test
    public void theBannerShowsOnlyOnce() throws Exception {
        // The device is created without starting the app, so permissions and the boarded flag can
        // be set first; the launch then skips onboarding and lands on LoginActivity.
        device = Device.create(null);
        device.grantAllPermissions();
        Preferences.setAlreadyBoarded(RuntimeEnvironment.getApplication(), true);
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity, 8000));
        // a user who has seen the tour: the dashboard goes straight on to the banner
        for (ShowCaseObject row : dashboardRows()) {
            row.setViewed(true);
            row.save();
        }
        device.perform("type edtUsername solo@acme");
        device.perform("type edtPassword solo123");
        device.perform("tap btnLogin");
        assertTrue(device.waitFor(() -> device.view("viewFlipper_banner") != null, 8000));
        device.perform("tap No thanks");

        // Two backs leave the app; the relaunch must reach LauncherActivity with no banner within
        // 3000 ms, which shows that "No thanks" was remembered.
        device.perform("back");
        device.perform("back");
        device.launchApp();
        assertTrue(device.waitFor(() -> device.top() instanceof LauncherActivity, 8000));
        assertFalse(device.waitFor(() -> device.view("viewFlipper_banner") != null, 3000));
    }

    private static List<ShowCaseObject> dashboardRows() {
        // Matches rows whose view_Name is "dashboard", ordered by component_Id ascending, with no
        // grouping or limit.
        return ShowCaseObject.find(ShowCaseObject.class, "view_Name = ?", new String[]{"dashboard"}, null, "component_Id", null);
    }

    /** The showcase overlay on the dashboard, or null. */
    private View tapTarget() {
        // Only the decor view's direct children are checked, by simple class name, so an overlay
        // nested deeper would not be found.
        ViewGroup decor = (ViewGroup) device.top().getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getClass().getSimpleName().equals("TapTargetView")) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }
}
