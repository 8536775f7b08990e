/*
 * One SIM's IccId, Ip and Phone; since every parameter has a default, absent JSON keys keep their
 * defaults.
 */
package com.quanetro.serialtool.models.NewSimModel

import com.google.gson.annotations.SerializedName

data class Sim(
    @SerializedName("IccId") val iccId: String = "",
    @SerializedName("Ip") val ip: String = "",
    @SerializedName("Phone") val phone: String = ""
)
