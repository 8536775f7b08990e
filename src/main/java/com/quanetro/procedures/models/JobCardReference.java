/*
 * A plain record with getters and setters and no logic. Nothing here checks or links the fields,
 * and the class is not Serializable, so it cannot go into a bundle as a serializable value.
 */
package com.quanetro.procedures.models;

/**
 * A job card assigned to a role: the filled card's URL, its template's URL and its place.
 */
public class JobCardReference {
    /**
     * id is an Integer and may be null, while referenceId is a primitive that reads 0 when it was
     * never set, so only id can tell an unset value apart.
     */
    private Integer id;
    private int referenceId;
    private String name;
    private String description;
    private String image;
    private String url;
    private String templateUrl;
    /**
     * roleId, moduleId and stationId are primitives, so an unset value reads as 0 rather than
     * null.
     */
    private int roleId;
    /**
     * Kept exactly as given; nothing here fixes its unit or converts it.
     */
    private long dateTime;
    private int moduleId;
    private int stationId;
    /**
     * Stored as a plain int code with no checks on its range.
     */
    private int jobcardStatus;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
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

    public int getJobcardStatus() {
        return jobcardStatus;
    }

    public void setJobcardStatus(int jobcardStatus) {
        this.jobcardStatus = jobcardStatus;
    }
}
