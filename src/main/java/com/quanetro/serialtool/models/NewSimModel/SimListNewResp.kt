/*
 * Same envelope shape as SimDetailedResponse, but "Data" maps into Data, the Sim list with
 * TotalCount.
 */
package com.quanetro.serialtool.models.NewSimModel

import com.google.gson.annotations.SerializedName

data class SimListNewResp(
    @SerializedName("Data") val data: Data,
    @SerializedName("ResultCode") val resultCode: Int,
    @SerializedName("ResultString") val resultString: String
)
