package dev.android.create_and_assign.models

import java.io.Serializable

/**
 * LeadType is var, so it can change after creation, unlike every other field here.
 */
data class LeadListDataModel(
    val LeadId: Int,
    val CreatedOn: String,
    val Status: String,
    var LeadType: String,
    val Address: String,
    val Owner: String,
) : Serializable
