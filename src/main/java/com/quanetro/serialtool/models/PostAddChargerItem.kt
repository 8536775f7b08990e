/*
 * One charger to register; property names serve directly as JSON keys.
 */
package com.quanetro.serialtool.models

data class PostAddChargerItem(
    val ICCID: String,
    val PCBSerialNumber: String,
    val Serial: String,
    val TypeId: Int
)
