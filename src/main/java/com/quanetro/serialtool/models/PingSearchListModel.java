package com.quanetro.serialtool.models;

/**
 * One row of the ping search results: the title is what gets pinged, the description the detail
 * line under it.
 */
public class PingSearchListModel {

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
