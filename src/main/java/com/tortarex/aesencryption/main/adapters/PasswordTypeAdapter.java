/*
 * Wraps a fixed array of password-type labels as list rows, one row per label.
 */
package com.tortarex.aesencryption.main.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the password-type sheet. The row layout is a single text view, which ArrayAdapter fills
 * with each type's label.
 */
public class PasswordTypeAdapter extends ArrayAdapter<String> {

    /**
     * The array's order is the row order, so position n shows passwordTypes[n].
     */
    public PasswordTypeAdapter(Context context, int layoutRes, String[] passwordTypes) {
        super(context, layoutRes, passwordTypes);
    }
}
