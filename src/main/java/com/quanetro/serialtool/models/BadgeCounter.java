/*
 * Holds a module id and a station id, each with its own integer counter. All four fields start at
 * 0 and change only through the setters, which check neither range nor sign.
 */
package com.quanetro.serialtool.models;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance be written and restored through Java object
 * serialization; every field is a plain int, so nothing more is needed for that.
 */
public class BadgeCounter implements Serializable {

    private int moduleId;
    private int stationId;
    private int moduleCounter;
    private int stationCounter;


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

    public int getModuleCounter() {
        return moduleCounter;
    }

    public void setModuleCounter(int moduleCounter) {
        this.moduleCounter = moduleCounter;
    }

    public int getStationCounter() {
        return stationCounter;
    }

    public void setStationCounter(int stationCounter) {
        this.stationCounter = stationCounter;
    }
}
