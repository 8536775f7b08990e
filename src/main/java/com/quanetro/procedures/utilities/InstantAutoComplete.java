/*
 * Lets the auto-complete filter on any input, even an empty field, so its suggestions can open
 * before the user types.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters with any text, even none, so its drop-down can show the
 * whole list before anything is typed.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true bypasses the threshold, so filtering and the drop-down are allowed with zero
     * characters.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
