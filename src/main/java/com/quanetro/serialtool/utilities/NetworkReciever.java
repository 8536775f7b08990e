package com.quanetro.serialtool.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.quanetro.apputils.Network;

/**
 * Registered at run time for CONNECTIVITY_ACTION; tells its listener whether a connection is up
 * after each change.
 */
public class NetworkReciever extends BroadcastReceiver {

    public interface NetworkReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    private final NetworkReceiverListener listener;

    public NetworkReciever(NetworkReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetworkConnectionChanged(Network.isNetworkEnabled(context) && Network.isNetworkAvailable(context));
        }
    }
}
