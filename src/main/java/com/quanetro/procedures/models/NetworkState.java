/*
 * Holds a single network-on flag, which is false until setNetworkOn is called.
 */
package com.quanetro.procedures.models;

public class NetworkState {

    private boolean isNetworkOn;

    public boolean isNetworkOn() {
        return isNetworkOn;
    }

    public void setNetworkOn(boolean networkOn) {
        isNetworkOn = networkOn;
    }
}
