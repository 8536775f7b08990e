package com.quanetro.serialtool.models.NewSimModel

/**
 * Groups a PageNumber with an IccId and Ip; none of them have defaults.
 */
data class SimPageNumber(
    val PageNumber: Int,
    val IccId: String,
    val Ip: String
)
