/*
 * Wraps the list Gson reads from the SIMCardInfo key; the field starts null and stays null when a
 * response lacks that key.
 */
package com.quanetro.serialtool.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SimInfoResponseModel {

    @SerializedName("SIMCardInfo")
    @Expose
    private List<SimInfoModel> sIMCardInfo = null;

    public List<SimInfoModel> getSIMCardInfo() {
        return sIMCardInfo;
    }

    public void setSIMCardInfo(List<SimInfoModel> sIMCardInfo) {
        this.sIMCardInfo = sIMCardInfo;
    }

}
