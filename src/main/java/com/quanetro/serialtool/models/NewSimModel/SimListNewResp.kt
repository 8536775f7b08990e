package com.quanetro.serialtool.models.NewSimModel

/**
 * Same outer shape as SimDetailedResponse, but Data here is the Data class.
 */
data class SimListNewResp(
    val Data: Data,
    val ResultCode: Int,
    val ResultString: String
)
