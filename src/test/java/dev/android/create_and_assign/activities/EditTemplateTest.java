/*
 * Checks editing an existing template in the builder, opened through Charger Installation and Home
 * Charger. The setup confirms that the template starts at 12 procedures and adds a Number step, so
 * both tests start from 13. One test adds a third option to the Supply radio step, uploads with
 * Continue, reopens the template and reads the option ids from the card held by JobCardHolder. The
 * other uploads through create_new_button and checks that the list then holds two templates of the
 * same name and that the original still has 12 steps.
 */
package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apphost.Device;

import com.quanetro.procedures.models.JobCardHolder;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.utilities.OwnCloudClientManager;

import dev.android.create_and_assign.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing an existing template in JobCardCreatorActivity, from the builder's template list. */
@RunWith(RobolectricTestRunner.class)
public class EditTemplateTest {
    private Device device;

    @Before
    public void openTemplate() throws Exception {
        // A new install runs in a new process, where no ownCloud client has been built yet.
        OwnCloudClientManager.setClientNull();
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Builder");
        device.perform("tap Job Card Builder");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        assertTrue(device.waitFor(() -> device.shows("Home Charger"), 5000));
        device.perform("tap Home Charger");
        assertTrue(device.waitFor(() -> device.shows("Home charger installation"), 5000));
        device.perform("tap imageEdit");
        assertTrue(device.waitFor(() -> device.shows("Edit job card"), 5000));
        // The starting count is checked so that the 13 below can only come from the added step.
        assertEquals("12 procedures", text("procedure_count_tv"));
        device.finishTour();

        device.perform("tap addProcedureIV");
        device.perform("tap Number");
        device.perform("type procedure_title Parking spaces");
        device.perform("type procedure_description How many cars fit");
        device.perform("tap saveButton");
        // Saving the Number step raises the count to 13. The first test expects this 13 again
        // after the upload, while the original in the second test keeps 12.
        assertEquals("13 procedures", text("procedure_count_tv"));
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void updatedTemplateIsUploadedAgain() throws Exception {
        // Supply may lie below the visible rows, so it is scrolled into view before it is tapped.
        device.scrollTo("procedure_listview", "Supply");
        device.perform("tap Supply");
        device.perform("tap addOptions");
        // One tap on addOptions adds a third row after the two existing options, at index 2, and
        // its text is set directly instead of typed.
        ViewGroup options = (ViewGroup) device.view("optionList");
        ((EditText) options.getChildAt(2).findViewById(R.id.option_text)).setText("DC supply");
        device.scrollTo("addOptions", "saveButton");
        device.perform("tap saveButton");

        device.finishTour();
        device.perform("tap saveBottom");
        // Continue after saveBottom updates the template in place, so the list below still holds a
        // single entry.
        device.perform("tap Continue");
        assertTrue(device.waitFor(() -> device.shows("The job card template was uploaded."), 5000));
        device.perform("tap okay_linear");
        assertTrue(device.waitFor(() -> device.shows("Home charger installation"), 5000));
        assertEquals(List.of("Home charger installation"), templates());

        device.perform("tap imageEdit");
        assertTrue(device.waitFor(() -> device.shows("Edit job card"), 5000));
        assertEquals("13 procedures", text("procedure_count_tv"));
        assertTrue(device.shows("Parking spaces"));
        // The option added to the existing radio step follows the two it had.
        SingleSelect supply = (SingleSelect) JobCardHolder.getInstance().getJobCard().getProcedures().get(5);
        List<String> ids = new ArrayList<>();
        for (Options option : supply.getOptionList()) {
            // Each id is joined with its text, so one comparison checks both the numbering and the
            // order.
            ids.add(option.getOptionId() + " " + option.getOptionText());
        }
        assertEquals(List.of("1 Single phase", "2 Three phase", "3 DC supply"), ids);
    }

    @Test
    public void createNewKeepsTheTemplateAndAddsACopy() throws Exception {
        device.perform("tap create_new_button");
        device.perform("tap Continue");
        assertTrue(device.waitFor(() -> device.shows("The job card template was uploaded."), 5000));
        device.perform("tap okay_linear");
        // Both rows share one name, so shows() cannot tell one from two and the row count is
        // awaited instead.
        assertTrue(device.waitFor(() -> templates().size() == 2, 5000));
        assertEquals(List.of("Home charger installation", "Home charger installation"), templates());

        // The original, listed last, still has its twelve steps.
        ListView list = (ListView) device.view("templateList");
        // The child at position 1 is the second row on screen, which counts only because both rows
        // are laid out.
        View original = list.getChildAt(1);
        // The edit icon is clicked on that row's own view, since a tap by id could not tell which
        // of the two rows was meant.
        original.findViewById(R.id.imageEdit).performClick();
        assertTrue(device.waitFor(() -> device.shows("Edit job card"), 5000));
        assertEquals("12 procedures", text("procedure_count_tv"));
    }

    /**
     * Reads the text of the view with that id, which must be a TextView, or the cast throws.
     */
    private String text(String id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    /**
     * Collects the names of the template rows in child order, which is top to bottom. Only rows
     * the list has laid out are counted, so a longer list would be cut short.
     */
    private List<String> templates() {
        ViewGroup list = (ViewGroup) device.view("templateList");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName2)).getText().toString());
        }
        return names;
    }
}
