/*
 * Returns the current screen width in pixels, as reported by the given context's resource display
 * metrics.
 */
package com.ralneza.android.memo.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtil {

    public static int getScreenWidth(final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.widthPixels;
    }
}
