/*
 * Speeds up waits in Robolectric tests. Each round advances the main looper in steps and lets the
 * device settle briefly in real time. fastWaitFor first spends its budget at this fast pace, then
 * keeps polling every 100 ms of real time until the same number of real milliseconds has passed
 * since it began. pass() runs the fast phase with a check that never holds, to let app time go by.
 */
package com.quanetro.serialtool.activities;

import apphost.Device;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Lets the app's own delays pass quickly: its clock runs about ten times faster than real time.
 * What answers in real time (the stand-in charger on the cable or over BLE, the server) is still
 * waited for as long in real time, so that a slow or busy machine doesn't fail a wait.
 */
final class Clock {
    /**
     * A condition polled between steps. It may throw, and the throw ends the wait.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    private Clock() {
    }

    /**
     * Runs the app's clock until the check holds or the time is up, first fast, then at the pace of
     * real time until as much real time has passed; true if it held.
     */
    static boolean fastWaitFor(Device device, Check check, long appMillis) throws Exception {
        // Real elapsed time is measured from here, so the real-time phase only covers what the
        // fast phase did not already use.
        long start = System.nanoTime();
        if (pass(device, check, appMillis)) {
            return true;
        }
        while (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < appMillis) {
            if (check.holds()) {
                return true;
            }
            device.settle(100);
        }
        // One last check after the time is up, so a condition that became true during the final
        // settle still counts.
        return check.holds();
    }

    /** Lets the app's clock run fast for this long, as when waiting for the app's own timeout. */
    static void pass(Device device, long appMillis) throws Exception {
        // The check never holds, so all rounds run to the full length.
        pass(device, () -> false, appMillis);
    }

    private static boolean pass(Device device, Check check, long appMillis) throws Exception {
        // Each round counts 250 ms of app time, advances the main looper 230 ms and settles 20 ms
        // in real time. For example, 3000 gives 12 rounds. The check runs before every round and
        // once more at the end.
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
