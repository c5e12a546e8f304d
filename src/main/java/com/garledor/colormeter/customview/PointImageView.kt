/*
 * An image view sized to its bitmap's pixels, so a touch at view (x, y) falls on bitmap pixel (x,
 * y); it also holds a list of points.
 */
package com.garledor.colormeter.customview

import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Shows its bitmap at the bitmap's pixel size, so view coordinates are bitmap pixels. */
class PointImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    val points: MutableList<PointF> = mutableListOf()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        // The measure specs are ignored, so the view may be larger than its parent.
        if (bitmap == null) super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else setMeasuredDimension(bitmap.width, bitmap.height)
    }
}
