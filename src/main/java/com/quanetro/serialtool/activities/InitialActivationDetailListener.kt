/*
 * Handles the outcome of an initial SIM activation. Both callbacks hide the loader and show a long
 * toast. On success with a simId equal to the displayed msisdn, it marks simDetails as an ACTIVE
 * request started now, dismisses the activity's bottom sheet and saves simDetailsModel through
 * saveAndUpdateRequest.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.serialtool.R
import com.quanetro.serialtool.managers.SimTestManager

internal class InitialActivationDetailListener(private val loaderSimDetails: RelativeLayout, private val activity: SimTestActivity, private val simDetails: SimDetailsModel, private val simDetailsModel: SimDetailsModel) : SimTestManager.InitialActivationListener {
    override fun onInitialActivationSuccess(simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(activity, R.string.app_sim_activation_success,
            Toast.LENGTH_LONG).show()
        if (simDetails.msisdn == simId) {
            simDetails.requestStartTime = System.currentTimeMillis()
            simDetails.requestType = ("ACTIVE")
            simDetails.apiCallStatus = "api_call_status_success"
            simDetails.requestCompleteTime = 0
            activity.bottomSheetDialog?.dismiss()
            activity.saveAndUpdateRequest(simDetailsModel)
        }
    }

    override fun onInitialActivationError(error: String, simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        // Here checkApiBoolean is cleared on error, whereas ActivateSimDetailListener clears it on
        // success.
        activity.checkApiBoolean = false
        Toast.makeText(activity, R.string.app_failed_to_activate_sim,
            Toast.LENGTH_LONG).show()
    }

}
