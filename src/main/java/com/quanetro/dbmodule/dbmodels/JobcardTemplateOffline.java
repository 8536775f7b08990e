/*
 * Stores one job card template in the local database so it stays available offline. SugarRecord
 * maps the class to a table and each field to a column, and it keeps its own row id apart from
 * these fields. The template's own id is therefore kept in mId, and each template has its module
 * and station ids.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

/**
 * Offline copy of a job card template, keyed by the template id (mId).
 */
public class JobcardTemplateOffline extends SugarRecord {
    /**
     * Kept separate from SugarRecord's row id, so a lookup by template id must query on this
     * column.
     */
    private int mId;
    private String name;
    private String description;
    private String image;
    private String url;
    /**
     * Plain ints, so a module or station id that was never set reads as 0 rather than null.
     */
    private int moduleId;
    private int stationId;

    /**
     * The accessor names follow the field name mId.
     */
    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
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
}
