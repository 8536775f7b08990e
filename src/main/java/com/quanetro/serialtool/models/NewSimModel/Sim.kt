package com.quanetro.serialtool.models.NewSimModel

/**
 * Every field defaults to an empty string, so a Sim can be built with no arguments.
 */
data class Sim(
    val IccId: String = "",
    val Ip: String = "",
    val Phone: String = ""
)
