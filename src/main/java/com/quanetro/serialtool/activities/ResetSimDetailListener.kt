/*
 * Reports the result of a SIM reset. Success and error both hide the loader and show a short toast
 * with the matching string. Neither touches the SIM record, the bottom sheet or checkApiBoolean,
 * and the simId, id and error arguments are not read.
 */
package com.quanetro.serialtool.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.quanetro.serialtool.R
import com.quanetro.serialtool.managers.SimTestManager

internal class ResetSimDetailListener(private val loaderSimDetails: RelativeLayout, private val activity: SimTestActivity) : SimTestManager.ResetSimListener {
    override fun onResetSimSuccess(simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(
            activity, activity.getString(R.string.app_reset_api_success), Toast.LENGTH_SHORT
        ).show()
    }

    override fun onResetSimError(error: String, simId: String, id: Int) {
        loaderSimDetails.visibility = View.GONE
        Toast.makeText(
            activity, activity.getString(R.string.app_sim_reset_fail), Toast.LENGTH_SHORT
        ).show()
    }

}
