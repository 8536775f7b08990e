/*
 * Holds one SIM's details as a SugarRecord row, filled from JSON by Gson through the annotated
 * keys, alongside four request-tracking fields set in code. When Gson is built to honour @Expose,
 * only the ten annotated fields are read or written and the request fields stay local. The extra
 * get/set functions expose the same values under separate JVM names.
 */
package com.quanetro.dbmodule.dbmodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.orm.SugarRecord

/**
 * SugarRecord persists each of these properties as a table column.
 */
class SimDetailsModel : SugarRecord() {

    @Expose
    @SerializedName("msisdn")
    var msisdn: String = ""

    @Expose
    @SerializedName("apn")
    var apn: String = ""

    @Expose
    @SerializedName("consumerPlan")
    var consumerPlan: String = ""

    @Expose
    @SerializedName("customer")
    var customer: String = ""

    @Expose
    @SerializedName("esn")
    var esn: String = ""

    @Expose
    @SerializedName("iccid")
    var iccid: String = ""

    /**
     * Only imsi is nullable, so readers must handle a missing value here.
     */
    @Expose
    @SerializedName("imsi")
    var imsi: String? = ""

    @Expose
    @SerializedName("simType")
    var simType: String = ""

    @Expose
    @SerializedName("status")
    var status: String = ""

    /**
     * The JSON key ipAddress is stored under the property simIpAddress.
     */
    @Expose
    @SerializedName("ipAddress")
    var simIpAddress: String = ""

    var requestType: String = ""
    var apiCallStatus: String = ""
    /**
     * A value of 0 means the time has not been recorded yet.
     */
    var requestStartTime: Long = 0L
    var requestCompleteTime: Long = 0L

    // Java-style accessors that SimTestActivity calls; their JVM names differ from the property
    // accessors' so both can exist.
    @JvmName("simIpAddressOf")
    fun getSimIpAddress(): String = simIpAddress

    @JvmName("statusOf")
    fun getStatus(): String = status

    @JvmName("requestTypeOf")
    fun getRequestType(): String = requestType

    @JvmName("requestStartTimeOf")
    fun getRequestStartTime(): Long = requestStartTime

    @JvmName("requestCompleteTimeOf")
    fun getRequestCompleteTime(): Long = requestCompleteTime

    /**
     * Named requestCompleteTimeTo so it does not clash with the property's own setter signature.
     */
    @JvmName("requestCompleteTimeTo")
    fun setRequestCompleteTime(time: Long) {
        requestCompleteTime = time
    }

}
