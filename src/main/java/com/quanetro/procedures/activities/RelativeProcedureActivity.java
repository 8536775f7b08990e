/*
 * Reuses the whole procedure screen and changes only where the job card comes from and what
 * closing does.
 */
package com.quanetro.procedures.activities;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.RelativeJobCardHolder;

/**
 * A related job card shown read-only: the procedure screen on the card that RelatedJobCardActivity
 * put in RelativeJobCardHolder. The view-only flag it was opened with is cleared when it closes.
 */
public class RelativeProcedureActivity extends ProcedureActivity {

    @Override
    protected JobCard getHeldJobCard() {
        // The card comes from the shared holder, not the intent, so the holder must be filled
        // before this activity starts.
        return RelativeJobCardHolder.getInstance().getJobCard();
    }

    @Override
    public void finish() {
        // Cleared before super.finish so that screens shown after this one are not left read-only.
        Preferences.setIsViewOnly(this, false);
        super.finish();
    }
}
