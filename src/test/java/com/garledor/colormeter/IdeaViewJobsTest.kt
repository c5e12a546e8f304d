/*
 * Runs the idea view's jobs end to end under Robolectric, driving IdeaViewActivity and its dialog
 * through IdeaViewTestSupport's helpers: showing the view with a schema and layer points, tapping
 * and dragging on the picture, sending broadcasts and waiting for pixel hues. Each test checks
 * what a user would see, such as hues, view states, toasts and recorded requests.
 */
package com.garledor.colormeter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.haoge.easyandroid.easy.EasyPermissions
import com.kongzue.dialog.util.DialogSettings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, each run from IdeaViewActivity as its users run it. */
@RunWith(RobolectricTestRunner::class)
class IdeaViewJobsTest : IdeaViewTestSupport() {
    private val points = arrayOf("0.1,0.2", "0.3,0.4", "0.5,0.6", "0.7,0.8")

    /**
     * Checks that the shown picture keeps its 4:3 shape, with width over height within 0.01 of
     * 40/30, and fills more than 90 percent of the scroll view's height.
     */
    private fun assertScaledToContent() {
        val picture = shown()!!
        assertEquals(40f / 30f, picture.width.toFloat() / picture.height, 0.01f)
        assertTrue(picture.height > 0.9f * binding.nestedScrollView.height)
    }

    @Test
    fun job1StartBringsUpBridgeReceiverAndOpenCv() {
        // At start-up the bridge has a WebView, one registered receiver listens for both the show
        // and the RGB actions, the dialog library's style is set, and OpenCV's native library
        // loads.
        assertNotNull(activity.bridge.webView)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.intentFilter.hasAction("ACTION_SHOW_IDEA_VIEW") && it.intentFilter.hasAction("ACTION_IDEA_RGB") })
        assertEquals(DialogSettings.STYLE.STYLE_IOS, DialogSettings.style)
        assertTrue(OpenCVHelper.ensureLoaded())
    }

    @Test
    fun job2TryingViewRecoloursTheMaskedLayers() {
        // Schema 0 with four points recolours each masked layer: hues 0, 120, 240 and 60 are
        // checked at x 20, 130, 240 and 350 on row 20.
        showIdeaView(0, points)
        waitForHue(20, 20, 0f)
        waitForHue(130, 20, 120f)
        waitForHue(240, 20, 240f)
        waitForHue(350, 20, 60f)
        // the picture is scaled to fill the content area's height; the unmasked half keeps its grey
        assertScaledToContent()
        assertEquals(0f, hsvAt(20, 250)[1])
        val dot = binding.imageButtonLayerPoint2
        assertEquals(View.VISIBLE, dot.visibility)
        // The dot's left edge sits at 0.3 of the room it can move in; for example, a 400 px area
        // and a 40 px dot give 108 px, checked within 1.5 px.
        assertEquals(0.3f * (binding.constraintLayoutImgContent.width - dot.width), dot.left.toFloat(), 1.5f)
    }

    @Test
    fun job3LayerLimitedViewSelectsTheFirstEnabledLayer() {
        // In schema 3 with these points, the magic tool is off, the first card cannot be clicked,
        // and the second card and tab are chosen.
        showIdeaView(3, arrayOf("0.1,0.2", "-1,0.4", "-1,0.6", "0.7,0.8"))
        waitForHue(130, 20, 120f)
        assertFalse(binding.toolSelectorMagic.isEnabled)
        assertTrue(binding.layerSelectorSecond.isSelected)
        assertEquals(1, binding.tabLayout.selectedTabPosition)
        assertFalse(binding.layerSelectorOne.isClickable)
        assertEquals(View.VISIBLE, binding.tabLayout.visibility)
    }

    @Test
    fun job4EditorShowsTheGalleryImageScaled() {
        // The editor shows the gallery picture scaled, hides the select-image button and waits for
        // (20, 20) to have no hue.
        openEditor()
        assertScaledToContent()
        assertEquals(View.GONE, binding.imageButtonSelectImage.visibility)
        waitForHue(20, 20, null)
    }

    @Test
    fun job5CameraAsksPermissionThenShowsThePhoto() {
        // Schema 2 without pictures first starts the permission activity; granting CAMERA there
        // leads to a capture intent with request code 10 whose output uri uses the fileprovider
        // authority.
        showIdeaView(2, pictures = null)
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(EasyPermissions.PermissionActivity::class.java.name, ask.component!!.className)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildActivity(EasyPermissions.PermissionActivity::class.java, ask).setup().get()
            .onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(10, camera.requestCode)
        val uri = camera.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        // The test writes the JPEG into the cache file named by the uri's last segment and returns
        // RESULT_OK; the photo counts as shown once it is wider than 40 px.
        File(activity.cacheDir, uri.lastPathSegment!!).outputStream()
            .use { picture().first.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil("photo shown") { (shown()?.width ?: 0) > 40 }
    }

    @Test
    fun job6MagicFillRecoloursTheTappedRegionAndFollowsTheTolerance() {
        openEditor()
        // A magic tap at (50, 50) fills a region that reaches (50, 250) but not (130, 50), which
        // keeps saturation 0.
        tap(50, 50)
        waitForHue(50, 250, 0f)
        assertEquals(0f, hsvAt(130, 50)[1])
        // Progress 20 is the top of the 0-20 tolerance range; the wider fill then reaches (330,
        // 50).
        binding.seekBar.progress = 20
        waitForHue(330, 50, 0f)
    }

    @Test
    fun job7PenPaintsAndEraserRestores() {
        openEditor()
        openMore() // saving renders the full-size picture, the pen still draws on the preview
        clickMore(0)
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Saved" }
        binding.toolSelectorPen.performClick()
        drag(300 to 100, 330 to 100)
        drag(300 to 200, 330 to 200) // a second stroke, not joined to the first
        waitForHue(315, 200, 0f)
        waitForHue(315, 100, 0f)
        // (315, 150) lies between the two strokes; saturation 0 there shows that they were not
        // joined into one line.
        assertEquals(0f, hsvAt(315, 150)[1])
        val grey = shown()!!.getPixel(315, 150)
        binding.toolSelectorClear.performClick()
        drag(315 to 100, 316 to 100)
        waitForHue(315, 100, null)
        assertEquals(grey, shown()!!.getPixel(315, 100))
    }

    @Test
    fun job8TabsDotsAndToolsSelect() {
        showIdeaView(0, points)
        waitForHue(20, 20, 0f)
        // Each layer keeps its own seek bar value: 4 is set on layer one, the third layer shows
        // its start value of 10, and layer one shows 4 again.
        binding.seekBar.progress = 4
        binding.layerSelectorThird.performClick()
        assertEquals(2, binding.tabLayout.selectedTabPosition)
        assertEquals(R.drawable.ic_layer_position_select,
            shadowOf(binding.imageButtonLayerPoint3.drawable).createdFromResId)
        assertEquals(10, binding.seekBar.progress)
        binding.imageButtonLayerPoint1.performClick()
        assertTrue(binding.layerSelectorOne.isSelected)
        assertEquals(4, binding.seekBar.progress)
        binding.toolSelectorPen.performClick()
        assertEquals("Pen", binding.textViewToolTitle.text)
        // With the pen chosen, the scroll view refuses a touch, so drawing does not scroll the
        // picture.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        assertFalse(binding.nestedScrollView.onTouchEvent(down))
        binding.switchLayerPosition.isChecked = false
        assertEquals(View.GONE, binding.imageButtonLayerPoint1.visibility)
        binding.imageButtonColor.performClick()
        settle()
        showIdeaView(0, points)
        settle()
        assertFalse(binding.switchLayerPosition.isChecked) // reopened as it was left
        assertEquals(View.GONE, binding.imageButtonLayerPoint1.visibility)
    }

    @Test
    fun job9MeasuredColourGoesToTheSelectedLayer() {
        showIdeaView(0, points)
        waitForHue(20, 20, 0f)
        // The measured 0,128,255 goes to the selected layer. Its hue is 60 × (4 − 128/255), about
        // 210, and the layer's card becomes 0xff0080ff.
        send("ACTION_IDEA_RGB") { putExtra("color", "0,128,255"); putExtra("message", "Measured") }
        waitForHue(20, 20, 210f)
        assertEquals("Measured", ShadowToast.getTextOfLatestToast())
        assertEquals(0xff0080ff.toInt(), (binding.layerSelectorOne.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
        binding.imageButtonColor.performClick()
        settle()
        // The show broadcast carries the translate texts and a setColor of 255,0,255, which is
        // magenta, hue 300.
        send("ACTION_SHOW_IDEA_VIEW") { putExtra("translate", translateBean()); putExtra("setColor", "255,0,255") }
        waitForHue(20, 20, 300f) // the picked colour, on the reopened dialog
    }

    @Test
    fun job10ConnectionWaitsOrClosesKeepingState() {
        send("ACTION_IS_CONNECTED") { putExtra("connectState", false) } // no dialog yet: nothing to close
        showIdeaView(0, points)
        waitForHue(20, 20, 0f)
        // When connected, the dialog stays up and request 6 is recorded.
        send("ACTION_IS_CONNECTED") { putExtra("connectState", true) }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(6), requests())
        // When disconnected, the dialog closes but the saved preview bitmap is kept for a later
        // showing.
        send("ACTION_IS_CONNECTED") { putExtra("connectState", false) }
        settle()
        assertFalse(dialogOpen)
        assertNotNull(IdeaViewSaveData.previewBitmap)
        send("ACTION_IS_CONNECTED") { putExtra("connectState", false) } // already closed: the kept state stays
        assertNotNull(IdeaViewSaveData.previewBitmap)
    }

    @Test
    fun job11ToolbarSendsRequests() {
        openEditor()
        // After measure, select-image and match, the recorded requests are 5 then 7. Select-image
        // starts an activity for result with code 4, the last result carries the colour [255, 0,
        // 0], and the dialog is closed.
        binding.imageButtonMeasure.performClick()
        binding.imageButtonSelectImage.performClick()
        assertEquals(4, shadowOf(activity).nextStartedActivityForResult.requestCode)
        binding.imageButtonMatch.performClick()
        settle()
        assertEquals(listOf(5, 7), requests())
        assertArrayEquals(intArrayOf(255, 0, 0), RecordingPlugin.results.last().second!!.getIntArrayExtra("color"))
        assertFalse(dialogOpen)
    }

    @Test
    fun job12SaveAsColourMatchStoresItAndSendsRequest11() {
        // Layer 0 fills the region at (50, 50) red, then layer 1 fills the same region green;
        // saving as a colour match closes the dialog and sends request 11.
        openEditor()
        tap(50, 50)
        waitForHue(50, 50, 0f)
        binding.layerSelectorSecond.performClick()
        tap(50, 50) // the same region again, now for layer 1
        waitForHue(50, 50, 120f)
        openMore()
        clickMore(1)
        waitUntil("request 11") { requests() == listOf(11) }
        assertFalse(dialogOpen)
        val data = colorMatch()
        // layerArray holds each layer's r, g and b; colorArray marks the two filled layers with
        // [-1, -1] and the two unused ones with [-2, -2].
        assertEquals(listOf(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0), data.layerArray.flatMap { it.toList() })
        assertEquals(listOf(-1, -1, -1, -1, -2, -2, -2, -2), data.colorArray.flatMap { it.toList() })
        val image = Base64.decode(data.imageData, Base64.DEFAULT)
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.size).width)
        val maskBytes = Base64.decode(data.maskImageData, Base64.DEFAULT)
        val mask = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes.size)
        assertEquals(Color.GREEN, mask.getPixel(5, 15)) // the layer of the last fill there
        assertEquals(Color.BLACK, mask.getPixel(35, 15)) // never filled
    }

    @Test
    fun job13ClosingKeepsStateAndTheBackKeyDoesNotClose() {
        // A fill and the pen choice survive closing: reopening with schema 1 and no pictures shows
        // the red region and the pen title.
        openEditor()
        tap(50, 50)
        waitForHue(50, 50, 0f)
        binding.toolSelectorPen.performClick()
        binding.imageButtonColor.performClick()
        settle()
        assertFalse(dialogOpen)
        showIdeaView(1, pictures = null)
        waitForHue(50, 50, 0f)
        assertEquals("Pen", binding.textViewToolTitle.text)
        binding.toolSelectorMagic.performClick()
        tap(130, 50)
        waitForHue(130, 50, 0f)
        assertEquals(0f, hsvAt(50, 50)[0])
        // A full back press, down then up, leaves the dialog open and starts no activity.
        dialog.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
        assertTrue(dialogOpen)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        controller.configurationChange(Configuration(activity.resources.configuration)
            .apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        settle()
        assertTrue(dialogOpen) // turning the device keeps the dialog as it is
        waitForHue(130, 50, 0f)
        controller.recreate() // as after the system ended the app in the background
        settle()
        // After recreation the dialog is gone, and showing schema 0 again recolours (20, 20) red.
        assertFalse(dialogOpen)
        showIdeaView(0)
        waitForHue(20, 20, 0f)
    }
}
