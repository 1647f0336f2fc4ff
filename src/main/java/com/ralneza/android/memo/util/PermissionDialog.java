/*
 * Shows a non-cancelable alert with the app name and a permission message. The close button only
 * dismisses it. The other button opens the system app-details settings screen, where permissions
 * can be granted by hand.
 */
package com.ralneza.android.memo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralneza.android.memo.R;

public class PermissionDialog {

    public static void showPermissionDialog(final Context context) {
        // setTheme changes the theme of the passed context itself before the builder reads it, so
        // the dialog gets the light device-default dialog style.
        context.setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.permission_dialog_setting)
                .setNegativeButton(R.string.permission_dialog_close, null)
                .setPositiveButton(R.string.permission_dialog_goto_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // go to app setting
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The settings screen opened is the one for the package named in
                                // this URI.
                                final Uri uri = Uri.fromParts("package",
                                        "com.fihtdc.memo", null);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }

                        })
                .setCancelable(false).show();
    }

}
