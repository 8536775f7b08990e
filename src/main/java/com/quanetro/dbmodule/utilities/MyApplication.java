/*
 * Sets up process-wide services in onCreate in a fixed order and closes the database in
 * onTerminate. getWorkManagerConfiguration is what WorkManager reads when it builds itself from
 * this Application through Configuration.Provider. BleApplication keeps one lazily built
 * BleManager behind synchronized static methods, so every caller gets the same instance until
 * deInit disconnects and drops it.
 */
package com.quanetro.dbmodule.utilities;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.jaldatro.module.bluetoothmodule.BleManager;
import com.orm.SugarContext;

import co.quanetro.apputils.Methods;

/**
 * The application: opens the Sugar ORM database before any screen, starts Firebase, gives the
 * server addresses their context, configures WorkManager on first use, and holds the one BLE
 * manager of the app.
 */
public class MyApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Sugar is started in Application.onCreate, which runs before any activity's onCreate, so
        // screens can query records from their first lifecycle call.
        SugarContext.init(this);
        Methods.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager's JobScheduler jobs take ids from 1000 on: the app's own job (the network
        // watch) has id 0.
        return new Configuration.Builder().setJobSchedulerJobIdRange(1000, 20000).build();
    }

    /**
     * The BLE manager shared by every Bluetooth screen; deInit drops it so the next screen starts
     * from a new one.
     */
    public static class BleApplication {
        private static BleManager manager;

        public static synchronized BleManager getManager() {
            // The null check runs under the class lock, so two threads calling at the same moment
            // still end up with one manager.
            if (manager == null) {
                manager = new BleManager();
            }
            return manager;
        }

        public static synchronized void deInit() {
            if (manager != null) {
                // The manager is disconnected before the reference is dropped so that the old one
                // is not left connected, and the next getManager builds a fresh one.
                manager.disconnect();
                manager = null;
            }
        }
    }
}
