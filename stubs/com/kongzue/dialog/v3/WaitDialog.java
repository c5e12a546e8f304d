// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.v3;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** One progress dialog at a time; callable from any thread, it works on the main thread. */
public class WaitDialog {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void show(Context context, String text) {
        onMain(() -> {
            close();
            dialog = new ProgressDialog(context);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    public static void dismiss() {
        onMain(WaitDialog::close);
    }

    public static void dismiss(int millis) {
        MAIN.postDelayed(WaitDialog::close, millis);
    }

    private static void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
