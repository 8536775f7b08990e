package com.quanetro.serialtool.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One charger found by SearchChargerBySerialnumber; "Serial" and "ChargerType" are the JSON keys.
 */
public class ChargerInfoModel {

    @SerializedName("Serial")
    @Expose
    private String serial;
    @SerializedName("ChargerType")
    @Expose
    private String chargerType;

    public String getSerial() {
        return serial;
    }

    public String getChargerType() {
        return chargerType;
    }
}
