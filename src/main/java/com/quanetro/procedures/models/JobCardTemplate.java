/*
 * Plain getters and setters with no validation. Every id is a primitive int, so a missing value
 * reads as 0 rather than null.
 */
package com.quanetro.procedures.models;

/**
 * A job card template a role can start: where its JSON lies and which module and station it belongs to.
 */
public class JobCardTemplate {
    private int id;
    private String name;
    private String description;
    private String image;
    private int moduleId;
    private int stationId;
    /**
     * url and fileName are separate fields, and nothing here derives one from the other.
     */
    private String url;
    private String fileName;
    /**
     * Like the other ids, this reads 0 when the source gave none.
     */
    private int vendorId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getStationId() {
        return stationId;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }
}
