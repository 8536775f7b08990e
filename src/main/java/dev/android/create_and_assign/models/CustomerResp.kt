/*
 * Customer reply: a numeric result code and message, plus the CustomerModel records under Data.
 */
package dev.android.create_and_assign.models

import com.google.gson.annotations.SerializedName

data class CustomerResp(
    @SerializedName("ResultCode") val resultCode: Number,
    @SerializedName("ResultString") val resultString: String,
    @SerializedName("Data") val data: List<CustomerModel>
)
