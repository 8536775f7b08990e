package com.quanetro.procedures.models;

import java.io.Serializable;

/**
 * One image in a MultipleImages step. isUploaded starts as false and changes only through
 * setUploaded.
 */
public class ImageItems implements Serializable {
    /**
     * These fields have no initializer, so they are null until set.
     */
    private String ImageData;
    private String ImageUrl;
    private String Description;

    private boolean isUploaded = false;

    /**
     * @return the imageData
     */
    public String getImageData( ) {
        return this.ImageData;
    }

    /**
     * @param value the imageData to set
     */
    public void setImageData(String value) {
        this.ImageData = value;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl( ) {
        return this.ImageUrl;
    }

    /**
     * @param value the imageUrl to set
     */
    public void setImageUrl(String value) {
        this.ImageUrl = value;
    }

    /**
     * @return the description
     */
    public String getDescription( ) {
        return this.Description;
    }

    /**
     * @param value the description to set
     */
    public void setDescription(String value) {
        this.Description = value;
    }


    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }
}
