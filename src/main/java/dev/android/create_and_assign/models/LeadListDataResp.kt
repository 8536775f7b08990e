package dev.android.create_and_assign.models

import java.io.Serializable

/**
 * Serializable, so a whole lead list response can be passed between screens intact.
 */
data class LeadListDataResp(
    val ResultCode: Int,
    val ResultString: String,
    val Data: List<LeadListDataModel>
) : Serializable
