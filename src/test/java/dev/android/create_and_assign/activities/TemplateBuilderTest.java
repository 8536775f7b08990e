package dev.android.create_and_assign.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apphost.Device;

import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.utilities.OwnCloudClientManager;
import com.woxthebox.draglistview.DragListView;

import dev.android.create_and_assign.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Building a new job card template in JobCardCreatorActivity, from the dashboard's builder entry. */
@RunWith(RobolectricTestRunner.class)
public class TemplateBuilderTest {
    private Device device;

    @Before
    public void openBuilder() throws Exception {
        // A new install runs in a new process, where no ownCloud client has been built yet.
        OwnCloudClientManager.setClientNull();
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Job Card Builder");
        device.perform("tap Job Card Builder");
        assertTrue(device.waitFor(() -> device.shows("Survey"), 5000));
        device.perform("tap Survey");
        assertTrue(device.waitFor(() -> device.shows("Site survey"), 5000));
        device.perform("tap ivCreateJobCard");
        assertTrue(device.top() instanceof JobCardCreatorActivity);
        device.finishTour();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void newTemplateWithStepsInDraggedOrderIsUploadedAndListed() throws Exception {
        device.perform("type jobcard_title Meter check");
        device.perform("type jobcard_description Check the meter");
        addStep("Text", "Notes", "Anything to add");
        addStep("Message", "Safety", "Before you start", "type message_body Switch off the supply", "type delay_time 2");
        addStep("Radio button", "Meter type", "As found on site", "tap addOptions", "tap addOptions");
        optionRow(0).setText("Single phase");
        optionRow(1).setText("Three phase");
        // A row that the list hands over to the other option takes its text; the first option keeps its own.
        assertEquals("Single phase", ((Options) reuseFirstRowForSecond()).getOptionText());
        save();
        addStep("Regex", "Serial", "Meter serial", "type regex_text ^[A-Z]{2}[0-9]{6}$", "type hint_text AB123456");
        addStep("Take video", "Reading", "Film the display", "type video_duration_et 10");
        assertEquals(List.of("Notes", "Safety", "Meter type", "Serial", "Reading"), steps());

        // The list scrolls to its new last step half a second after it is added.
        device.settle(700);
        device.drag("imageDrag", "Safety", "Notes");
        assertEquals(List.of("Safety", "Notes", "Meter type", "Serial", "Reading"), steps());

        device.finishTour();
        device.perform("tap saveBottom");
        assertTrue(device.waitFor(() -> device.shows("The job card template was uploaded."), 5000));
        device.perform("tap okay_linear");
        assertTrue(device.top() instanceof TemplateListActivity);
        assertTrue(device.waitFor(() -> device.shows("Meter check"), 5000));

        // The new template is listed first; opening it downloads the uploaded card.
        device.perform("tap imageEdit");
        assertTrue(device.waitFor(() -> device.top() instanceof JobCardCreatorActivity, 5000));
        assertEquals(List.of("Safety", "Notes", "Meter type", "Serial", "Reading"), steps());
    }

    @Test
    public void stepsAndTemplateAreRefusedUntilComplete() throws Exception {
        openStep("Text", "", "Anything to add");
        saveRefused("Enter a title");
        device.perform("tap cancelButton");

        openStep("Message", "Safety", "Before you start", "type message_body Switch off");
        saveRefused("Enter the delay in seconds");
        device.perform("type delay_time 0");
        saveRefused("The delay must be at least 1 second");
        device.perform("tap cancelButton");

        openStep("Radio button", "Meter type", "As found", "tap addOptions");
        saveRefused("Add at least two options");
        device.perform("tap addOptions");
        optionRow(0).setText("Single phase");
        saveRefused("Fill in every option");
        device.perform("tap cancelButton");

        openStep("Take image", "Meter", "Photograph the meter", "tap isMultiImageCB");
        optionRow(0).setText("Front");
        optionRow(1).setText("Seal");
        assertEquals("Front", ((ImageItems) reuseFirstRowForSecond()).getDescription());
        device.perform("tap cancelButton");

        openStep("Take video", "Reading", "Film the display", "type video_duration_et 2");
        saveRefused("The video must be at least 3 seconds long");
        device.perform("type video_duration_et 3600");
        saveRefused("The video must be under 3600 seconds long");
        device.perform("tap cancelButton");

        openStep("Regex", "Serial", "Meter serial", "type hint_text AB123456");
        saveRefused("Choose or enter a pattern");
        // A pattern that does not compile is refused without a message.
        device.perform("type regex_text [A-Z");
        device.perform("tap saveButton");
        assertEquals(0, steps().size());
        device.perform("tap cancelButton");

        // The template itself needs a title and a description.
        addStep("Text", "Notes", "Anything to add");
        device.finishTour();
        device.perform("tap saveBottom");
        assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
        device.perform("type jobcard_title Meter check");
        device.perform("tap saveBottom");
        assertEquals("Enter a description", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof JobCardCreatorActivity);
    }

    /** Adds a step of a type of the ability grid (a radio button step is saved once its options are filled in). */
    private void addStep(String type, String title, String description, String... actions) throws Exception {
        openStep(type, title, description, actions);
        if (!type.equals("Radio button")) {
            save();
        }
    }

    private void save() throws Exception {
        int before = steps().size();
        device.perform("tap saveButton");
        assertEquals(before + 1, steps().size());
    }

    /** Opens the editor of a step type and fills it in without saving. */
    private void openStep(String type, String title, String description, String... actions) throws Exception {
        device.perform("tap addProcedureIV");
        device.perform("tap " + type);
        device.perform("type procedure_title " + title);
        device.perform("type procedure_description " + description);
        for (String action : actions) {
            device.perform(action);
        }
    }

    private void saveRefused(String message) throws Exception {
        ShadowToast.reset();
        device.perform("tap saveButton");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(0, steps().size());
    }

    private EditText optionRow(int index) {
        ViewGroup options = (ViewGroup) device.view("optionList");
        return options.getChildAt(index).findViewById(R.id.option_text);
    }

    /** Has the option list's first row shown for its second item, as a scrolled list reuses rows; returns the first item. */
    private Object reuseFirstRowForSecond() {
        ListView options = (ListView) device.view("optionList");
        options.getAdapter().getView(1, options.getChildAt(0), options);
        return options.getAdapter().getItem(0);
    }

    /** The step titles of the procedure list, top to bottom. */
    private List<String> steps() {
        RecyclerView list = ((DragListView) device.top().findViewById(R.id.procedure_listview)).getRecyclerView();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        List<String> titles = new ArrayList<>();
        for (View row : rows) {
            titles.add(((TextView) row.findViewById(R.id.txtName1)).getText().toString());
        }
        return titles;
    }
}
