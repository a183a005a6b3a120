package com.talvetro.login.api;

import android.content.Context;

public class Configuration {
    public static final boolean DEBUG_VERSION = false;

    /**
     * Tag to use in logs.
     */
    public static final String TAG = "DGC";

    /**
     * Tag to use in logs for thread messages.
     */
    public static final String TAG_THREAD = TAG + "Thread";

    /**
     * Screen density factor to use in devices.
     */
    private static boolean sDensityResolved = false;

    private static float sDensity = -1f;

    /**
     * Gets the screen density factor, normalized to medium resolution (1.5).
     *
     * @param context context used to read the display metrics
     * @return the normalized density factor
     */
    public static float getDensity(Context context) {
        // The value is computed once from the first context passed in. Later calls return the
        // cached value and ignore their context.
        float density = sDensity;
        if (sDensityResolved == false) {
            density = context.getResources().getDisplayMetrics().density / 1.5f;
            sDensity = density;
            sDensityResolved = true;
        }
        return density;
    }

    public static void trackThread(String methodName) {
    }

}
