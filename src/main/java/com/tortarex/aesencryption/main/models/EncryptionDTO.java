/*
 * Gson names the two fields PasswordType and EncryptedPassword in the JSON request body. Nothing
 * changes them after construction.
 */
package com.tortarex.aesencryption.main.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the access-key upload: the chosen password type and the password as CipherHelper
 * encrypted it.
 */
public class EncryptionDTO {

    @SerializedName("PasswordType")
    @Expose
    private String passwordType;
    @SerializedName("EncryptedPassword")
    @Expose
    private String encryptedPassword;

    public EncryptionDTO(String passwordType, String encryptedPassword) {
        this.passwordType = passwordType;
        this.encryptedPassword = encryptedPassword;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }
}
