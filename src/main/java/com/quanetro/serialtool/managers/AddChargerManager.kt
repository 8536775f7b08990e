/*
 * Sends a batch of new chargers to the server and reports the outcome to a listener, tagged with
 * the caller's id. addChargers reads the user id and token from Preferences, builds the REST
 * client with them and enqueues the call asynchronously. The raw JSON body is parsed into
 * ResponseAddCharger with Gson. Every failure path reports an empty error string, so callers can
 * tell failed requests apart only by id.
 */
package com.quanetro.serialtool.managers

import android.content.Context
import co.quanetro.apputils.Preferences
import com.quanetro.procedures.managers.WebHookManager
import com.quanetro.serialtool.models.AddChargerData
import com.quanetro.serialtool.models.PostAddCharger
import com.quanetro.serialtool.models.ResponseAddCharger
import com.quanetro.serialtool.restservices.RestClientKotlin
import com.google.gson.Gson
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddChargerManager {
    private var context: Context? = null
    fun addChargers(context: Context, postAddCharger: PostAddCharger, addChargerListener: AddChargerListener, id: Int) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val token2 = Preferences.getToken_2(context)
        val loginCallback = RestClientKotlin.getClient(token2, userId).addChargers(postAddCharger)
        loginCallback.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful && response.body() != null) {
                    val gson = Gson()
                    // The body is read as a raw JsonElement and mapped here, so the same element
                    // can also be forwarded as text to the webhook below.
                    val responseAddCharger: ResponseAddCharger = gson.fromJson(response.body(), ResponseAddCharger::class.java)
                    if (responseAddCharger.ResultCode == 200) {
                        // The webhook gets the serialized request and the raw response whenever
                        // ResultCode is 200, even if the Data check below then reports an error.
                        WebHookManager.sendAddChargerResponseToWebHook(gson.toJson(postAddCharger), response.body().toString(), "Add Charger Response", Preferences.getUserName(context))
                        // A 200 result with null or empty Data still counts as failure; for
                        // example, a body of ResultCode 200 and Data [] calls onAddChargerError.
                        if (responseAddCharger?.Data != null && !responseAddCharger.Data.isEmpty()) {
                            addChargerListener.onAddChargerSuccess(responseAddCharger.Data, id)
                        } else {
                            addChargerListener.onAddChargerError("", id)
                        }
                    } else {
                        addChargerListener.onAddChargerError("", id)
                    }
                } else {
                    addChargerListener.onAddChargerError("", id)
                }
            }

            // Network errors and conversion exceptions arrive here and are reported the same way
            // as server-side failures.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                addChargerListener.onAddChargerError("", id)
            }
        })
    }

    interface AddChargerListener {
        fun onAddChargerSuccess(addedChargerList: List<AddChargerData>, id: Int)
        fun onAddChargerError(error: String, id: Int)
    }
}
