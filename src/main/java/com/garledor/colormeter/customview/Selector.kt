package com.garledor.colormeter.customview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A labelled card that a tap selects through its [SelectorGroup]. The selected one has a thick
 * orange border. Taps are ignored while it is not clickable or not enabled.
 */
open class Selector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    var groupTag = ""
        private set
    private var group: SelectorGroup? = null
    protected var cardColor = Color.TRANSPARENT

    /** The view's tag (android:tag). */
    val selectorTag: String get() = tag?.toString() ?: ""

    init {
        gravity = Gravity.CENTER
        isClickable = true
        refresh()
    }

    fun setGroup(groupTag: String, group: SelectorGroup) {
        this.groupTag = groupTag
        this.group = group
    }

    override fun performClick(): Boolean {
        if (!isClickable || !isEnabled) return false
        super.performClick()
        group?.setSelected(true, this)
        return true
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        refresh()
    }

    protected fun refresh() {
        val dp = resources.displayMetrics.density
        background = GradientDrawable().apply {
            setColor(cardColor)
            cornerRadius = 4 * dp
            if (isSelected) setStroke((3 * dp).toInt(), Color.rgb(0xff, 0x57, 0x22))
            else setStroke(dp.toInt().coerceAtLeast(1), Color.GRAY)
        }
    }
}

/** A layer's card, filled with that layer's colour. */
class LayerSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Selector(context, attrs) {
    /** [color] is "#rrggbb". */
    fun setCardBackgroundColor(color: String) {
        cardColor = Color.parseColor(color)
        refresh()
    }
}
