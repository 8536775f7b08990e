/*
 * Drives EncryptionActivity after sign-in. A password type is picked, a password typed and
 * submitted, and the stored key is read back through EncryptedPasswordManager as the charger tools
 * ask for it. keyOf waits on the listener through a one-element array set by the callback. It
 * returns "error" on failure, or null if no answer comes within 3000 ms.
 */
package com.tortarex.aesencryption.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apphost.Device;

import com.quanetro.serialtool.managers.EncryptedPasswordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The access key screen (GAES): a password encrypted and kept by the server under its type. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private Device device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void passwordIsUploadedEncryptedAndKeptForItsType() throws Exception {
        open();
        device.perform("tap passwordLayout");
        device.perform("tap HMC");
        // Spaces are typed before and after the password, but the stored key has none, so the
        // input is trimmed before upload.
        device.perform("type password_ET  s3cret-HMC ");
        device.perform("tap submit_button");
        assertTrue(device.waitFor(() -> "Access key uploaded".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals("s3cret-HMC", keyOf("HMC"));
        // Another type's key is left unchanged.
        assertEquals("acme-mc-7731", keyOf("GRAMC"));
    }

    @Test
    public void aMissingTypeAnEmptyPasswordOrPasswordItselfIsRefused() throws Exception {
        open();
        device.perform("type password_ET s3cret");
        device.perform("tap submit_button");
        // Without a type the submission is refused before the password is looked at.
        assertEquals("Select a password type", ShadowToast.getTextOfLatestToast());
        device.perform("tap passwordLayout");
        device.perform("tap HMC");
        // Blank input and the literal word Password get the same toast; reset clears the earlier
        // toast so each pass checks its own.
        for (String refused : new String[] {"   ", "Password"}) {
            ShadowToast.reset();
            device.perform("type password_ET " + refused);
            device.perform("tap submit_button");
            assertEquals("Enter a valid password", ShadowToast.getTextOfLatestToast());
        }
        device.settle(500);
        // After the refusals the HMC key is still the original one.
        assertEquals("acme-hmc-5520", keyOf("HMC"));
    }

    private void open() throws Exception {
        device = Device.signIn("tech@acme", "tech123");
        device.perform("tap AES Encryption");
        assertTrue(device.top() instanceof EncryptionActivity);
    }

    /** The key the server gives the charger tools for this type (as they ask for it). */
    private String keyOf(String chargerType) throws Exception {
        // An anonymous class can only capture effectively final locals, so the result is written
        // into a one-element array.
        String[] key = new String[1];
        new EncryptedPasswordManager().getPassword(device.top(), new EncryptedPasswordManager.Listener() {
            @Override
            public void onGetPasswordSuccess(String response, int id) {
                key[0] = response;
            }

            @Override
            public void onGetPasswordError(String failureMessage, int id) {
                key[0] = "error";
            }
        }, chargerType, 1);
        // The wait's result is ignored; on a timeout key[0] stays null and that is returned.
        device.waitFor(() -> key[0] != null, 3000);
        return key[0];
    }
}
