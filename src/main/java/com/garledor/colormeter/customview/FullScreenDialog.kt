package com.garledor.colormeter.customview

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.garledor.colormeter.R

/** A DialogFragment whose window fills the screen, with no title. */
open class FullScreenDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An AppCompat theme, which the TabLayout in the dialog's layout requires.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
