package com.quanetro.serialtool.models.SimActivateSuspend;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetro.serialtool.models.SimAllResponseModel;

/**
 * Reply of the activate and suspend calls; "Data" holds the SIM list and status code.
 */
public class SimStatusChange {

    @SerializedName("Data")
    @Expose
    private SimAllResponseModel data;

    public SimAllResponseModel getData() {
        return data;
    }
}
