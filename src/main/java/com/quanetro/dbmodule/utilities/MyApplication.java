package com.quanetro.dbmodule.utilities;

import android.app.Application;

import com.jaldatro.module.bluetoothmodule.BleManager;
import com.orm.SugarContext;

import co.quanetro.apputils.Methods;

/**
 * The application: opens the Sugar ORM database before any screen, gives the server addresses
 * their context, and holds the one BLE manager of the app.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Methods.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    /**
     * The BLE manager shared by every Bluetooth screen; deInit drops it so the next screen starts
     * from a new one.
     */
    public static class BleApplication {
        private static BleManager manager;

        public static synchronized BleManager getManager() {
            if (manager == null) {
                manager = new BleManager();
            }
            return manager;
        }

        public static synchronized void deInit() {
            if (manager != null) {
                manager.disconnect();
                manager = null;
            }
        }
    }
}
