package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (crash reporting is a service that is not rebuilt here): does nothing.
 */
public class Fabric {

    /**
     * Ignores the kits and returns nothing, unlike Fabric, which sets them up and returns its
     * instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
