/*
 * Starts a consumer-plan change when a plan is picked: it shows the SIM-details loader, then asks
 * a new SimTestManager to activate that plan for the SIM's msisdn. The outcome goes to an
 * ActivatePlanDetailListener, which hides the loader again and, on success, updates planTv and
 * simDetailsModel.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.managers.SimTestManager

internal class ActivatePlanClickListener(
    private val loaderSimDetails: RelativeLayout,
    private val activity: SimTestActivity,
    private val simDetails: SimDetailsModel,
    private val planTv: TextViewCustom,
    private val simDetailsModel: SimDetailsModel
) : SimTestActivity.OnConsumerPlanChangeListener {
    override fun onConsumerPlanClicked(plan: String) {
        loaderSimDetails.visibility = View.VISIBLE
        val simTestManager = SimTestManager()
        simTestManager.activatePlan(
            activity, simDetails.msisdn, plan, ActivatePlanDetailListener(
                activity, loaderSimDetails, planTv, plan, simDetailsModel
            ), 300
        )
    }

}
