package com.welradex.eminem_song3.eminem;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's measures that the column count of a grid follows.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return true when the screen is wider than it is high: the columns then follow the width
     */
    static boolean shouldAdjustColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * @return the width of the screen upright, in pixels, which the preferred column count is meant for
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
