/*
 * Lead list reply: an Int result code, a message and the lead rows. Both it and its rows are
 * Serializable.
 */
package dev.android.create_and_assign.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LeadListDataResp(
    @SerializedName("ResultCode") val resultCode: Int,
    @SerializedName("ResultString") val resultString: String,
    @SerializedName("Data") val data: List<LeadListDataModel>
) : Serializable
