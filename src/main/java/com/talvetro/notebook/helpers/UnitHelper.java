/*
 * Converts dip to pixels using the display density.
 */
package com.talvetro.notebook.helpers;

import android.content.Context;

/**
 * dip 与像素的换算
 */
public class UnitHelper {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getPixelFromDip(Context context, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
        // which gives 5.
        return (int) (dip * getDensity(context) + 0.5f);
    }
}
