/*
 * Gives the status bar height for a context by passing this wrapper to Network.getStatusBarHeight.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.content.ContextWrapper;

import co.quanetro.apputils.Network;

/**
 * Wraps a context to read the status bar height of its window.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public int getStatusBarHeight() {
        return Network.getStatusBarHeight(this);
    }
}
