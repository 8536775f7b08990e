/*
 * One charger type entry, mapped from capitalized JSON keys by Gson.
 */
package com.quanetro.serialtool.models

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("Description") val description: String,
    @SerializedName("Id") val id: Int,
    @SerializedName("Type") val type: String
)
