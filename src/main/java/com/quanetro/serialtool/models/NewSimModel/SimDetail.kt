package com.quanetro.serialtool.models.NewSimModel

/**
 * One SIM of DataX.simDetail; the property names are the JSON keys, and any of them may be absent.
 */
data class SimDetail(
    val apn: String? = null,
    val consumerPlan: String? = null,
    val customer: String? = null,
    val iccid: String? = null,
    val ipAddress: String? = null,
    val simType: String? = null,
    val status: String? = null,
    val msisdn: String? = null,
    val esn: String? = null,
    val imsi: String? = null
)
