package com.quanetro.serialtool.models.NewSimModel

/**
 * Payload of SimListNewResp; TotalCount is a separate field, not derived from Sims.size.
 */
data class Data(
    val Sims: List<Sim>,
    val TotalCount: Int
)
