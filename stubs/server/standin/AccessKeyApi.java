/*
 * Serves three session-checked routes over one map of charger access keys per vendor, kept as the
 * vendor's "AccessKeys" object and created on first use. GetChargerAccessKeyMC always asks for
 * type "MC", and GetChargerAccessKey asks for the posted Name. Both return the stored key
 * encrypted with AES/CBC/PKCS5 under the fixed app key, as a random 16-byte IV followed by the
 * cipher bytes, in Base64. AddChargerAccessKey decrypts the posted value the same way and stores
 * it under its type, replacing any earlier key. Reads and writes lock on the map itself.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's charger access keys: each vendor keeps one key per charger type
 * (seeded in seed.json, replaced by AddChargerAccessKey), and the keys travel encrypted the way the
 * app's CipherHelper reads and writes them (AES-128/CBC/PKCS5, app key, random IV before the
 * cipher bytes, Base64).
 */
final class AccessKeyApi {

    private static final byte[] APP_KEY = "Qn6sR4bI9eC1rT1o".getBytes(StandardCharsets.UTF_8);

    private final Store store;

    AccessKeyApi(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.add("GET", Api.PREFIX + "GetChargerAccessKeyMC", Api.withSession(store, (ex, user) -> send(ex, user, "MC")));
        router.add("POST", Api.PREFIX + "GetChargerAccessKey", Api.withSession(store, (ex, user) -> send(ex, user, Store.str(ex.jsonBody(), "Name"))));
        router.add("POST", Api.PREFIX + "AddChargerAccessKey", Api.withSession(store, this::add));
    }

    private JsonObject keys(JsonObject user) {
        JsonObject vendor = store.find("Vendors", "Name", Store.str(user, "Vendor"));
        if (!vendor.has("AccessKeys")) {
            vendor.add("AccessKeys", new JsonObject());
        }
        return vendor.getAsJsonObject("AccessKeys");
    }

    private void send(Exchange ex, JsonObject user, String type) throws IOException {
        JsonObject keys = keys(user);
        synchronized (keys) {
            if (type == null || !keys.has(type)) {
                Api.reply(ex, "404", "No access key for " + type, null);
                return;
            }
            try {
                Api.ok(ex, new JsonPrimitive(encrypt(keys.get(type).getAsString())));
            } catch (GeneralSecurityException e) {
                Api.reply(ex, "500", "Encryption failed", null);
            }
        }
    }

    /** {PasswordType, EncryptedPassword}: keeps the decrypted key for that type. */
    private void add(Exchange ex, JsonObject user) throws IOException {
        JsonObject body = ex.jsonBody();
        String type = Store.str(body, "PasswordType");
        String encrypted = Store.str(body, "EncryptedPassword");
        if (type == null || type.isEmpty() || encrypted == null) {
            Api.reply(ex, "400", "Password type and password are required", null);
            return;
        }
        String key;
        try {
            key = decrypt(encrypted);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Api.reply(ex, "400", "The password could not be decrypted", null);
            return;
        }
        JsonObject keys = keys(user);
        synchronized (keys) {
            keys.addProperty(type, key);
        }
        Api.reply(ex, "200", "Access key saved for " + type, null);
    }

    static String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(String text) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
