/*
 * Search request with no annotations, so default Gson naming uses SearchOption and SearchValue as
 * keys.
 */
package dev.android.create_and_assign.models

data class PostCustomerSearch(
    val SearchOption: Int,
    val SearchValue: String,
)
