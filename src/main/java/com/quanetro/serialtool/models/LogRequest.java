/*
 * Request body for getLogRequest in RestClient, and also Java-serializable. Gson and Java
 * serialization both skip transient fields, so the JSON sent holds only RoleId,
 * ApplicationBundleIdentifier and OS, under those exact field names. IsOpen, Date and Id stay
 * local and come back as false, null and 0 after Java deserialization.
 */
package com.quanetro.serialtool.models;

import java.io.Serializable;

public class LogRequest implements Serializable {
    private int RoleId;
    private String ApplicationBundleIdentifier;
    private String OS;
    private transient boolean IsOpen;
    private transient String Date;
    private transient int Id;


    public int getRoleID() {
        return RoleId;
    }

    public void setRoleID(int roleID) {
        RoleId = roleID;
    }

    public String getAppBundleId() {
        return ApplicationBundleIdentifier;
    }

    public void setAppBundleId(String appBundleId) {
        ApplicationBundleIdentifier = appBundleId;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public boolean IsOpen() {
        return IsOpen;
    }

    public void setOpen(boolean open) {
        IsOpen = open;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }
}
