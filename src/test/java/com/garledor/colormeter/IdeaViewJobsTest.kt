package com.garledor.colormeter

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdeaViewJobsTest : IdeaViewTestSupport() {
    private val dialog get() = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()
    private val binding: DialogIdeaViewBinding
        get() = androidx.databinding.DataBindingUtil.getBinding(dialog.requireView())!!
    private fun shown() = (binding.imageViewContent.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun start() {
        assertNotNull(activity.bridge)
    }

    @Test
    fun tryingViewSchema0() {
        showIdeaView(0, arrayOf("0.1,0.2", "0.3,0.4", "0.5,0.6", "0.7,0.8"))
        waitUntil("recoloured picture") { dialog.isAdded && (shown()?.width ?: 0) > 40 }
        settle()
        val bitmap = shown()!!
        val hsv = FloatArray(3)
        Color.colorToHSV(bitmap.getPixel(bitmap.width / 8, 2), hsv)
        println("size ${bitmap.width}x${bitmap.height} px ${Integer.toHexString(bitmap.getPixel(bitmap.width / 8, 2))} ${hsv.toList()}")
        Color.colorToHSV(bitmap.getPixel(bitmap.width * 3 / 8, 2), hsv)
        println("px2 ${hsv.toList()}")
        assertEquals(View.VISIBLE, binding.imageButtonLayerPoint1.visibility)
    }
}
