package com.quanetro.serialtool.models.simDetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetro.serialtool.models.SimAllResponseModel;

/**
 * Reply of get_sim_details; "Data" holds the SIM list and status code.
 */
public class SimDetails {

    @SerializedName("Data")
    @Expose
    private SimAllResponseModel data;

    public SimAllResponseModel getData() {
        return data;
    }
}
