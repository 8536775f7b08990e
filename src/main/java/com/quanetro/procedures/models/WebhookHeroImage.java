/*
 * Gson reads and writes the JSON key image into this single field, and a missing key leaves it
 * null.
 */
package com.quanetro.procedures.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The hero image of a webhook card section: the image URL.
 */
public class WebhookHeroImage {

    @SerializedName("image")
    @Expose
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
