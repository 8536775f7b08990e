package com.quanetro.serialtool.models

/**
 * One charger type; Id is the value sent as TypeId.
 */
data class Data(
    val Description: String,
    val Id: Int,
    val Type: String
)
