/*
 * Asks for write access to external storage on behalf of the backup service. onCreate requests it
 * at once, or first shows a rationale dialog when the system says one is due. The result callback
 * either ends the activity or, after a first plain denial, shows a dialog that can open this app's
 * system settings page. However the activity ends, onDestroy clears the shared openDialog flag and
 * notifies the lock that NoteBackupRestoreService waits on, so the waiting service thread resumes
 * only after this activity is gone.
 */
package com.ralneza.android.memo.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralneza.android.memo.R;

public class BackupPermissionRequestActivity extends Activity {

    private static final String TAG = "BackupPRActivity";

    /**
     * Static so the service can query the grant without an activity instance; true only if
     * WRITE_EXTERNAL_STORAGE is granted at the moment of the call.
     */
    public static boolean hasBackupPermission(Context context) {
        Log.i(TAG, "hasBackupPermission");
        return  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public void checkStoragePermission() {
        Log.i(TAG, "checkBackUpPermission");
        // The rationale check is true after an earlier denial where the user did not pick "don't
        // ask again". Then the explanation dialog comes first and its request uses code 1.
        // Otherwise the system prompt appears directly with code 0, which
        // onRequestPermissionsResult treats as the first attempt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRequestExternalStorageDialog();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    public void showRequestExternalStorageDialog() {
        Log.i(TAG, "showRequestExternalStorageDialog");
        // The theme is set before the builder is created because the builder takes its styling
        // from this activity's context.
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.permission_request_rationale);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message)
                .setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1 marks a request made after the rationale, and its
                                // result always finishes the activity, so no settings dialog
                                // follows it.
                                ActivityCompat.requestPermissions(
                                        BackupPermissionRequestActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        });
        // Finishing on cancel keeps the activity from sitting open with no dialog. The dialog is
        // also made non-cancelable and ignores outside touches, which leaves OK as the normal way
        // out.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        builder.setCancelable(false).show().setCanceledOnTouchOutside(false);
    }

    public void showGoSettingDialog() {
        Log.i(TAG, "showGoSettingDialog");
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.permission_dialog_setting)
                .setPositiveButton(
                        getString(R.string.permission_dialog_goto_setting), null)
                .setNegativeButton(
                        getString(R.string.permission_dialog_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishing leads to onDestroy, which releases the service thread
                                // waiting for this dialog.
                                finish();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog)dialogInterface)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the listener on the button itself replaces the dialog's default handler,
                // so tapping "go to settings" does not dismiss the dialog. The user can come back
                // from settings and still press Close.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's package name points the settings screen
                        // at this app's own details page.
                        Uri uri = Uri.fromParts(
                                "package", BackupPermissionRequestActivity.this.getPackageName(),
                                null);
                        intent.setData(uri);
                        BackupPermissionRequestActivity.this.startActivity(intent);
                    }
                });
            }
        });
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Ends the activity on any returned result, which in turn releases the service through
        // onDestroy.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkStoragePermission();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The service holds this lock from before it starts the activity until it calls wait(), so
        // this notify cannot run before the wait has begun. notify() wakes a single waiting
        // thread.
        synchronized (NoteBackupRestoreService.mBackupLock) {
            NoteBackupRestoreService.openDialog = false;
            NoteBackupRestoreService.mBackupLock.notify();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        // An empty result array is handled like a non-grant: the activity just finishes, and the
        // service checks the permission again itself.
        if (grantResults.length <= 0) {
            Log.i(TAG, "onRequestPermissionsResult grantResults.length = "
                    + grantResults.length);
            finish();
        } else {
            switch (requestCode) {
                case 0:
                    // On a first-attempt denial, the user is offered the settings route. On a
                    // grant, the activity finishes so the waiting service can proceed.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "onRequestPermissionsResult: showGoSettingDialog");
                        showGoSettingDialog();
                    } else {
                        Log.i(TAG, "onRequestPermissionsResult: finish");
                        finish();
                    }
                    break;
                case 1:
                    Log.i(TAG, "onRequestPermissionsResult: PERMISSIONS_REQUEST_AGAIN finish");
                    finish();
                    break;
                // Any other request code is ignored and the activity stays open.
                default:
            }
        }
    }
}
