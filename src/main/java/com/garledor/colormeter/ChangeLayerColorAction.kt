package com.garledor.colormeter

import android.widget.Toast

/**
 * Gives the selected layer the measured colour ("r,g,b") and redraws its selector card and the
 * picture: from the mask in schemas 0 and 3, else from the existing fills. A non-null message is
 * shown in any case.
 */
fun changeLayerColorAction(color: String?, dialog: IdeaViewDialog, message: String?) {
    if (color != null) {
        dialog.getSelectLayer()?.color = dialog.parseColor(color)
        dialog.refreshLayerColor()
        if (dialog.schemaCode == 0 || dialog.schemaCode == 3) dialog.refreshStablePreview() else dialog.refreshPreview(true)
    }
    message?.let { Toast.makeText(dialog.mContext, it, Toast.LENGTH_SHORT).show() }
}
