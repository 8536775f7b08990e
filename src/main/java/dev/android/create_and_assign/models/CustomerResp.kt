package dev.android.create_and_assign.models

/**
 * Wraps a customer list with a result code and message; Data's type is List.
 */
data class CustomerResp(
    val ResultCode: Number,
    val ResultString: String,
    val Data: List<CustomerModel>
)
