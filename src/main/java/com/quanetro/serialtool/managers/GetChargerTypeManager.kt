/*
 * Fetches the list of charger types from the server and passes it, or an error, to a listener
 * together with the caller's id. The user id and token from Preferences configure the REST client,
 * and the call runs asynchronously with Retrofit converting the body to GetChargerTypeModel. Only
 * a 200 result with a non-empty list counts as success.
 */
package com.quanetro.serialtool.managers

import android.content.Context
import co.quanetro.apputils.Preferences
import com.quanetro.serialtool.models.Data
import com.quanetro.serialtool.models.GetChargerTypeModel
import com.quanetro.serialtool.restservices.RestClientKotlin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetChargerTypeManager {
    private var context: Context? = null
    fun getChargerTypes(context: Context, chargerTypeListener: GetChargerTypeListener, id: Int) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val token2 = Preferences.getToken_2(context)
        val loginCallback = RestClientKotlin.getClient(token2, userId).getChargerTypes()
        loginCallback.enqueue(object : Callback<GetChargerTypeModel> {
            override fun onResponse(call: Call<GetChargerTypeModel>, response: Response<GetChargerTypeModel>) {
                if (response.isSuccessful && response.body() != null) {
                    // Data is checked for null even though it is declared non-null, because Gson
                    // can fill a missing field with null.
                    if (response.body()?.Data != null && response.body()?.ResultCode == 200 && response.body()?.Data != null && response.body()?.Data!!.isNotEmpty()) {
                        chargerTypeListener.onGetChargerTypeSuccess(response.body()?.Data!!, id)
                    } else {
                        // A non-200 result code is reported back; an empty list is not
                        chargerTypeListener.onGetChargerTypeError(if (response.body()?.Data != null && response.body()?.ResultCode != 200) response.body()?.ResultCode.toString() else "", id)
                    }
                } else {
                    // An unsuccessful HTTP status or empty body gives an empty error string, the
                    // same as transport failures.
                    chargerTypeListener.onGetChargerTypeError("", id)
                }
            }

            override fun onFailure(call: Call<GetChargerTypeModel>, t: Throwable) {
                chargerTypeListener.onGetChargerTypeError("", id)
            }
        })
    }


    interface GetChargerTypeListener {
        fun onGetChargerTypeSuccess(chargerList: List<Data>, id: Int)
        fun onGetChargerTypeError(error: String, id: Int)
    }
}
