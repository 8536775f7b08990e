/*
 * Sugar ORM table of job cards and their upload and sync state, which can be passed around with
 * Java serialization. The flags are Boolean wrappers, so rows built with the no-arg constructor
 * hold null in every flag except isHtmlUploaded, which starts false.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

import java.io.Serializable;

public class MyJobCards extends SugarRecord implements Serializable {
    public String title;
    public String fileName;
    public String moduleId;
    public String stationId;
    public Boolean isImagesUploaded;
    public Boolean isVideoUploaded;
    public Boolean isSyncing;
    public Boolean isSynced;
    public Boolean isSaved;
    public Boolean isActive;
    public Boolean isError;
    public String url;
    public Long dateUpdated;
    /**
     * A primitive, so it reads false when never set.
     */
    public boolean hasJobDone;
    public Boolean isHtmlUploaded=false;

    public MyJobCards() {

    }

    /**
     * Takes primitive booleans and a primitive long, so every flag and dateUpdated set here is
     * non-null.
     */
    public MyJobCards(String title, String fileName, String moduleId, String stationId,boolean isImagesUploaded,boolean isVideoUploaded,boolean isHtmlUploaded,
                      boolean isSyncing, boolean isSynced, boolean isSaved, boolean isActive, boolean isError, String url,long dateUpdated, boolean hasJobDone) {
        this.title = title;
        this.fileName = fileName;
        this.moduleId = moduleId;
        this.stationId = stationId;
        this.isImagesUploaded = isImagesUploaded;
        this.isVideoUploaded = isVideoUploaded;
        this.isHtmlUploaded = isHtmlUploaded;
        this.isSyncing = isSyncing;
        this.isSynced = isSynced;
        this.isSaved = isSaved;
        this.isActive = isActive;
        this.isError = isError;
        this.url = url;
        this.dateUpdated = dateUpdated;
        this.hasJobDone = hasJobDone;

    }
}
