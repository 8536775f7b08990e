/*
 * Starts the first activation of a SIM once the user picks a plan. It shows the loader and calls
 * SimTestManager.initialActivation with the SIM's msisdn and the chosen plan. Results go to
 * InitialActivationDetailListener, which hides the loader and, on success, records the request.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.serialtool.managers.SimTestManager

internal class InitialActivationClickListener(private val loaderSimDetails: RelativeLayout, private val activity: SimTestActivity, private val simDetails: SimDetailsModel, private val simDetailsModel: SimDetailsModel) : SimTestActivity.OnConsumerPlanChangeListener {
    override fun onConsumerPlanClicked(plan: String) {
        loaderSimDetails.visibility = View.VISIBLE
        val simTestManager = SimTestManager()
        simTestManager.initialActivation(
            activity, simDetails.msisdn, plan, InitialActivationDetailListener(
                loaderSimDetails, activity, simDetails, simDetailsModel
            ), 600
        )
    }

}
