package com.quanetro.procedures.models;

/**
 * A procedure step that holds one image, as inline data, as a URL, or both; either may be null.
 */
public class Image extends BaseClass {

    private String ImageData = null;
    private String ImageUrl = null;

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

}
