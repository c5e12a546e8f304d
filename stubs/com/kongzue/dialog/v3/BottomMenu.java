// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.content.Context;

import com.kongzue.dialog.util.DialogSettings;

import java.util.Arrays;

/** A list of titles plus a cancel entry, which only closes the menu. */
public class BottomMenu {
    public interface OnMenuItemClickListener {
        void onClick(String text, int index);
    }

    public static void show(Context context, String[] titles, OnMenuItemClickListener listener) {
        String[] items = Arrays.copyOf(titles, titles.length + 1);
        String cancel = DialogSettings.defaultCancelButtonText;
        items[titles.length] = cancel != null ? cancel : "Cancel";
        new AlertDialog.Builder(context).setItems(items, (d, which) -> {
            if (which < titles.length && listener != null) listener.onClick(titles[which], which);
        }).show();
    }
}
