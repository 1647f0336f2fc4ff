/*
 * Turns runtime-permission results into calls to two empty hooks, onPermissionGranted and
 * onPermissionDenied, which subclasses override. The result's request code picks the handling, and
 * only the first entry of grantResults decides between grant and denial.
 */
package com.ralneza.android.memo.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import com.ralneza.android.memo.util.PermissionDialog;
import com.ralneza.android.memo.util.PermissionUtil;

public class BasePermissionActivity extends AppCompatActivity {

    private static final String TAG = BasePermissionActivity.class.getSimpleName();

    /**
     * Empty hook for subclasses; it receives the same request code that arrived in
     * onRequestPermissionsResult.
     */
    public void onPermissionGranted (int requestCode ) {

    }

    public void onPermissionDenied (int requestCode ) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array fires neither hook.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 666:
                    // For 666, and for 668 below, a denial calls onPermissionDenied only when
                    // PermissionUtil.shouldShowRationale returns true for the matching permission.
                    // Otherwise PermissionDialog is shown and the subclass gets no callback.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        if (!PermissionUtil.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            PermissionDialog.showPermissionDialog(this);
                        } else {
                            onPermissionDenied(requestCode);
                        }
                    } else {
                        onPermissionGranted(requestCode);
                    }
                    break;
                // Codes 667 and 669 map straight to a hook, with no rationale check.
                case 667:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(requestCode);
                    } else {
                        onPermissionDenied(requestCode);
                    }
                    break;
                case 668:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        if (!PermissionUtil.shouldShowRationale(this, Manifest.permission.RECORD_AUDIO)) {
                            PermissionDialog.showPermissionDialog(this);
                        } else {
                            onPermissionDenied(requestCode);
                        }
                    } else {
                        onPermissionGranted(requestCode);
                    }
                    break;
                case 669:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(requestCode);
                    } else {
                        onPermissionDenied(requestCode);
                    }
                    break;
                // Other request codes are ignored.
                default:
            }
        }
    }

}
