/*
 * Handles the outcome of a SIM suspend request. Both paths hide the loader and show a toast. On
 * success with a simId equal to the displayed msisdn, it marks simDetails as a SUSPENDED request
 * started now, dismisses the bottom sheet and saves simDetailsModel through the activity.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.serialtool.R
import com.quanetro.serialtool.managers.SimTestManager

internal class SuspendSimDetailListener(private val loaderSimDetails: RelativeLayout, private val activity: SimTestActivity, private val simDetails: SimDetailsModel, private val simDetailsModel: SimDetailsModel) : SimTestManager.SuspendSimListener {
    override fun onSuspendSimSuccess(simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(activity, R.string.app_suspend_sim_successfull,
            Toast.LENGTH_LONG).show()
        if (simDetails.msisdn == simId) {
            simDetails.requestStartTime = System.currentTimeMillis()
            simDetails.requestType = ("SUSPENDED")
            simDetails.apiCallStatus = "api_call_status_success"
            simDetails.requestCompleteTime = 0
            activity.bottomSheetDialog?.dismiss()
            activity.saveAndUpdateRequest(simDetailsModel)
        }
    }

    override fun onSuspendSimError(error: String, simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        // The error path shows a short toast while success shows a long one, and the error text
        // passed in is not displayed.
        Toast.makeText(activity, activity.getString(R.string.app_suspend_failed),
            Toast.LENGTH_SHORT).show()
    }

}
