/*
 * Builds a login request body that keeps the username as given but stores the password as a
 * lowercase hex MD5 digest, computed by getMD5 in the constructor. The plain password is never
 * kept in a field.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PostLogin {

    final String Username, Password;

    public PostLogin(String user, String pass){
        Username = user;
        Password = getMD5(pass);
    }


    public String getMD5(String md5Value) {

        try {


            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of a non-ASCII password
            // can differ between platforms; a null password throws NullPointerException here.
            md.update(md5Value.getBytes());

            byte byteData[] = md.digest();

                StringBuilder hexString = new StringBuilder();
            for (byte aByteData : byteData) {
                // The mask keeps the byte unsigned: byte -1 gives "ff" rather than a sign-extended
                // "ffffffff".
                String hex = Integer.toHexString(0xff & aByteData);
                // Pads single-digit values, so 0x0a becomes "0a"; every digest therefore comes out
                // as exactly 32 characters.
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // When MD5 is unavailable, the Password field ends up as an empty string.
            return "";
        }
    }

}
