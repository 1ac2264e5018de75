package com.valmerel.encoreseoul2018c.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

/**
 * WakeUp Screen
 */
public class WakeUpScreen {

    /**
     * A separate static lock from the GCM package's WakeUpScreen. Releasing one does not release
     * the other.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Screen On
     */
    @SuppressLint("Wakelock")
    public void acquire(Context context, long duration) {


        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Releases any lock still held before the field is replaced.
        release();
        //PARTIAL_WAKE_LOCK :     CPU On,     Screen Off
        //SCREEN_DIM_WAKE_LOCK :  CPU On,     Screen Dim
        //SCREEN_BRIGHT_WAKE_LOCK : CPU On,   Screen Bright
        //FULL_WAKE_LOCK :    Key Keyboard On, Screen Bright

        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
                , context.getClass().getName());

        // A duration of 0 or less holds the lock until release() is called.
        if (duration > 0)
            wakeLock.acquire(duration);
        else{
            wakeLock.acquire();
        }

    }


    /**
     * Screen On
     */
    @SuppressLint("Wakelock")
    public void acquire(Context context) {
        acquire(context, 0);
    }

    /**
     * Screen Off
     */
    public static void release(){
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
