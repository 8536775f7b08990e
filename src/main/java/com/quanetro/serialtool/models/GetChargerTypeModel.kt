/*
 * Charger-type response envelope: list, numeric result code and result text.
 */
package com.quanetro.serialtool.models

data class GetChargerTypeModel(
    val Data: List<Data>,
    val ResultCode: Int,
    val ResultString: String
)
