/*
 * Sugar ORM entity for one log event; AppLogger fills it and saves it as a row, and uploads lists
 * of it.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class LogModel extends SugarRecord {

    private String AppName;
    private String VersionName;
    private String PlatformName;
    private String PlatformVersion;
    private String DeviceName;
    private String UserId;
    private String Event;
    private String Info;
    private String BaseUrl;
    private String LogTime;

    public String getAppName() {
        return AppName;
    }
    public void setAppName(String value) {
        this.AppName = value;
    }

    public String getVersionName() {
        return VersionName;
    }
    public void setVersionName(String value) {
        this.VersionName = value;
    }

    public String getPlatformName() {
        return PlatformName;
    }
    public void setPlatformName(String value) {
        this.PlatformName = value;
    }

    public String getPlatformVersion() {
        return PlatformVersion;
    }
    public void setPlatformVersion(String value) {
        this.PlatformVersion = value;
    }

    public String getDeviceName() {
        return DeviceName;
    }
    public void setDeviceName(String value) {
        this.DeviceName = value;
    }

    public String getUserId() {
        return UserId;
    }
    public void setUserId(String value) {
        this.UserId = value;
    }

    public String getEvent() {
        return Event;
    }
    public void setEvent(String value) {
        this.Event = value;
    }

    public String getInfo() {
        return Info;
    }
    public void setInfo(String value) {
        this.Info = value;
    }

    public String getBaseUrl() {
        return BaseUrl;
    }
    public void setBaseUrl(String value) {
        this.BaseUrl = value;
    }


    public String getLogTime() {
        return LogTime;
    }
    public void setLogTime(String value) {
        this.LogTime = value;
    }

    /**
     * Sugar ORM builds loaded rows through this no-arg constructor. AppName and PlatformName get
     * fixed values that AppLogger never overwrites. Every other field starts as an empty string
     * rather than null, so a field the caller leaves unset is stored as empty text.
     */
    public LogModel(){
        this.AppName = "com.quanetro.serialtool";
        this.VersionName = "";
        this.PlatformName = "Android";
        this.PlatformVersion = "";
        this.DeviceName = "";
        this.UserId = "";
        this.Event = "";
        this.Info = "";
        this.BaseUrl = "";
        this.LogTime = "";
    }
}
