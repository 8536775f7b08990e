/*
 * With no @SerializedName, Gson by default matches these exact property names.
 */
package com.quanetro.serialtool.models.NewSimModel

data class DataX(
    val simDetail: List<SimDetail>,
    val status: String,
    val statusCode: Int,
    val statusDesc: String
)
