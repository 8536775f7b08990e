/*
 * Holds one banner record: its id, text, image and click URLs, version and expiry flag, each read
 * and written through a getter and setter pair. The field names start with capitals, so a
 * converter that maps JSON keys by field name would expect keys spelled that way.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class BannerObject {

    private String Version;

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    /**
     * Boxed Integer, so an id that was never set reads as null rather than 0.
     */
    private Integer Id;


    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }

    private String Title;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }


    private String ImageUrl;

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    private String Description;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    /**
     * Primitive boolean, so a banner with no expiry value reads as not expired.
     */
    private boolean IsExpired;
    public boolean IsExpired() {
        return IsExpired;
    }

    public void setExpired(boolean expired) {
        IsExpired = expired;
    }

    public String getClickUrl() {
        return ClickUrl;
    }

    public void setClickUrl(String clickUrl) {
        ClickUrl = clickUrl;
    }

    private String ClickUrl;
}
