/*
 * Fetches customer search results and a customer's lead list from the REST backend in the
 * background, and reports each outcome to a listener passed in by the caller. Both methods build a
 * client from the stored token and user id, then queue a Retrofit call. A reply counts as a
 * success only when its resultString is "Success" and its data is non-null. On success the list is
 * cached in a field and passed to the listener; any other outcome reaches the listener as an
 * error. Each successful reply replaces the cached list.
 */
package dev.android.create_and_assign.managers

import android.content.Context
import android.util.Log

import co.quanetro.apputils.Preferences

import dev.android.create_and_assign.R
import dev.android.create_and_assign.models.CustomerModel
import dev.android.create_and_assign.models.CustomerResp
import dev.android.create_and_assign.models.LeadListDataModel
import dev.android.create_and_assign.models.LeadListDataResp
import dev.android.create_and_assign.models.PostCustomerSearch
import dev.android.create_and_assign.restservices.RestClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomerListManager {
    /**
     * Replaced by each successful showList reply and handed straight to the listener.
     */
    private var listDefault: List<CustomerModel> = ArrayList()
    private var leadListDefault: List<LeadListDataModel> = ArrayList()

    /**
     * Callback for showList; gotEmptyList receives a localized message both for empty or
     * non-success replies and for network failures, so callers can tell them apart only by the
     * message text.
     */
    interface ListListener {
        fun sendList(cutList: List<CustomerModel>?)
        fun gotEmptyList(errMsg: String?)

    }

    /**
     * Callback for showLeadList; unlike ListListener, transport failures go to onFailureCheck with
     * no message, while non-success or null-data replies go to emptyListCheck.
     */
    interface LeadListListener {
        fun sendLeadList(ldList: List<LeadListDataModel>?)
        fun emptyListCheck(errorMessage: String?)
        fun onFailureCheck()

    }

    /**
     * Queues the search and returns at once, and the result arrives later through the listener;
     * the try/catch covers only building and queueing the call, not the callbacks.
     */
    fun showList(context: Context, listener: ListListener, searchCustmer: PostCustomerSearch) {
        try {
            val response: Call<CustomerResp> = RestClient.getClient(
                context,
                Preferences.getToken_2(context),
                Preferences.getUserId(context)
            ).getCustomerList(searchCustmer)
            response.enqueue(object : Callback<CustomerResp?> {
                override fun onResponse(call: Call<CustomerResp?>, response: Response<CustomerResp?>) {
                    // An HTTP error status yields a null body, so resultString reads as null and
                    // the reply is reported as "no results".
                    if (response.body()?.resultString == "Success" && response.body()?.data != null) {
                        listDefault = response.body()?.data!!
                        listener.sendList(listDefault)
                    } else {
                        val error = context.getString(R.string.caa_no_results)
                        listener.gotEmptyList(error)
                    }
                }

                override fun onFailure(call: Call<CustomerResp?>, t: Throwable) {
                    val error = context.getString(R.string.ErrorInResponse)
                    listener.gotEmptyList(error)
                }
            })
        } catch (e: Exception) {
            // If building the client throws, the error is only logged and the listener gets no
            // callback.
            Log.e(classname, e.toString())
        }
    }

    /**
     * Follows the same flow as showList but without a try/catch, so an exception while building
     * the client reaches the caller.
     */
    fun showLeadList(context: Context, listener: LeadListListener, customerId: Number) {
            val response: Call<LeadListDataResp> = RestClient.getClient(
                context,
                Preferences.getToken_2(context),
                Preferences.getUserId(context)
            ).getLeadList(customerId)
            response.enqueue(object : Callback<LeadListDataResp?> {
                override fun onResponse(call: Call<LeadListDataResp?>, response: Response<LeadListDataResp?>) {
                    if(response.body()?.resultString == "Success" && response.body()?.data != null){
                        leadListDefault = response.body()?.data!!
                        listener.sendLeadList(leadListDefault)
                        // The reply is logged only after the listener has received the list.
                        Log.d(classname, response.body().toString())

                    }else{
                        val error = context.getString(R.string.caa_unknown)
                        listener.emptyListCheck(error)
                    }
                }


                override fun onFailure(call: Call<LeadListDataResp?>, t: Throwable) {
                    listener.onFailureCheck()
                }
            })
    }

    companion object {
        /**
         * Tag used for this class's log lines.
         */
        private val classname = "CustomerListManager"
    }
}
