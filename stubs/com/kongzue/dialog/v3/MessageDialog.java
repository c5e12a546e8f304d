// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.kongzue.dialog.util.BaseDialog;

/** An OK/cancel dialog; a listener returning true keeps it open. */
public class MessageDialog extends BaseDialog {
    public interface OnDialogButtonClickListener {
        boolean onClick(BaseDialog baseDialog, View v);
    }

    private final AlertDialog dialog;
    private OnDialogButtonClickListener okListener, cancelListener;

    private MessageDialog(Context context, String title, String message, String okText, String cancelText) {
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(okText, null).setNegativeButton(cancelText, null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> click(okListener, v));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> click(cancelListener, v));
    }

    public static MessageDialog show(Context context, String title, String message, String okText, String cancelText) {
        return new MessageDialog(context, title, message, okText, cancelText);
    }

    public MessageDialog setOkButton(OnDialogButtonClickListener listener) {
        okListener = listener;
        return this;
    }

    public MessageDialog setCancelButton(OnDialogButtonClickListener listener) {
        cancelListener = listener;
        return this;
    }

    private void click(OnDialogButtonClickListener listener, View v) {
        if (listener == null || !listener.onClick(this, v)) dialog.dismiss();
    }
}
