/*
 * Holds one customer record parsed from JSON. @SerializedName binds each property to a capitalized
 * key, and Serializable allows Java serialization.
 */
package dev.android.create_and_assign.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CustomerModel(
    @SerializedName("CustomerId") val customerId: Number,
    @SerializedName("FirstName") val firstName: String,
    @SerializedName("LastName") val lastName: String,
    @SerializedName("Mobile") val mobile: String,
    @SerializedName("Address") val address: String,
): Serializable
