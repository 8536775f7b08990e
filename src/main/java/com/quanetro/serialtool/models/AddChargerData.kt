/*
 * One charger entry returned after adding, with Gson mapping capitalized JSON keys to camelCase.
 */
package com.quanetro.serialtool.models

import com.google.gson.annotations.SerializedName

data class AddChargerData(
    var ICCID: String,
    val PCBSerialNumber: String,
    @SerializedName("Serial") val serial: String,
    @SerializedName("Status") var status: Boolean,
    @SerializedName("TypeId") val typeId: Int
)
