/*
 * Pairs a numeric search option with the text to search for.
 */
package dev.android.create_and_assign.models

data class CustomerSearchModel(
    val SearchOption: Number,
    val SearchValue: String
)
