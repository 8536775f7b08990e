package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A module's templates on TemplateListActivity, one of them downloaded into JobCardCreatorActivity. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void templateOfTheListOpensInTheCreator() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Assigner");
        device.perform("tap Job Card Assigner");
        assertTrue(device.waitFor(() -> device.shows("Charger Assembly"), 5000));
        device.perform("tap Charger Assembly");
        assertTrue(device.waitFor(() -> device.shows("Line 2"), 5000));
        device.perform("tap Line 2");
        assertTrue(device.waitFor(() -> device.shows("Line 2 final test"), 5000));

        // In the assigner's list a template is opened by tapping its row, since there is no edit
        // icon there.
        device.perform("tap Line 2 final test");
        assertTrue(device.waitFor(() -> device.top() instanceof JobCardCreatorActivity, 5000));
        // The heading shows that the creator was opened for assigning rather than for editing.
        assertEquals("Assign job card", ((TextView) device.view("txtHeadingJCB")).getText().toString());
        assertEquals("Line 2 final test", ((TextView) device.view("text_title")).getText().toString());
        // The count of 3 procedures and one of the step titles show that the card's steps arrived
        // with it.
        assertEquals("3 procedures", ((TextView) device.view("procedure_count_tv")).getText().toString());
        assertTrue(device.shows("Insulation resistance"));
    }
}
