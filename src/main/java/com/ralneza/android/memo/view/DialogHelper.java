/*
 * Builds the memo screens' dialogs: two spinner progress dialogs that are returned unshown, and
 * three alert dialogs that are shown at once. The alert dialogs that offer a choice report it by
 * posting an empty message with a fixed code (769, 770 or 771) to the caller's Handler, so that
 * Handler must recognise those codes. The progress dialogs read their text through the given
 * Context, while the alert dialogs read theirs through AppContext.getResources(). Button colours
 * are set only after show(), because AlertDialog creates its buttons when it is shown.
 */
package com.ralneza.android.memo.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Button;

import com.ralneza.android.memo.R;
import com.ralneza.android.memo.util.AppContext;

public class DialogHelper {
    /**
     * Returns an indeterminate spinner with the generic wait message; both cancel flags are off,
     * so neither Back nor a touch outside closes it and the caller must dismiss it itself.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        return progressDialog;
    }

    /**
     * Same setup as createProgressDialog, differing only in the deleting message.
     */
    public static ProgressDialog createDeletingProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.deleting_please_wait));
        return progressDialog;
    }

    /**
     * OK only cancels the dialog; the handler argument is not used, so nothing is posted.
     */
    public static void showOverSizeError(Context context, Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(AppContext.getResources().getString(R.string.note_char_over_size_error));

        builder.setPositiveButton(AppContext.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton is called after show() because the button does not exist before the dialog is
        // shown.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(AppContext.getResources().getColor(R.color.colorSearch));
    }

    /**
     * Cancel only closes the dialog, while Delete posts code 771, which leaves the deletion itself
     * to whoever handles that message.
     */
    public static void showDeleteConfirm(Context context, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(AppContext.getResources().getString(R.string.dialog_delete_confirm_message));

        builder.setNegativeButton(AppContext.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(AppContext.getResources().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(771);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Both buttons get the same colour, one at a time, after show().
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(AppContext.getResources().getColor(R.color.colorSearch));

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(AppContext.getResources().getColor(R.color.colorSearch));
    }


    /**
     * 選擇插入圖片的方式
     */
    public static void showInsertPictureDialog(final Context context, final Handler handler) {


        // The order of items sets the reported code: index 0 (capture) posts 769 and any other
        // index (gallery) posts 770.
        final CharSequence[] items = {context.getString(R.string.dialog_insert_pic_capture),
                context.getString(R.string.dialog_insert_pic_gallery)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_insert_pic_title)).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The list closes before the message is posted, in either branch.
                            dialog.dismiss();
                            handler.sendEmptyMessage(769);
                        } else {
                            dialog.dismiss();
                            handler.sendEmptyMessage(770);
                        }
                    }
                }).create().show();
    }
}
