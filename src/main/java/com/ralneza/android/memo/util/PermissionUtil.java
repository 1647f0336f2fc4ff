/*
 * Wraps ActivityCompat.shouldShowRequestPermissionRationale, which is true after an earlier denial
 * unless the user chose not to be asked again.
 */
package com.ralneza.android.memo.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    /**
     * Checks if user ever rejects requested permission
     */
    public static boolean shouldShowRationale(final Activity activity, final String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
