/*
 * Compares the current screen width with the screen's narrower side to tell whether the screen is
 * being used wide.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for grids. A grid's base column count is made for the screen's narrower side;
 * a screen wider than that adapts its column count.
 */
public final class DisplayUtils {

    public static boolean shouldAdaptColumns(Context context) {
        // Example: a 1080x1920 portrait screen has target 1080 and width 1080, so false; turned to
        // 1920x1080 it gives 1920 > 1080, so true.
        return context.getResources().getDisplayMetrics().widthPixels > getTargetGridWidth(context);
    }

    /**
     * The grid width in pixels that a base column count is made for: the screen's narrower side.
     */
    public static int getTargetGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
