/*
 * Reads the default display's density once through the window manager and caches it. It also
 * derives a 28-dp icon size in pixels from that density.
 */
package com.ralneza.android.memo.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralneza.android.memo.NoteApplication;

public abstract class DensityUtil {

    /**
     * Float.MAX_VALUE marks the density as not yet read; -1 does the same for the icon size.
     */
    private static float cachedDensity = Float.MAX_VALUE;

    private static int cachedIconSize = -1;

    public static float getDensity() {
        synchronized (DensityUtil.class) {
            if (cachedDensity == Float.MAX_VALUE) {
                final DisplayMetrics metrics = getDisplayMetrics();
                cachedDensity = metrics.density;
            }

            return cachedDensity;
        }
    }

    public static int getIconSizePx() {
        if (cachedIconSize == -1) {
            // 28 dp times density, rounded: density 1.5 gives 42 px and 2.0 gives 56.
            cachedIconSize = Math.round(getDensity() * 28.0F);
        }

        return cachedIconSize;
    }

    private static DisplayMetrics getDisplayMetrics() {
        // Uses the application context, so no activity is needed.
        final WindowManager wm = (WindowManager) NoteApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics adjustedDisplayMetrics = new DisplayMetrics();
        display.getMetrics(adjustedDisplayMetrics);

        return adjustedDisplayMetrics;
    }

}
