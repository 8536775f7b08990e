/*
 * Holds one SIM card entry from a search response. @SerializedName maps the JSON keys ICCID and IP
 * to these fields, and a field stays null when its key is missing. searchWithSimDetails returns a
 * list of these.
 */
package com.quanetro.serialtool.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimInfoModel {

    @SerializedName("ICCID")
    @Expose
    private String iCCID;
    @SerializedName("IP")
    @Expose
    private String iP;

    public String getICCID() {
        return iCCID;
    }

    public void setICCID(String iCCID) {
        this.iCCID = iCCID;
    }

    public String getIP() {
        return iP;
    }

    public void setIP(String iP) {
        this.iP = iP;
    }

}
