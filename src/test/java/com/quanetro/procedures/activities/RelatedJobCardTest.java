/*
 * Opens a seeded card, follows related_jc_iv to the cards that share its reference, and opens two
 * of them in RelativeProcedureActivity. The first opening shows a view-only notice that
 * okay_linear dismisses. After backing out, the view-only preference must be false again. A search
 * then narrows the list before the second card is opened.
 */
package com.quanetro.procedures.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From a card's list, RelatedJobCardActivity lists the cards of its reference and opens one read-only. */
@RunWith(RobolectricTestRunner.class)
public class RelatedJobCardTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theCardsOfTheSameReferenceOpenReadOnly() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        assertTrue(device.waitFor(() -> device.shows("Charger Installation"), 5000));
        device.perform("tap Charger Installation");
        device.perform("tap Public Charger");
        // card 501 of the seed, reference 3001, which crew's card 502 shares
        assertTrue(device.waitFor(() -> device.shows("Dana Levi"), 5000));
        device.perform("tap Dana Levi");
        assertTrue(device.waitFor(() -> device.shows("Site permit"), 5000));
        device.perform("tap related_jc_iv");
        assertTrue(device.top() instanceof RelatedJobCardActivity);
        assertTrue(device.waitFor(() -> device.shows("Field repair"), 5000));
        assertTrue(device.shows("Public charger installation"));

        device.perform("tap Field repair");
        // Polls for up to 5 s because the activity and its view-only notice appear only after the
        // tap is handled.
        assertTrue(device.waitFor(() -> device.top() instanceof RelativeProcedureActivity, 5000));
        assertTrue(device.waitFor(() -> device.shows("This job card can only be viewed"), 3000));
        assertTrue(device.shows("Parts replaced"));
        device.perform("tap okay_linear");
        device.perform("back");
        assertTrue(device.top() instanceof RelatedJobCardActivity);
        // Read straight from preferences with the application context; true here would mean the
        // view-only flag outlived RelativeProcedureActivity.
        assertFalse(Preferences.getIsViewOnly(RuntimeEnvironment.getApplication()));

        // a search shows only the second card, and a tap on it opens that card
        device.perform("tap layoutRight");
        // "public" matches the capitalised title "Public charger installation", so the search
        // ignores case.
        device.perform("type search_ET public");
        assertFalse(device.shows("Field repair"));
        device.perform("tap Public charger installation");
        assertTrue(device.waitFor(() -> device.top() instanceof RelativeProcedureActivity, 5000));
        assertTrue(device.waitFor(() -> device.shows("Site permit"), 3000));
    }
}
