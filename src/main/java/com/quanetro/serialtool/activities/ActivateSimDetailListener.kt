/*
 * Handles the outcome of a SIM activation request for SimTestActivity. Both paths hide the loader
 * and show a long toast. Success also clears activity.checkApiBoolean. When the returned simId
 * matches the SIM on display, success marks simDetails as an ACTIVE request started now, closes
 * the bottom sheet and saves simDetailsModel through the activity.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.serialtool.R
import com.quanetro.serialtool.managers.SimTestManager

internal class ActivateSimDetailListener(private val loaderSimDetails: RelativeLayout, private val activity: SimTestActivity, private val simDetails: SimDetailsModel, private val simDetailsModel: SimDetailsModel) : SimTestManager.ActivateSimListener {
    override fun onActivateSimSuccess(simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        activity.checkApiBoolean = false
        Toast.makeText(activity, R.string.app_sim_activation_success,
            Toast.LENGTH_LONG).show()
        // A success for a different msisdn still shows the toast but leaves the record and the
        // sheet untouched.
        if (simDetails.msisdn == simId) {
            simDetails.requestStartTime = System.currentTimeMillis()
            simDetails.requestType = ("ACTIVE")
            simDetails.apiCallStatus = "api_call_status_success"
            simDetails.requestCompleteTime = 0
            activity.bottomSheetDialog?.dismiss()
            activity.saveAndUpdateRequest(simDetailsModel)
        }
    }

    override fun onActivateSimError(error: String, simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(activity, R.string.app_failed_to_activate_sim,
            Toast.LENGTH_LONG).show()
    }

}
