package dev.android.create_and_assign.models

import java.io.Serializable

/**
 * Serializable lets a customer travel in an Intent or Bundle; property names mirror the payload's
 * keys.
 */
data class CustomerModel(
    val CustomerId: Number,
    val FirstName: String,
    val LastName: String,
    val Mobile: String,
    val Address: String,
): Serializable
