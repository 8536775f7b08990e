package com.quanetro.serialtool.activities;

import apphost.Device;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Lets the app's own delays pass quickly: its clock runs about ten times faster than real time. */
final class Clock {
    interface Check {
        boolean holds() throws Exception;
    }

    private Clock() {
    }

    /** Runs the app's clock until the check holds or the time is up; true if it held. */
    static boolean fastWaitFor(Device device, Check check, long appMillis) throws Exception {
        for (long done = 0; done < appMillis; done += 250) {
            if (check.holds()) {
                return true;
            }
            ShadowLooper.idleMainLooper(230, TimeUnit.MILLISECONDS);
            device.settle(20);
        }
        return check.holds();
    }
}
