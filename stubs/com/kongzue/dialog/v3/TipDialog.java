// Stand-in for the Kongzue dialog library (com.kongzue.dialog, v3 API), which no registry reachable
// here serves. Only what the app calls, built on the platform's dialogs and toasts.
package com.kongzue.dialog.v3;

import android.content.Context;
import android.widget.Toast;

public class TipDialog {
    public enum TYPE { SUCCESS, ERROR }

    /** A toast with the text, or the type's name when the text is empty. */
    public static void show(Context context, String text, TYPE type) {
        Toast.makeText(context, text == null || text.isEmpty() ? type.name() : text, Toast.LENGTH_SHORT).show();
    }
}
