package com.quanetro.serialtool.activities;

import android.content.DialogInterface;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.TempLimit;

/**
 * Click listener that resets the temperature-limit editor to a single blank row and deactivates
 * its action buttons.
 */
class BTMCSettingsActivity$17 implements DialogInterface.OnClickListener {
    final BTMCSettingsActivity activity;

    BTMCSettingsActivity$17(BTMCSettingsActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Clears the correction highlight on both input fields before the list is rebuilt.
        activity.correctValues(R.id.etnTemp, 0, R.drawable.round_etn_correct_temp);
        activity.correctValues(R.id.etnCurrent, 0, R.drawable.round_etn_correct_temp);
        activity.tempLimits.clear();
        TempLimit tempLimit = new TempLimit();
        tempLimit.setTemp("");
        tempLimit.setCurrent("");
        // The list always ends with exactly one entry, so the adapter never shows an empty editor.
        activity.tempLimits.add(tempLimit);
        activity.tempLimitAdapter.updateList(activity.tempLimits);
        activity.buttonAct(R.drawable.round_btn_inactive_temp, "save");
        activity.buttonAct(R.drawable.round_btn_inactive_temp, "reset");
        activity.buttonAct(R.drawable.round_btn_inactive_temp, "minus");
        activity.buttonAct(R.drawable.round_btn_inactive_temp, "plus");
        // 8 is View.GONE, so the error banner is hidden.
        activity.rel_layout_err.setVisibility(8);
        // The list holds one entry here, so this check always passes and the plus control is
        // shown; 0 is View.VISIBLE.
        if (activity.tempLimits.size() < 7) {
            activity.tvn_plus.setVisibility(0);
        }
    }
}
