/*
 * Holds a lead id, date and info text, with no JSON key annotations.
 */
package dev.android.create_and_assign.models

data class LeadListModel (
    val LeadId : Number,
    val Date : String,
    val Info : String,
)
