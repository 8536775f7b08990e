/*
 * Add-charger response envelope; success needs ResultCode 200 and non-empty Data.
 */
package com.quanetro.serialtool.models

data class ResponseAddCharger(
    val Data: List<AddChargerData>,
    val ResultCode: Int,
    val ResultString: String
)
