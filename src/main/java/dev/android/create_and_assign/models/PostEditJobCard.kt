/*
 * Edit request for the job card picked by Id, carrying its new Name and Description.
 */
package dev.android.create_and_assign.models

data class PostEditJobCard(
    val Description: String,
    val Id: Int,
    val Name: String
)
