/*
 * Wraps the SIM endpoints of the REST client in asynchronous Retrofit calls and reports each
 * outcome through a listener interface nested in this class. Every operation reads the user id and
 * token from Preferences, builds a client with them, enqueues one call, and turns each callback
 * into one success or error call on the listener. The older operations apply the same nested
 * checks: HTTP success, then non-null body, then non-null data, then a data statusCode of 200. A
 * non-200 status reaches the error callback as its string, and the other failures arrive as an
 * empty string. newSimDataCall keeps page state in defaultList between calls, and the caller's id
 * is handed back unchanged so results can be matched to requests.
 */
package com.quanetro.serialtool.managers

import android.content.Context
import android.util.Log
import co.quanetro.apputils.Preferences
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.serialtool.models.DataModel
import com.quanetro.serialtool.models.SimAllResponseModel
import com.quanetro.serialtool.models.NewSimModel.Sim
import com.quanetro.serialtool.models.NewSimModel.SimDetail
import com.quanetro.serialtool.models.NewSimModel.SimDetailedResponse
import com.quanetro.serialtool.models.NewSimModel.SimListNewResp
import com.quanetro.serialtool.models.NewSimModel.SimPageNumber
import com.quanetro.serialtool.restservices.RestClientKotlin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instances hold state, because defaultList carries rows from one newSimDataCall to the next, so a
 * paged list should keep using the same instance.
 */
class SimTestManager {

    private var context: Context? = null
    private var page: String = ""
    private val limit = 20
    /**
     * Rebuilt on every newSimDataCall: it is cleared, refilled from the caller's rows, then
     * extended with the fetched page. The listener gets this same object, not a copy, so the next
     * call clears whatever list the caller was given.
     */
    private var defaultList: MutableList<Sim> = ArrayList()

    /**
     * Fetches every SIM and delivers the whole list. An empty or missing simList counts as an
     * error with an empty message, so the success callback never sees an empty list.
     */
    fun getAllSims(context: Context, simTestListener: SimTestListener, id: Int) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).getAllSims().enqueue(object : Callback<DataModel<SimAllResponseModel>> {
            override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                // A transport failure such as no network or a timeout gives the same empty error
                // string as a malformed response, so callers cannot tell the two apart by the
                // message.
                simTestListener.onGetAllSimDetailsError("", id)
                Log.e("sim Manager", "getAll sim error  " + t.localizedMessage ?: "error")
            }

            override fun onResponse(
                call: Call<DataModel<SimAllResponseModel>>,
                response: Response<DataModel<SimAllResponseModel>>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    if (response.body()?.data != null) {
                        // A null statusCode fails this test and goes to the else branch. There
                        // Kotlin's nullable toString produces the text "null", so a missing code
                        // reaches the listener as error "null", while a status of 404 arrives as
                        // "404".
                        if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                            // The non-null check on the left runs first, so the `!!` on
                            // isNotEmpty() only sees a list that exists.
                            if (response.body()?.data?.simList != null && response.body()?.data?.simList?.isNotEmpty()!!) {
                                val simList = response.body()?.data?.simList
                                simTestListener.onGetAllSimDetailSuccess(simList!!, id)
                            } else {
                                simTestListener.onGetAllSimDetailsError("", id)
                            }
                        } else {
                            simTestListener.onGetAllSimDetailsError(
                                response.body()?.data?.statusCode.toString(),
                                id
                            )
                        }
                    } else {
                        simTestListener.onGetAllSimDetailsError("", id)
                    }

                } else {
                    simTestListener.onGetAllSimDetailsError("", id)
                }
            }

        })
    }


    /**
     * Sends simID together with the plan string. On success the listener gets back the simID the
     * caller passed in, not anything read from the response, and the response's simList is
     * ignored.
     */
    fun activatePlan(
        context: Context,
        simID: String,
        plan: String,
        activatePlanListener: ActivatePlanListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).activatePlan(simID, plan)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "activatePlan error  " + t.localizedMessage ?: "error")
                    activatePlanListener.onActivationError("", id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                // Only statusCode 200 in the body's data counts as success,
                                // whatever the HTTP status of the response was, provided it was
                                // successful.
                                activatePlanListener.onActivationSuccess(simID, id)
                            } else {
                                activatePlanListener.onActivationError(
                                    response.body()?.data?.statusCode.toString(),
                                    id
                                )
                            }
                        } else {
                            activatePlanListener.onActivationError("", id)
                        }

                    } else {
                        activatePlanListener.onActivationError("", id)
                    }

                }

            })
    }

    /**
     * Unlike the other operation listeners, the error callback here does not receive the simID, so
     * callers must track it through id.
     */
    interface ActivatePlanListener {
        fun onActivationSuccess(simId: String, id: Int)
        fun onActivationError(error: String, id: Int)
    }


    /**
     * Activates the SIM with the given simID. Both the success and the error callbacks echo simID
     * and id, so one listener can follow several SIMs at once.
     */
    fun activateSim(

        context: Context,
        simID: String,
        activateSimListener: ActivateSimListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).activateSim(simID)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "activateSim error  " + t.localizedMessage ?: "error")
                    activateSimListener.onActivateSimError("", simID, id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                activateSimListener.onActivateSimSuccess(simID, id)
                            } else {
                                activateSimListener.onActivateSimError(
                                    response.body()?.data?.statusCode.toString(),
                                    simID, id
                                )
                            }
                        } else {
                            activateSimListener.onActivateSimError("", simID, id)
                        }

                    } else {
                        activateSimListener.onActivateSimError("", simID, id)
                    }

                }

            })
    }

    interface ActivateSimListener {
        fun onActivateSimSuccess(simId: String, id: Int)
        fun onActivateSimError(error: String, simId: String, id: Int)
    }


    /**
     * Suspends the SIM with the given simID, using the same status rules as activateSim: only
     * statusCode 200 succeeds, and any other code reaches the listener as its string.
     */
    fun suspendSim(

        context: Context,
        simID: String,
        suspendSimListener: SuspendSimListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).suspendSim(simID)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "suspendSim error  " + t.localizedMessage ?: "error")
                    suspendSimListener.onSuspendSimError("", simID, id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                suspendSimListener.onSuspendSimSuccess(simID, id)
                            } else {
                                suspendSimListener.onSuspendSimError(
                                    response.body()?.data?.statusCode.toString(),
                                    simID, id
                                )
                            }
                        } else {
                            suspendSimListener.onSuspendSimError("", simID, id)
                        }

                    } else {
                        suspendSimListener.onSuspendSimError("", simID, id)
                    }
                }

            })
    }

    interface SuspendSimListener {
        fun onSuspendSimSuccess(simId: String, id: Int)
        fun onSuspendSimError(error: String, simId: String, id: Int)
    }

    /**
     * Resets the SIM with the given simID. The outcome is judged only by the status code, and
     * nothing in the response body beyond data.statusCode is read.
     */
    fun resetSim(

        context: Context,
        simID: String,
        resetSimListener: ResetSimListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).resetSim(simID)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "reset Sim error  " + t.localizedMessage ?: "error")
                    resetSimListener.onResetSimError("", simID, id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                resetSimListener.onResetSimSuccess(simID, id)
                            } else {
                                resetSimListener.onResetSimError(
                                    response.body()?.data?.statusCode.toString(),
                                    simID, id
                                )
                            }
                        } else {
                            resetSimListener.onResetSimError("", simID, id)
                        }

                    } else {
                        resetSimListener.onResetSimError("", simID, id)
                    }
                }

            })
    }

    interface ResetSimListener {
        fun onResetSimSuccess(simId: String, id: Int)
        fun onResetSimError(error: String, simId: String, id: Int)
    }


    /**
     * Sends simID and plan to the initial-activation endpoint. Callbacks follow the same pattern
     * as activateSim: success echoes simID and id, and a non-200 status is passed as its string.
     */
    fun initialActivation(

        context: Context,
        simID: String,
        plan: String,
        initialActivationListener: InitialActivationListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).initialActivationSim(simID, plan)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "initial activation error  " + t.localizedMessage ?: "error")
                    initialActivationListener.onInitialActivationError("", simID, id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                initialActivationListener.onInitialActivationSuccess(simID, id)
                            } else {
                                initialActivationListener.onInitialActivationError(
                                    response.body()?.data?.statusCode.toString(),
                                    simID, id
                                )
                            }
                        } else {
                            initialActivationListener.onInitialActivationError("", simID, id)
                        }

                    } else {
                        initialActivationListener.onInitialActivationError("", simID, id)
                    }

                }

            })
    }

    interface InitialActivationListener {
        fun onInitialActivationSuccess(simId: String, id: Int)
        fun onInitialActivationError(error: String, simId: String, id: Int)
    }

    /**
     * Reads one SIM through the same response model as the full listing, then delivers only
     * element 0 of simList. Any further entries are dropped, and an empty list is reported as an
     * error with an empty message.
     */
    fun getSimDetail(

        context: Context,
        simID: String,
        getSimDetailListener: GetSimDetailListener,
        id: Int
    ) {
        this.context = context
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        RestClientKotlin.getClient(userToken, userId).getSimDetails(simID)
            .enqueue(object : Callback<DataModel<SimAllResponseModel>> {
                override fun onFailure(call: Call<DataModel<SimAllResponseModel>>, t: Throwable) {
                    Log.e("sim Manager", "getsim error  " + t.localizedMessage ?: "error")
                    getSimDetailListener.onGetSimDetailError("", simID, id)
                }

                override fun onResponse(
                    call: Call<DataModel<SimAllResponseModel>>,
                    response: Response<DataModel<SimAllResponseModel>>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.data != null) {
                            if (response.body()?.data?.statusCode != null && response.body()?.data?.statusCode == 200) {
                                if (response.body()?.data?.simList != null && response.body()?.data?.simList?.isNotEmpty()!!) {
                                    val simList = response.body()?.data?.simList
                                    // The null and emptiness checks above guarantee that index 0
                                    // exists at this point.
                                    getSimDetailListener.onGetSimDetailSuccess(simList!![0], id)
                                } else {
                                    getSimDetailListener.onGetSimDetailError("", simID, id)
                                }
                            } else {
                                getSimDetailListener.onGetSimDetailError(
                                    response.body()?.data?.statusCode.toString(),
                                    simID, id
                                )
                            }
                        } else {
                            getSimDetailListener.onGetSimDetailError("", simID, id)
                        }

                    } else {
                        getSimDetailListener.onGetSimDetailError("", simID, id)
                    }

                }

            })
    }

    interface GetSimDetailListener {
        fun onGetSimDetailSuccess(simDetailsModel: SimDetailsModel, id: Int)
        fun onGetSimDetailError(error: String, simId: String, id: Int)
    }

    /**
     * The success callback receives the ArrayList of SimDetailsModel taken directly from the
     * response, and id echoes the value passed to getAllSims.
     */
    interface SimTestListener {
        fun onGetAllSimDetailSuccess(simList: ArrayList<SimDetailsModel>, id: Int)
        fun onGetAllSimDetailsError(error: String, id: Int)
    }

    /**
     * Loads one page and appends it to the rows the caller already shows. For example, with 20
     * rows in mList and a page of 20 SIMs, defaultList ends with 40 entries. The listener then
     * receives that list, 40 as uiListCount, and the server's totalCount.
     */
    fun newSimDataCall(
        context: Context,
        listener: SimListListnerNew,
        pageNumber: SimPageNumber,
        mList: MutableList<Sim>,
    ) {

        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        // mList is copied before defaultList is cleared. A caller that passes back the list it
        // received from the listener is passing defaultList itself, and clearing it first would
        // also empty mList and drop every earlier row.
        val previousRows = ArrayList(mList)
        defaultList.clear()
        defaultList.addAll(previousRows)
        RestClientKotlin.getClient(userToken, userId).getSimAllNew(pageNumber).enqueue(object : Callback<SimListNewResp> {
            override fun onResponse(call: Call<SimListNewResp>, response: Response<SimListNewResp>) {
                if (response.isSuccessful) {
                    // A 200 resultCode with an empty or null sims list falls through to
                    // onGetListEmpty rather than to the failure callback, which marks the end of
                    // the data.
                    if (response.body() != null && response.body()!!.resultCode == 200 && response.body()?.data != null && !response.body()!!.data.sims.isNullOrEmpty()) {
                                // Only the new page is added here, because the earlier rows were
                                // already copied into defaultList before the request was sent.
                                defaultList.addAll(response.body()!!.data.sims)
                                listener.onGetSimDetailSuccessNew(defaultList, defaultList.size, response.body()!!.data.totalCount)

                    } else {
                        // The empty callback returns the caller's own list, not defaultList. The
                        // rows are the same, but the object is a different one.
                        listener.onGetListEmpty(mList)
                    }
                } else {
                    // An HTTP error passes true no matter which page was requested, while a
                    // transport failure below passes true only for page 1.
                    listener.onGetSimDetailFailedNew(true)
                }
            }

            override fun onFailure(call: Call<SimListNewResp>, t: Throwable) {
                // A failure on the first page is flagged as true so the caller can tell it apart
                // from a failure while loading a later page.
                if(pageNumber.pageNumber == 1){
                    listener.onGetSimDetailFailedNew(true)
                }else {
                    listener.onGetSimDetailFailedNew(false)
                }

            }

        })
    }

    /**
     * isFirstEmpty is true on transport failure of page 1 and on any non-successful HTTP response;
     * it is false only for transport failures on later pages.
     */
    interface SimListListnerNew {
        fun onGetSimDetailSuccessNew(
            simList: MutableList<Sim>,
            uiListCount: Int,
            totalCount: Int
        )

        fun onGetSimDetailFailedNew(isFirstEmpty: Boolean)

        fun onGetListEmpty(mList: MutableList<Sim>)
    }

    /**
     * Looks up details by the phone string passed in clickedItemPhone. The full simDetail list
     * goes to the listener, and every failure path calls the same argument-free callback.
     */
    fun getSimDetailsNew(
        clickedItemPhone: String,
        context: Context,
        listener: SimDetailedListenerNew
    ) {
        val userId = Preferences.getUserId(context)
        val userToken = Preferences.getToken_2(context)
        val getSimDetailAPI =
            RestClientKotlin.getClient(userToken, userId).getSimDetailNew(clickedItemPhone);
        Log.d("roleId", userId)
        Log.d("clickedItemPhone:", clickedItemPhone)
        getSimDetailAPI.enqueue(object : Callback<SimDetailedResponse> {
            override fun onResponse(call: Call<SimDetailedResponse>, response: Response<SimDetailedResponse>) {
                // end_time holds the time the request was sent and start_time the time the
                // response arrived, so the subtraction gives received minus sent. For example, a
                // request sent at 1000 and answered at 1250 prints 250 ms.
                val end_time = response.raw().sentRequestAtMillis()
                val start_time = response.raw().receivedResponseAtMillis()
                val time_taken: Long = start_time - end_time
                println("response_time : $time_taken ms")
                if (response.isSuccessful) {
                    // Success requires a 200 resultCode and a non-empty simDetail list, and it
                    // passes the entire list, not just its first element.
                    if (response.body() != null && response.body()!!.resultCode == 200 && response.body()?.data != null && !response.body()!!.data.simDetail.isNullOrEmpty()) {
                        listener.getSimdetailedResponseSuccess(response.body()!!.data.simDetail)
                    } else {
                        listener.getSimdetailedResponsefailed()
                    }
                } else {
                    listener.getSimdetailedResponsefailed()
                }
            }

            // The Throwable is not logged or forwarded here, so a network failure looks the same
            // to the listener as an empty or rejected response.
            override fun onFailure(call: Call<SimDetailedResponse>, t: Throwable) {
                listener.getSimdetailedResponsefailed()
            }
        })
    }
    /**
     * The failure callback has no arguments, so callers must keep the requested phone number
     * themselves if they need to retry.
     */
    interface SimDetailedListenerNew {
        fun getSimdetailedResponseSuccess(simDetailsModel: List<SimDetail>)
        fun getSimdetailedResponsefailed()
    }

}
