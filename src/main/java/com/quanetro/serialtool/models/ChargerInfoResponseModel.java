/*
 * Wraps the list that Gson reads from a response's ChargerInfo key, with plain accessors.
 */
package com.quanetro.serialtool.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargerInfoResponseModel {

    @SerializedName("ChargerInfo")
    @Expose
    private List<ChargerInfoModel> chargerInfo = null;

    public List<ChargerInfoModel> getChargerInfo() {
        return chargerInfo;
    }

    public void setChargerInfo(List<ChargerInfoModel> chargerInfo) {
        this.chargerInfo = chargerInfo;
    }

}
