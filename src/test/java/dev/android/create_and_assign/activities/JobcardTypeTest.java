/*
 * Robolectric tests of the job card module screen reached from the dashboard. The assigner entry
 * goes from a module to its stations, then to a TemplateListActivity filtered to that station,
 * with no create button. The builder entry opens a station-less module's templates directly, with
 * create and edit controls. Going back returns to the module list, which can then open another
 * module.
 */
package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import apphost.Device;

import co.quanetro.apputils.Methods;

import dev.android.create_and_assign.models.JobCardModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Picking a job-card module and station on JobcardTypeActivity, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class JobcardTypeTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void stationOfTheModuleOpensItsTemplates() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Assigner");
        device.perform("tap Job Card Assigner");
        assertTrue(device.top() instanceof JobcardTypeActivity);
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        assertTrue(device.shows("Charger Assembly"));
        // The module's permissions in the answer leave its image alone.
        JobCardModel module = (JobCardModel) ((AdapterView<?>) device.view("job_type_listview")).getAdapter().getItem(0);
        assertEquals(Methods.getImageUrlFromCode(module.getCode(), 0), module.getImageSmall());

        device.perform("tap Charger Installation");
        assertTrue(device.waitFor(() -> device.shows("Public Charger"), 5000));
        assertTrue(device.shows("Home Charger"));
        device.perform("tap Public Charger");

        assertTrue(device.top() instanceof TemplateListActivity);
        assertTrue(device.waitFor(() -> device.shows("Public charger installation"), 5000));
        // Only the chosen station's templates are listed; the other station's template must be
        // left out.
        assertFalse(device.shows("Home charger installation"));
        // The assigner opens a template by its row; only the builder edits or creates.
        assertNull(device.view("ivCreateJobCard"));
    }

    @Test
    public void builderModuleWithoutStationsOpensItsTemplatesDirectly() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Builder");
        device.perform("tap Job Card Builder");
        assertTrue(device.waitFor(() -> device.shows("Survey"), 5000));
        device.perform("tap Survey");

        // Here the template list is waited on rather than checked at once, because the tap on
        // Survey opens it only after the module's data loads.
        assertTrue(device.waitFor(() -> device.top() instanceof TemplateListActivity, 5000));
        assertTrue(device.waitFor(() -> device.shows("Site survey"), 5000));
        assertEquals(View.VISIBLE, device.view("ivCreateJobCard").getVisibility());
        assertNotNull(device.view("imageEdit"));

        // Back on the module list, another module can be opened.
        device.perform("back");
        // Back lands on the same JobcardTypeActivity, and its list still answers taps: Charger
        // Repair then loads Field Service.
        assertTrue(device.top() instanceof JobcardTypeActivity);
        device.perform("tap Charger Repair");
        assertTrue(device.waitFor(() -> device.shows("Field Service"), 5000));
    }
}
