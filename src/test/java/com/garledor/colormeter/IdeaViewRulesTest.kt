/*
 * Tests IdeaViewDialog under Robolectric in two ways: pure helpers are reached by reflection on a
 * fresh dialog that is never shown, and the full flow is driven through the activity with
 * broadcasts, touches and the more menu from IdeaViewTestSupport. The UI tests then check the
 * outcome in IdeaViewSaveData, the shared preferences, content-resolver inserts, started
 * activities or the shown bitmap's pixel hues. IdeaViewSaveData is shared static state, released
 * only after each test, so steps inside one test see what earlier steps left behind. Strokes and
 * fills finish on a background scheduler, so assertions on them wait first.
 */
package com.garledor.colormeter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.haoge.easyandroid.easy.EasyPermissions
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths the jobs of ../shared/JOBS.md rest on. */
@RunWith(RobolectricTestRunner::class)
class IdeaViewRulesTest : IdeaViewTestSupport() {
    /** Calls a private member of a fresh, never shown IdeaViewDialog. */
    private fun call(name: String, vararg args: Any): Any? =
        IdeaViewDialog::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(IdeaViewDialog(), *args)

    /**
     * These decode mask values built by calcMaskFillValue; layerOf answers -1 when no layer is
     * stored.
     */
    private fun layerOf(value: Short) = call("calcFirstLayerIndex", value)
    private fun isFill(value: Short) = call("judgeIsFill", value)

    /**
     * With the permission granted, the stub EasyPermissions calls back true at once and starts no
     * PermissionActivity.
     */
    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** ACTION_SHOW_IDEA_VIEW as the web side sends it once the pictures are loaded. */
    private fun reshow(schema: Int?, colours: Array<String>) = send("ACTION_SHOW_IDEA_VIEW") {
        putExtra("translate", translateBean())
        // The schema extra is left out entirely when null, so a test can check how the dialog
        // treats a missing schema.
        schema?.let { putExtra("schema", it) }
        putExtra("colors", colours)
    }

    /** The activities started so far, taken off the record. */
    private fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** Waits for the strokes and fills queued so far, then delivers their results. */
    private fun drainStrokes() {
        // Schedulers.single runs its tasks one at a time in order, so once this countdown runs,
        // every stroke queued before it has finished; settle then runs the main-thread work they
        // posted.
        CountDownLatch(1).apply { Schedulers.single().scheduleDirect { countDown() } }.await()
        settle()
    }

    /**
     * Hue is taken across the 360 wrap, so 355 and 5 both count as red; saturation must also
     * exceed 0.5.
     */
    private fun assertRed(color: Int) = FloatArray(3).also { Color.colorToHSV(color, it) }
        .let { assertTrue("not red: ${it.toList()}", it[1] > 0.5f && minOf(it[0], 360 - it[0]) < 10) }

    @Test
    fun maskValueCarriesLayerInLowBitsAndFillAbove() {
        // The asserted values fit fill times 8 plus layer plus one: 2 * 8 + 2 + 1 = 19, and a
        // value of 0 reads back as layer -1.
        val value = call("calcMaskFillValue", 2, 2) as Short
        assertEquals(19.toShort(), value)
        assertEquals(2, layerOf(value))
        assertEquals(true, isFill(value))
        assertEquals(0, layerOf(call("calcMaskFillValue", 0, 1) as Short))
        assertEquals(3, layerOf(call("calcMaskFillValue", 3, 1) as Short))
        // fill value 0: the layer is kept but the pixel is not filled
        val unfilled = call("calcMaskFillValue", 1, 0) as Short
        assertEquals(1, layerOf(unfilled))
        assertEquals(false, isFill(unfilled))
        // a layer index outside 0-3 gives 0: no layer, not filled
        val outside = call("calcMaskFillValue", 4, 2) as Short
        assertEquals(0.toShort(), outside)
        assertEquals(-1, layerOf(outside))
        assertEquals(false, isFill(outside))
        // the last fills allowed (up to 8191) fill the unsigned 16-bit mask's top bit
        val late = call("calcMaskFillValue", 0, 8191) as Short
        assertEquals(0, layerOf(late))
        assertEquals(true, isFill(late))
    }

    @Test
    fun coloursConvertBetweenRgbTextAndHex() {
        // Each decimal part becomes two lowercase hex digits: 255 to ff, 0 to 00, 16 to 10.
        assertEquals("#ff0010", IdeaViewDialog().parseColor("255,0,16"))
        assertArrayEquals(intArrayOf(255, 0, 16), call("toColorValues", "#ff0010") as IntArray)
        // An eight-digit form's leading alpha byte (80) is dropped; only red, green and blue come
        // back.
        assertArrayEquals(intArrayOf(1, 2, 3), call("toColorValues", "#80010203") as IntArray)
    }

    @Test
    fun scaleImgFitsTheContentArea() {
        val dialog = IdeaViewDialog() // content area 1000 x 1000 until shown
        fun scaled(w: Int, h: Int) = dialog.scaleImg(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
            .let { listOf(it.width, it.height) }
        // The shorter side is scaled to 1000, so the longer one may overflow the area and scroll:
        // 250 to 1000 is a factor of 4, giving 2000 x 1000.
        assertEquals(listOf(2000, 1000), scaled(500, 250)) // both smaller: height fills
        assertEquals(listOf(1000, 2000), scaled(250, 500)) // both smaller: width fills
        // 2000 * 1000 / 1200 is 1666.7, which comes back as 1667.
        assertEquals(listOf(1667, 1000), scaled(2000, 1200)) // both larger: shrinks to the height
        assertEquals(listOf(1000, 2000), scaled(1200, 2400)) // both larger: shrinks to the width
        assertEquals(listOf(2400, 1000), scaled(1200, 500)) // too wide
        assertEquals(listOf(1000, 2400), scaled(500, 1200)) // too tall
        // Once any side equals 1000, no factor is applied, even though 300 is still short of the
        // area.
        assertEquals(listOf(1000, 300), scaled(1000, 300)) // a side equal: unscaled copy
    }

    @Test
    fun minusOneEnablesALayerAndNoEnabledLayerHidesTheTabs() {
        // A layer is enabled only when the first field of its entry is -1; a -1 in the second
        // field, as in the last entry, does not count.
        IdeaViewDialog().setLayersVisibility(arrayOf("-1,0.2", "0.3,0.4", "-1,0.6", "0.7,-1"))
        assertEquals(listOf(true, false, true, false), IdeaViewSaveData.layers.map { it.enable })
        // None of these points starts with -1, so every layer ends up disabled.
        showIdeaView(3, arrayOf("0.1,0.2", "0.3,0.4", "0.5,0.6", "0.7,0.8"))
        waitForHue(20, 20, 0f)
        assertEquals(View.INVISIBLE, binding.tabLayout.visibility)
        assertTrue(IdeaViewSaveData.layers.none { it.selected })
    }

    @Test
    fun schemaPicksPanelsAndTools() {
        // Granted first so any schema that asks for the camera passes straight through
        // EasyPermissions.
        grantCamera()
        val (v, g) = View.VISIBLE to View.GONE
        // schema to image tools, layer positions and value panel
        mapOf(0 to listOf(g, v, g), 1 to listOf(v, g, v), 2 to listOf(v, g, v), 3 to listOf(v, g, g)).forEach { (schema, panels) ->
            showIdeaView(schema)
            settle()
            // more menu: save and share in the trying views; save, save as colour match, share, reset else
            assertEquals("schema $schema", if (schema % 3 == 0) 3 else 5, openMore())
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            assertEquals("schema $schema", panels, with(binding) {
                listOf(linearLayoutImagTool, linearLayoutLayerPosition, constraintLayoutValueChange).map { it.visibility }
            })
            assertEquals("schema $schema", List(3) { schema != 3 }, with(binding) {
                listOf(toolSelectorMagic, toolSelectorPen, toolSelectorClear).map { it.isEnabled }
            })
            // Back closes the dialog, so the next schema opens a fresh one.
            binding.imageButtonBack.performClick()
            settle()
        }
    }

    @Test
    fun backDropsTheSavedStateAndReopeningStartsAfresh() {
        openEditor()
        binding.layerSelectorThird.performClick()
        binding.seekBar.progress = 3
        tap(50, 50)
        // Hue 240 is blue, the third layer's colour "0,0,255", and the fill is made with that
        // layer.
        waitForHue(50, 50, 240f)
        binding.toolSelectorPen.performClick()
        binding.imageButtonBack.performClick()
        settle()
        // After back, the dialog is gone and the stored preview has been released.
        assertFalse(dialogOpen)
        assertNull(IdeaViewSaveData.previewBitmap)
        openEditor() // the picture is gone, so the gallery is asked again
        // The tool, the selected layer tab and the seek bar all return to their defaults: Magic,
        // tab 0 and 10.
        assertEquals("Magic", binding.textViewToolTitle.text)
        assertEquals(0, binding.tabLayout.selectedTabPosition)
        assertEquals(10, binding.seekBar.progress)
        tap(50, 50)
        // The tap now fills with the first layer's red, because the tab selection was reset.
        waitForHue(50, 50, 0f)
        binding.imageButtonColor.performClick()
        settle()
        assertNotNull(IdeaViewSaveData.previewBitmap)
        assertEquals(1, IdeaViewSaveData.pointIndex) // the fill count started over
        showIdeaView(1, pictures = null)
        binding.toolSelectorPen.performClick()
        // Twenty moves along y = 100, from x = 100 to 290, keep the pen stroke busy while back is
        // pressed.
        drag(*Array(20) { 100 + it * 10 to 100 })
        binding.imageButtonBack.performClick() // while the stroke is still being drawn
        settle()
        // Only after the queued strokes have completed can the test show that their late results
        // restored nothing.
        drainStrokes()
        openEditor() // strokes finished after closing change nothing: the gallery is asked again
    }

    @Test
    fun missingSchemaAndThreeColoursChangeNothing() {
        showIdeaView(0)
        waitForHue(20, 20, 0f)
        binding.imageButtonColor.performClick()
        settle()
        val grey = arrayOf("9,9,9", "9,9,9", "9,9,9", "9,9,9")
        reshow(null, grey) // no schema: the last one (0) opens again and the colours are ignored
        assertTrue(dialogOpen)
        assertEquals(View.VISIBLE, binding.linearLayoutLayerPosition.visibility)
        waitForHue(20, 20, 0f)
        binding.imageButtonColor.performClick()
        settle()
        reshow(0, grey.copyOf(3).requireNoNulls()) // three colours: the layers keep theirs
        assertEquals(listOf("#ff0000", "#00ff00", "#0000ff", "#ffff00"), IdeaViewSaveData.layers.map { it.color })
    }

    @Test
    fun cameraRefusedOpensNothingAndAnEmptyPhotoFails() {
        showIdeaView(2, pictures = null)
        // The permission activity is built from the very intent EasyPermissions started, so the
        // denial reaches its pending callback as false.
        Robolectric.buildActivity(EasyPermissions.PermissionActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get().onRequestPermissionsResult(
                1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        settle()
        assertFalse(dialogOpen)
        assertTrue(started().none { it.action == MediaStore.ACTION_IMAGE_CAPTURE })
        grantCamera()
        showIdeaView(2, pictures = null)
        val camera = shadowOf(activity).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // An empty file under the name the output URI ends with stands in for the photo, so the
        // capture returns RESULT_OK with zero bytes to decode.
        File(activity.cacheDir, uri.lastPathSegment!!).createNewFile()
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals("Photo capture failed", ShadowToast.getTextOfLatestToast())
        assertNull(shown())
    }

    @Test
    fun tryingViewSavesTheRecolouredJpeg() {
        showIdeaView(0)
        waitForHue(20, 20, 0f)
        openMore()
        val resolver = shadowOf(activity.contentResolver)
        val jpeg = ByteArrayOutputStream() // where the first insert's URI writes to
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg)
        clickMore(0)
        waitUntil("saved tip") { ShadowToast.getTextOfLatestToast() == "Saved" }
        val values = resolver.insertStatements.single().contentValues
        // The entry is inserted into MediaStore under the DCIM folder.
        assertEquals("DCIM/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val bytes = jpeg.toByteArray()
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(listOf(40, 30), listOf(saved.width, saved.height)) // the source size, recoloured
        // Pixel (5, 5) lies in band 5 * 4 / 40 = 0, and in the mask's top half, marked red for
        // layer 0, so it takes layer 0's red.
        assertRed(saved.getPixel(5, 5))
    }

    @Test
    fun editorMenuSharesAndResets() {
        // The shared file is written under DCIM on external storage, so that folder is made first.
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
        openEditor()
        tap(50, 50)
        waitForHue(50, 50, 0f)
        openMore()
        // In the editor's menu, entry 2 is share, after save and save as colour match.
        clickMore(2)
        var chooser: Intent? = null
        waitUntil("chooser") { started().firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${activity.packageName}.fileprovider", stream.authority)
        val shared = BitmapFactory.decodeFile(File(Environment.getExternalStorageDirectory(), "DCIM/" + stream.lastPathSegment).path)
        assertRed(shared.getPixel(5, 25)) // the source picture with the fill
        openMore()
        clickMore(3)
        // The reset applies only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForHue(50, 50, null)
        val reset = shown()
        binding.seekBar.progress = 20 // no tap since the reset, so nothing is filled again
        // Moving the seek bar replaces the shown bitmap; waiting for a new instance proves a
        // redraw took place.
        waitUntil("redrawn") { shown() !== reset }
        assertEquals(0f, hsvAt(50, 50)[1])
        openMore()
        clickMore(1)
        // Save as colour match hands over to the bridge with request code 11, which
        // RecordingPlugin records.
        waitUntil("request 11") { 11 in requests() }
        assertEquals(List(8) { -2 }, colorMatch().colorArray.flatMap { it.toList() }) // no layer used
    }

    @Test
    fun tryingViewIgnoresTheEditorsToolsKeptFromBefore() {
        openEditor()
        binding.toolSelectorPen.performClick()
        binding.imageButtonColor.performClick()
        settle()
        showIdeaView(0)
        waitForHue(20, 20, 0f)
        // The stroke still recolours in the trying view, as checked at (20, 20), even though the
        // pen was left selected in the editor.
        drag(10 to 20, 30 to 20)
        drainStrokes()
        assertRed(shown()!!.getPixel(20, 20))
    }

    @Test
    fun aPictureAsWideAsTheContentOutlivesTheDialog() {
        // A width equal to the content's takes the unscaled-copy branch of scaleImg.
        openEditor { Bitmap.createBitmap(binding.nestedScrollView.width, 100, Bitmap.Config.ARGB_8888) } // shown unscaled
        binding.imageButtonColor.performClick()
        settle()
        showIdeaView(1, pictures = null)
        openMore()
        clickMore(0)
        // Saving after the dialog was reopened still succeeds with the bitmap from the earlier
        // dialog.
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "Saved" }
    }

    @Test
    fun openCvHelperGeometry() {
        assertEquals(listOf(listOf(0, 0), listOf(1, 0), listOf(2, 1), listOf(3, 1)),
            OpenCVHelper.calcInLinePoint(0, 0, 3, 1).map { it.toList() })
        assertEquals(listOf(listOf(2, 2), listOf(2, 1), listOf(2, 0)),
            OpenCVHelper.calcInLinePoint(2, 2, 2, 0).map { it.toList() })
        val mask = Mat.zeros(4, 4, CvType.CV_16UC1) // a 2 x 2 preview with its one-pixel border
        // With true, centre (0, 0) is shifted by the border to mask index 1 * 4 + 1 = 5, and its
        // four neighbours are added; with false, the centre stays at index 0 and neighbours off
        // the mask are dropped.
        assertArrayEquals(intArrayOf(1, 4, 5, 6, 9), OpenCVHelper.calcCircle(0, 0, 1, true, mask))
        assertArrayEquals(intArrayOf(0, 1, 4), OpenCVHelper.calcCircle(0, 0, 1, false, mask))
        val preview = Mat.zeros(2, 2, CvType.CV_8UC3)
        assertEquals(listOf(0, 3, -1, -1, -1, -1),
            listOf(5, 10, 0, 7, 13, -1).map { OpenCVHelper.maskIndexToPreviewIndex(it, mask, preview) })
    }
}
