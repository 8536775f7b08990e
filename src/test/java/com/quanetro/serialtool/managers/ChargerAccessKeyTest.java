/*
 * Checks the charger access keys and the vendor's Bluetooth name that the dashboard fetches after
 * sign-in. One test reads them back from Preferences. The other follows Configure Charge Spot to
 * BTMCSettingsActivity and checks the password and type passed in its intent extras. It then
 * removes the vendor's key from the server data and expects an error toast and a return to
 * LauncherActivity.
 */
package com.quanetro.serialtool.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import apphost.Device;

import co.quanetro.apputils.Preferences;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.activities.BTMCSettingsActivity;
import com.quanetro.serialtool.activities.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The charger access keys (EncryptedPasswordManager, decrypted by CipherHelper) and the vendor's
 * Bluetooth name (BluetoothManager), as the dashboard fetches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargerAccessKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void theDashboardKeepsTheMChargerKeyAndTheBluetoothName() throws Exception {
        device = Device.signIn("limited@beta", "limited123");
        // The test waits until the name is stored and then reads both values.
        assertTrue(device.waitFor(() -> Preferences.getBluetoothName(app) != null, 5000));
        assertEquals("beta-mc-1204", Preferences.getBluetoothPassword(app));
        assertEquals("BETA-MC", Preferences.getBluetoothName(app));
    }

    @Test
    public void configuringAChargerFetchesTheKeyOfItsTypeOrSaysThereIsNone() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        // The tile is shown only once the dashboard's modules have loaded.
        assertTrue(device.waitFor(() -> device.shows("Configure Charge Spot"), 5000));
        device.scrollTo("gridView", "Configure Charge Spot");
        device.perform("tap Configure Charge Spot");
        device.perform("tap HM Charger");
        device.perform("tap layoutUSB");
        assertTrue(device.waitFor(() -> device.top() instanceof BTMCSettingsActivity, 3000));
        Intent settings = device.top().getIntent();
        assertEquals("acme-hmc-5520", settings.getStringExtra("PASSWORD"));
        assertEquals("GRAHMC", settings.getStringExtra("TYPE"));
        // Finishing the settings screen returns to the dashboard for the second attempt.
        device.top().finish();
        device.settle(300);

        // the backend no longer holds the vendor's key for that type
        device.standIn().data().getAsJsonArray("Vendors").get(0).getAsJsonObject().getAsJsonObject("AccessKeys").remove("HMC");
        device.scrollTo("gridView", "Configure Charge Spot");
        device.perform("tap Configure Charge Spot");
        device.perform("tap HM Charger");
        device.perform("tap layoutUSB");
        assertTrue(device.waitFor(() -> app.getString(R.string.app_password_error).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertTrue(device.top() instanceof LauncherActivity);
    }
}
