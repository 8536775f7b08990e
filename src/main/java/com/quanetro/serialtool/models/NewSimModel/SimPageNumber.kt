/*
 * Gson model carrying PageNumber, IccId and Ip under the capitalized annotated keys.
 */
package com.quanetro.serialtool.models.NewSimModel

import com.google.gson.annotations.SerializedName

data class SimPageNumber(
    @SerializedName("PageNumber") val pageNumber: Int,
    @SerializedName("IccId") val iccId: String,
    @SerializedName("Ip") val ip: String
)
