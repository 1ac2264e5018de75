/*
 * Turns the screen on through a wake lock kept in a static field, so all instances share one lock.
 * acquire releases any lock still held before it creates a new one, so repeated calls replace the
 * lock rather than stack it, and the static release lets any code drop it.
 */
package com.valmerel.encoreseoul2018c.GCM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class WakeUpScreen {

    private static PowerManager.WakeLock wakeLock = null;

    @SuppressLint("Wakelock")
    public void acquire(Context context, long duration) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        release();
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP +
                        PowerManager.FULL_WAKE_LOCK +
                        PowerManager.ON_AFTER_RELEASE
                , context.getClass().getName());
        // A positive duration gives a timed lock that the system drops after that many
        // milliseconds; zero or a negative value holds it until release is called.
        if (duration > 0) {
            wakeLock.acquire(duration);

        } else {
            wakeLock.acquire();

        }
    }


    @SuppressLint("Wakelock")
    public void acquire(Context context) {
        acquire(context, 0);
    }

    /**
     * Does nothing if no lock was ever created or it is no longer held, so acquire can call it
     * before the first lock exists.
     */
    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();

        }
    }

}
