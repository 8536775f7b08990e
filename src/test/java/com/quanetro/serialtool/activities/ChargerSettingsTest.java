package com.quanetro.serialtool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import apphost.Device;

import com.ftdi.j2xx.StandInCharger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Configuring an MC charger over the USB cable (GCC), from the dashboard, with the stand-in charger attached. */
@RunWith(RobolectricTestRunner.class)
public class ChargerSettingsTest {
    /**
     * Set by openSettings, which every test calls first; close() relies on that.
     */
    private Device device;
    private StandInCharger charger;

    @After
    public void close() {
        device.close();
        // The charger is attached statically, so it is detached after every test; the next test's
        // openSettings then attaches a fresh one.
        StandInCharger.detach();
    }

    @Test
    public void configureOverTheCable() throws Exception {
        openSettings();
        device.perform("tap layoutChargerState");
        assertTrue(Clock.fastWaitFor(device, () -> log().contains("Charger status: Ready"), 3000));

        // The switch starts off whatever the charger's state: on, then off.
        device.perform("tap toggleOnButton");
        // Tapping twice always ends with the switch off. The wait then checks that the charger's
        // own state followed.
        device.perform("tap toggleOnButton");
        assertTrue(Clock.fastWaitFor(device, () -> !charger.isChargingEnabled(), 3000));

        device.perform("pick numberPicker 20");
        device.perform("tap setButton");
        device.perform("pick numberPickerMax 25");
        device.perform("tap setButtonMax");
        // Only the later of the two sets is waited for. The check on key 29 right after it assumes
        // the earlier set has already arrived.
        assertTrue(Clock.fastWaitFor(device, () -> "25".equals(charger.getEeprom("27")), 3000));
        assertEquals("20", charger.getEeprom("29"));

        device.perform("type edtStartTime 02 : 05 PM");
        device.perform("type edtEndTime 04 : 30 PM");
        device.scrollTo("scrollViewTop", "daily_radio");
        device.perform("tap daily_radio");
        device.scrollTo("scrollViewTop", "buttonSchedule");
        device.perform("tap buttonSchedule");
        // 02:05 PM and 04:30 PM are expected back as 14:05 and 16:30. Only the stop time is waited
        // for, with a longer 12000 ms limit, and the start time is then read directly.
        assertTrue(Clock.fastWaitFor(device, () -> charger.getStopTime().equals("16:30 2"), 12000));
        assertEquals("14:05 2", charger.getStartTime());

        // The report gathers the state and the configuration and hands them to WhatsApp, which
        // this phone doesn't have.
        device.scrollTo("scrollViewTop", "btnSubmitReport");
        device.perform("tap btnSubmitReport");
        // The report waits up to 25000 ms, the longest wait here, before its toast appears.
        assertTrue(Clock.fastWaitFor(device, () -> "WhatsApp is not installed.".equals(ShadowToast.getTextOfLatestToast()), 25000));

        device.scrollTo("scrollViewTop", "btnReboot");
        device.perform("tap btnReboot");
        // endsWith, not contains, so the reboot message must be the last line written to the log.
        assertTrue(Clock.fastWaitFor(device, () -> log().endsWith("Rebooting...\n"), 3000));
    }

    @Test
    public void temperatureLimitsOutOfRangeAreRefused() throws Exception {
        openSettings();
        device.perform("type etnTemp 150");
        device.perform("type etnCurrent 12");
        device.scrollTo("scrollViewTop", "btn_save_temp");
        device.perform("tap btn_save_temp");
        // 150 is outside 1 to 99, so this row is refused before anything is sent.
        assertTrue(device.shows("Row 1: the temperature must be 1 to 99 °C and above the row before."));
        device.perform("type etnTemp 45");
        device.perform("type etnCurrent 40");
        device.perform("tap btn_save_temp");
        // With the temperature now valid, 40 A is refused as outside 7 to 32.
        assertTrue(device.shows("Row 1: the current must be 7 to 32 A and not above the row before."));
        // Eight seconds of app time go by so that a delayed write would show up; both keys must
        // still read "00".
        Clock.pass(device, 8000);
        assertEquals("00", charger.getEeprom("40"));
        assertEquals("00", charger.getEeprom("50"));

        device.perform("type etnCurrent 12");
        device.perform("tap btn_save_temp");
        // Once the row is accepted, the error layout is gone from the screen.
        assertTrue(device.view("rel_layout_err") == null);
        assertTrue(Clock.fastWaitFor(device, () -> "12".equals(charger.getEeprom("50")), 8000));
        assertEquals("45", charger.getEeprom("40"));
    }

    @Test
    public void factoryResetRestoresTheChargersDefaults() throws Exception {
        openSettings();
        device.perform("pick numberPicker 20");
        device.perform("tap setButton");
        // Key 29 is moved to 20 first, so the reset's return to 16 is a visible change.
        assertTrue(Clock.fastWaitFor(device, () -> "20".equals(charger.getEeprom("29")), 3000));
        device.perform("tap imageSettings");
        device.perform("tap textFactoryReset");
        device.perform("tap Yes");
        assertTrue(Clock.fastWaitFor(device, () -> log().endsWith("Rebooting...\n"), 5000));
        assertEquals("16", charger.getEeprom("29"));
    }

    private void openSettings() throws Exception {
        // Attached before sign-in, so the charger is already on the cable when layoutUSB is
        // tapped.
        charger = StandInCharger.attach("acme-mc-7731");
        device = Device.signIn("tech@acme", "tech123");
        device.scrollTo("gridView", "Configure Charge Spot");
        device.perform("tap Configure Charge Spot");
        device.perform("tap M Charger");
        device.perform("tap layoutUSB");
        assertTrue(Clock.fastWaitFor(device, () -> device.top() instanceof BTMCSettingsActivity, 3000));
        device.perform("tap btnSendPassword");
        // Waits for the configuration dump in the log. The password line is then asserted without
        // a wait, since it must already be there.
        assertTrue(Clock.fastWaitFor(device, () -> log().contains("EEPROM CONFIGURATION"), 3000));
        assertTrue(log().contains("Password: Correct"));
    }

    private String log() {
        // Every check on the charger's replies polls this on-screen log text.
        return ((TextView) device.view("textLog")).getText().toString();
    }
}
