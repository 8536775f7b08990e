/*
 * Response envelope where ResultCode and ResultString wrap a DataX payload under the "Data" key.
 */
package com.quanetro.serialtool.models.NewSimModel

import com.google.gson.annotations.SerializedName

data class SimDetailedResponse(
    @SerializedName("Data") val data: DataX,
    @SerializedName("ResultCode") val resultCode: Int,
    @SerializedName("ResultString") val resultString: String
)
