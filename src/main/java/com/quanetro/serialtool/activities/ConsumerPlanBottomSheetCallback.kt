/*
 * Keeps the consumer-plan bottom sheet open. Each time a drag starts, the behavior is set back to
 * STATE_EXPANDED, so the user cannot drag the sheet closed. Slide events are ignored.
 */
package com.quanetro.serialtool.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ConsumerPlanBottomSheetCallback internal constructor(private val bottomSheetBehavior: BottomSheetBehavior<View>) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // Dragging snaps the sheet back to expanded
        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
}
