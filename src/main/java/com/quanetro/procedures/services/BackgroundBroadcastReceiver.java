/*
 * Turns app and system broadcasts into follow-up work. The app's own destroy broadcast and
 * boot-completed always call UploadJobCardManager.afterBoot, and the task-removed broadcast does
 * so only once per loading cycle. A connectivity change, on API 23 and below, publishes a
 * NetworkState carrying the current network status on RxBus.
 */
package com.quanetro.procedures.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.managers.UploadJobCardManager;
import com.quanetro.procedures.models.NetworkState;
import com.quanetro.procedures.utilities.RxBus;

public class BackgroundBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.quanetro.gnrgymultitoolapp.ondestroy")) {
                Log.i("Foreground Receiver", "On destroy get");
                new UploadJobCardManager().afterBoot(context, true);

            } else if (intent.getAction().equals("com.quanetro.gnrgymultitoolapp.ontask")) {
                Log.i("Foreground Receiver", "On task get");
                // BackgroundService sends this after its task is removed and clears the flag in
                // onCreate, so setting it here makes later task-removed broadcasts skip afterBoot
                // until the service is created again.
                Boolean isLoading = Preferences.getIsLoading(context);
                if (!isLoading) {
                    Preferences.setIsLoading(context, true);
                    new UploadJobCardManager().afterBoot(context, true);
                }
            } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                Log.i("Foreground Receiver", "On boot complete");
                new UploadJobCardManager().afterBoot(context, true);
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // On API 24 and above this branch does nothing; a network counts as on only when
                // it is both enabled and available.
                if (Build.VERSION.SDK_INT <= 23) {
                    Log.i("Foreground Receiver", "connectivity change");
                    boolean isNetworkon = Network.isNetworkEnabled(context);
                    boolean netAvail = Network.isNetworkAvailable(context);
                    if (isNetworkon && netAvail) {
                        NetworkState networkState = new NetworkState();
                        networkState.setNetworkOn(true);
                        RxBus.send(networkState);
                    } else {
                        NetworkState networkState = new NetworkState();
                        networkState.setNetworkOn(false);
                        RxBus.send(networkState);
                    }
                }
            }
        }
    }


}
