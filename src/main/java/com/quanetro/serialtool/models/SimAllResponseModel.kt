/*
 * Gson model of a SIM listing response, mapping simDetail to SimDetailsModel entries and
 * statusCode to an integer; the private setter leaves filling the list to Gson's reflection.
 */
package com.quanetro.serialtool.models

import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SimAllResponseModel {
    @SerializedName("simDetail")
    @Expose
    var simList: ArrayList<SimDetailsModel>? = null
        private set

    @SerializedName("statusCode")
    @Expose
    val statusCode: Int? = null
}
