/*
 * Holds one lead record parsed from JSON keys through @SerializedName. Only leadType is var, so it
 * alone can be reassigned after parsing.
 */
package dev.android.create_and_assign.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LeadListDataModel(
    @SerializedName("LeadId") val leadId: Int,
    @SerializedName("CreatedOn") val createdOn: String,
    @SerializedName("Status") val status: String,
    @SerializedName("LeadType") var leadType: String,
    @SerializedName("Address") val address: String,
    @SerializedName("Owner") val owner: String,
) : Serializable
