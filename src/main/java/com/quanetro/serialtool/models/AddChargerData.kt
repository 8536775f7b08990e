package com.quanetro.serialtool.models

/**
 * One charger from the add reply; Status is per-charger.
 */
data class AddChargerData(
    var ICCID: String,
    val PCBSerialNumber: String,
    val Serial: String,
    var Status: Boolean,
    val TypeId: Int
)
