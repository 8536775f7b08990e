/*
 * Walks the add-charger screen. Each row is built from the typed or scanned serial, PCB and SIM
 * fields, checked when added to the list, and submitted with the others. The first test submits
 * one new serial and one already registered, and expects only the refused one to stay marked and
 * to be sent again on retry. The second test triggers each check message in turn. The third opens
 * the screen with no network and submits once it is back. Helpers read views by id and move the
 * type picker with raw touch events.
 */
package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apphost.Device;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding chargers (GAC): rows typed or scanned, checked, submitted, their results, retries. */
@RunWith(RobolectricTestRunner.class)
public class AddChargerTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void rowsTypedAndScannedAreAddedAndOnlyTheRefusedOneIsRetried() throws Exception {
        open();
        // MC is the type the picker shows when the screen opens.
        assertEquals("MC", picker().getContentByCurrValue());
        device.perform("type serial_et mc2399000001");
        // The field upper-cases what is typed.
        assertEquals("MC2399000001", text("serial_et"));
        // The PCB scan button is scrolled into view before it is tapped.
        device.scrollTo("scroll_view", "iv_scan_pcb");
        scan("iv_scan_pcb", "PCB239900001");
        assertEquals("PCB239900001", text("pcb_et"));
        // layoutBottom adds the current row to the list, showing its serial.
        device.perform("tap layoutBottom");
        assertTrue(device.shows("Serial: MC2399000001"));
        device.perform("tap imageAddCharger");
        // Already registered.
        device.perform("type serial_et MC2301000101");
        device.perform("tap layoutBottom");

        device.perform("tap layoutSubmit");
        // The two rows give one success and one failure.
        assertTrue(device.waitFor(() -> device.shows("1 of 2 chargers were not added."), 3000));
        device.perform("tap OK");
        // Only the already registered serial keeps its remove mark.
        assertEquals(List.of("MC2301000101"), failedSerials());
        assertEquals("Retry", text("button_retry"));
        // the request and the reply are reported to the webhook
        assertTrue(device.waitFor(() -> device.standIn().receivedWebhooks().toString().contains("Add Charger Response"), 3000));

        // The second attempt gives the same result and leaves the same serial marked.
        device.perform("tap button_retry");
        assertTrue(device.waitFor(() -> device.shows("1 of 2 chargers were not added."), 3000));
        device.perform("tap OK");
        assertEquals(List.of("MC2301000101"), failedSerials());
    }

    @Test
    public void rowsAreCheckedBeforeTheyJoinTheList() throws Exception {
        open();
        // An empty form is refused before any length check.
        device.perform("tap layoutBottom");
        assertEquals("Enter the serial number", ShadowToast.getTextOfLatestToast());
        // Ten characters, short of the 11 or 12 required.
        device.perform("type serial_et MC23990001");
        device.perform("tap layoutBottom");
        assertEquals("The serial number must have 11 or 12 characters", ShadowToast.getTextOfLatestToast());
        device.perform("type serial_et MC2399000001");
        // Nineteen digits, one short of 20.
        device.perform("type sim_et 8944500123450000990");
        device.perform("tap layoutBottom");
        assertEquals("The SIM number must have 20 digits", ShadowToast.getTextOfLatestToast());
        // Only an MC charger goes without a SIM.
        device.perform("type sim_et");
        // HMC needs a SIM, so the empty field now fails.
        pickNextType();
        assertEquals("HMC", picker().getContentByCurrValue());
        device.perform("tap layoutBottom");
        assertEquals("Enter the SIM number", ShadowToast.getTextOfLatestToast());
        // A scanned SIM must be all digits: the scanner stays open for another try.
        scan("iv_scan_sim", "8944-5001");
        assertEquals("Invalid SIM number", ShadowToast.getTextOfLatestToast());
        // The scanner is still open, so this second code, 20 digits, goes straight into sim_et.
        device.scan("89445001234500009901");
        device.settle(300);
        assertEquals("89445001234500009901", text("sim_et"));
        device.perform("tap layoutBottom");
        assertTrue(device.shows("Serial: MC2399000001"));
    }

    @Test
    public void withoutAConnectionTheFixedTypesAreOfferedAndTheirIdsSubmittedLater() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // Keeps the current network info so it can be put back, then clears it so the screen opens
        // with no connection.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.perform("tap Add Charger");
        // The screen warns, and its picker still offers the fixed types.
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        pickNextType();
        assertEquals("HMC", picker().getContentByCurrValue());
        device.perform("type serial_et HMC239900001");
        device.perform("type sim_et 89445001234500009902");
        device.perform("tap layoutBottom");

        // The network is restored before submit, so the row is sent.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.perform("tap layoutSubmit");
        assertTrue(device.waitFor(() -> device.shows("1 chargers were added."), 3000));
        device.perform("tap OK");
        assertTrue(device.shows("HMC"));
        // No row keeps the failed mark.
        assertEquals(List.of(), failedSerials());
    }

    private void open() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.perform("tap Add Charger");
        // The screen is ready once layoutAvi is removed.
        assertTrue(device.waitFor(() -> device.view("layoutAvi") == null, 3000));
    }

    /** Opens the scanner from the given button and shows it a barcode. */
    private void scan(String button, String code) throws Exception {
        device.perform("tap " + button);
        // Gives the scanner time to open before the code is shown, and the result time to reach
        // the field.
        device.settle(600);
        device.scan(code);
        device.settle(300);
    }

    private NumberPickerView picker() {
        return (NumberPickerView) device.view("chargerPicker");
    }

    /** A tap on the picker's lower part, which turns it on to the next type. */
    private void pickNextType() throws Exception {
        View picker = picker();
        // Both events share the down time, with the up 50 ms later, so the picker reads a short
        // tap.
        long now = SystemClock.uptimeMillis();
        float x = picker.getWidth() / 2f;
        // Five sixths of the height lands below the centre item, which moves the picker on by one.
        float y = picker.getHeight() * 5 / 6f;
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.settle(100);
    }

    /** The serials of the result rows that show the failed mark (they can be removed). */
    private List<String> failedSerials() {
        // Only rows the list currently has as children are read.
        List<String> failed = new ArrayList<>();
        ViewGroup rows = (ViewGroup) device.view("recycler_chargers_list");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The remove icon is the failed mark; the serial text has its "Serial: " prefix
            // stripped.
            if (row.findViewById(com.quanetro.serialtool.R.id.iv_remove).getVisibility() == View.VISIBLE) {
                failed.add(((TextView) row.findViewById(com.quanetro.serialtool.R.id.tvn_serial)).getText().toString().replace("Serial: ", ""));
            }
        }
        return failed;
    }

    private String text(String id) {
        return ((TextView) device.view(id)).getText().toString();
    }
}
