/*
 * Gson model pairing a list of Sim records with a TotalCount value.
 */
package com.quanetro.serialtool.models.NewSimModel

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("Sims") val sims: List<Sim>,
    @SerializedName("TotalCount") val totalCount: Int
)
