/*
 * Receives the result of a plan activation and shows it in the UI: both outcomes hide the loader
 * and show a short toast, and only success writes the new plan into planTv and
 * simDetailsModel.consumerPlan.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.R
import com.quanetro.serialtool.managers.SimTestManager

internal class ActivatePlanDetailListener(private val activity: SimTestActivity, private val loaderSimDetails: RelativeLayout, private val planTv: TextViewCustom, private val plan: String, private val simDetailsModel: SimDetailsModel) : SimTestManager.ActivatePlanListener {
    override fun onActivationSuccess(simId: String, id: Int) {
        Toast.makeText(
            activity, activity.getString(R.string.app_sim_plan_success), Toast.LENGTH_SHORT
        ).show()
        loaderSimDetails.visibility = View.GONE
        // The plan shown is the one captured at construction; the simId and id passed to this
        // callback are not read.
        planTv.text = plan
        simDetailsModel.consumerPlan = (plan)
    }

    override fun onActivationError(error: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(
            activity, activity.getString(R.string.app_sim_plan_fail), Toast.LENGTH_SHORT
        ).show()
    }

}
