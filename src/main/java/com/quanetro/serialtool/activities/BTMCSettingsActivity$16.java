package com.quanetro.serialtool.activities;

import android.content.DialogInterface;

/**
 * Click listener that only closes the dialog it is attached to, leaving the settings screen
 * unchanged.
 */
class BTMCSettingsActivity$16 implements DialogInterface.OnClickListener {
    final BTMCSettingsActivity activity;

    BTMCSettingsActivity$16(BTMCSettingsActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
