package com.quanetro.serialtool.models.NewSimModel

/**
 * Wraps a DataX under the property Data, with ResultCode and ResultString alongside.
 */
data class SimDetailedResponse(
    val Data: DataX,
    val ResultCode: Int,
    val ResultString: String
)
