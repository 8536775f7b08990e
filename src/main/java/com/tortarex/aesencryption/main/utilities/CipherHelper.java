/*
 * Encrypts and decrypts strings with one fixed AES key, putting a random IV in front of each
 * ciphertext so decrypt needs only the Base64 string. The two methods are inverses:
 * decrypt(encrypt(s)) returns s.
 */
package com.tortarex.aesencryption.main.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the keys exchanged with the server: AES-128 in CBC mode with PKCS5 padding, under the
 * app key below (its UTF-8 bytes). The text is UTF-8; a fresh random 16-byte IV is put before the
 * cipher bytes, and IV + cipher bytes travel as standard Base64 without line breaks.
 */
public class CipherHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Its 16 UTF-8 bytes give an AES-128 key; a byte length other than 16, 24 or 32 would make
     * cipher.init throw.
     */
    private static final String APP_KEY = "Qn6sR4bI9eC1rT1o";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key() {
        return new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on every call means the same text encrypts to a different string each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte text pads to one 16-byte block, so out holds 32 bytes, which
        // Base64 turns into 44 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encryptedText) throws Exception {
        byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Decoded input under 16 bytes throws from IvParameterSpec, and cipher bytes that are not
        // a whole number of 16-byte blocks throw from doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
