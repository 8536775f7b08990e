/*
 * Ties a runtime connectivity receiver to the job's lifetime: onStartJob registers it once, and
 * onStopJob or onDestroy unregister it through the same helper. The receiver publishes every
 * change it sees, then compares it with mIsNetworkOn to decide whether to restart uploads.
 */
package com.quanetro.procedures.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import co.quanetro.apputils.Network;

import com.quanetro.procedures.managers.UploadJobCardManager;
import com.quanetro.procedures.models.NetworkState;
import com.quanetro.procedures.utilities.RxBus;

/**
 * Connectivity watch for API 24 and up, where the manifest's CONNECTIVITY_CHANGE no longer reaches
 * BackgroundBroadcastReceiver. While the job runs, each connectivity change posts a NetworkState on
 * the RxBus, and a return of the network restarts the job card upload through afterBoot.
 */
public class NetworkSchedulerService extends JobService {

    private ConnectivityReceiver mConnectivityReceiver;
    // Null until the first broadcast, which only records the state.
    private Boolean mIsNetworkOn;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("NetworkScheduler", "Job started");
        // The null check keeps a restarted job from registering a second receiver.
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = new ConnectivityReceiver();
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The job stays running so the receiver keeps listening.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("NetworkScheduler", "Job stopped");
        unregisterConnectivityReceiver();
        // Returning true asks the scheduler to reschedule the job, so the watch resumes after
        // being stopped.
        return true;
    }

    @Override
    public void onDestroy() {
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    private void unregisterConnectivityReceiver() {
        // The null guard lets both onStopJob and onDestroy call this; unregistering a receiver
        // that is not registered would throw.
        if (mConnectivityReceiver != null) {
            unregisterReceiver(mConnectivityReceiver);
            mConnectivityReceiver = null;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NetworkScheduler", "connectivity change");
            // The network counts as on only when the Network helpers report it both enabled and
            // available.
            boolean isNetworkOn = Network.isNetworkEnabled(context) && Network.isNetworkAvailable(context);
            NetworkState networkState = new NetworkState();
            networkState.setNetworkOn(isNetworkOn);
            RxBus.send(networkState);

            // An upload restart needs a recorded false and a new true. A true after true, or a
            // true on the first broadcast, does not trigger one.
            if (isNetworkOn && mIsNetworkOn != null && !mIsNetworkOn) {
                new UploadJobCardManager().afterBoot(context, true);
            }
            // Stored after the check so that the comparison above uses the previous state.
            mIsNetworkOn = isNetworkOn;
        }
    }
}
