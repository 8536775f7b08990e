/*
 * Builds a Retrofit service for the SIM and charger endpoints, and every request it sends carries
 * the login token, role id, language and platform headers. Each interface method returns a Call,
 * so the caller chooses between execute and enqueue. The companion's path constants are joined to
 * the base URL, and the {key} and {newPlanName} parts are filled from the method arguments.
 */
package com.quanetro.serialtool.restservices

import co.quanetro.apputils.Methods

import com.quanetro.serialtool.models.DataModel
import com.quanetro.serialtool.models.GetChargerTypeModel
import com.quanetro.serialtool.models.NewSimModel.SimDetailedResponse
import com.quanetro.serialtool.models.NewSimModel.SimListNewResp
import com.quanetro.serialtool.models.NewSimModel.SimPageNumber
import com.quanetro.serialtool.models.PostAddCharger
import com.quanetro.serialtool.models.SimAllResponseModel
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

class RestClientKotlin {
    interface SimApiService {
        /**
         * Retrofit fills {key} from simId, so simId "123" requests get_sim_details/123 relative to
         * the base URL.
         */
        @GET(GET_SIM_DETAILS +"{key}")
        fun getSimDetails(@Path("key") simId : String) : Call<DataModel<SimAllResponseModel>>

        /**
         * This uses the same endpoint as getSimDetails, but Gson maps the body straight into
         * SimDetailedResponse instead of the DataModel wrapper.
         */
        @GET(GET_SIM_DETAILS +"{key}")
        fun getSimDetailNew(@Path("key") phoneNumber : String) : Call<SimDetailedResponse>


        @GET(ACTIVATE_SIM + "{key}")
        fun activateSim(@Path("key") simId: String): Call<DataModel<SimAllResponseModel>>

        @GET(CHANGE_PLAN + "{key}/{newPlanName}")
        fun activatePlan(@Path("key") simId: String, @Path("newPlanName") planName: String): Call<DataModel<SimAllResponseModel>>

        @GET(INITIAL_ACTIVATION + "{key}/{newPlanName}")
        fun initialActivationSim(@Path("key") simId: String, @Path("newPlanName") planName: String): Call<DataModel<SimAllResponseModel>>

        @GET(SUSPEND_SIM + "{key}")
        fun suspendSim(@Path("key") simId: String): Call<DataModel<SimAllResponseModel>>

        @GET(RESET_SIM + "{key}")
        fun resetSim(@Path("key") simId: String): Call<DataModel<SimAllResponseModel>>

        @GET(GET_ALL_SIMS)
        fun getAllSims(): Call<DataModel<SimAllResponseModel>>

        @GET(GET_CHARGER_TYPES)
        fun getChargerTypes(): Call<GetChargerTypeModel>

        /**
         * The Gson converter serializes the body to JSON, and the reply stays an untyped
         * JsonElement.
         */
        @POST(ADD_CHARGERS)
        fun addChargers(@Body postAddCharger: PostAddCharger): Call<JsonElement>

        @POST(SearchSIMCardByPaginated)
        fun getSimAllNew(@Body pageNumber: SimPageNumber): Call<SimListNewResp>
    }

    companion object {

        /**
         * The paths have no leading slash, so Retrofit resolves them under the base URL's own path
         * rather than the host root.
         */
        private const val GET_SIM_DETAILS = "get_sim_details/"
        private const val ACTIVATE_SIM = "activate/"
        private const val SUSPEND_SIM = "suspend/"
        private const val RESET_SIM = "reset_sim/"
        private const val GET_ALL_SIMS = "get_sim_details_all"



        private const val INITIAL_ACTIVATION = "initial_activation/"
        private const val CHANGE_PLAN = "change_plan/"


        private const val GET_CHARGER_TYPES = "GetChargerTypes"
        private const val ADD_CHARGERS = "AddCharger"

        private const val SearchSIMCardByPaginated = "SearchSIMCardByPaginated"


        /**
         * Each call builds a new OkHttpClient and Retrofit, and the interceptor captures key and
         * userid, so a changed token needs a fresh getClient call.
         */
        fun getClient(key: String, userid: String): SimApiService {

            var currentLang = Locale.getDefault().language
            // Hebrew may be reported as the legacy code iw or as he, and both become he; any other
            // language, such as fr, falls back to en.
            when (currentLang) {
                "iw", "he" -> currentLang = "he"
                else -> currentLang = "en"
            }

            // Date fields are read and written in this pattern, with a numeric zone offset such as
            // +0200.
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create()

            // Connect, write and read each allow 45 seconds before the call fails with a timeout.
            val client = OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val original = chain.request()
                    // OkHttp requests are immutable, so the headers go on a rebuilt copy, and the
                    // chain proceeds with that copy.
                    val requestBuilder = original.newBuilder()
                        .addHeader("LoginToken", key)
                        .addHeader("RoleId", userid)
                        .addHeader("Lang", currentLang)
                        .addHeader("Platform", "Android")
                        .addHeader("Content-Type", "application/json")
                    val request = requestBuilder.build()
                    chain.proceed(request)
                }.build()
            val retrofit = Retrofit.Builder()
                .baseUrl(Methods.getbasUrl()) // Base URL
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson)) // GSON converter
                .build()

            return retrofit.create(SimApiService::class.java)
        }
    }
}
