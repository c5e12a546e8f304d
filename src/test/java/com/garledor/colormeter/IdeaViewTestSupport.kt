package com.garledor.colormeter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import com.colormeter.plugins.cm.data.ColorMatchData
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Records the requests that reach the Capacitor bridge, as the app's web-side plugin would. */
@NativePlugin(requestCodes = [5, 6, 7, 8, 11])
class RecordingPlugin : Plugin() {
    public override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results.add(requestCode to data)
    }

    companion object {
        val results = mutableListOf<Pair<Int, Intent?>>()
    }
}

/** Starts IdeaViewActivity under Robolectric as on a plain device (no custom-tabs browser). */
abstract class IdeaViewTestSupport {
    lateinit var controller: ActivityController<IdeaViewActivity>
    val activity: IdeaViewActivity get() = controller.get()

    @Before
    fun startActivity() {
        // FileProvider caches its roots statically, but each test has its own storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowLog.stream = System.out
        RecordingPlugin.results.clear()
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        controller = Robolectric.buildActivity(IdeaViewActivity::class.java).setup()
        activity.bridge.registerPlugin(RecordingPlugin::class.java)
    }

    @After
    fun releaseSavedState() = IdeaViewSaveData.releaseData()

    /** Runs the main looper (and background work it waits on) until [done], advancing the clock. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun settle(ms: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun send(action: String, extras: Intent.() -> Unit = {}) {
        activity.sendBroadcast(Intent(action).setPackage(activity.packageName).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun translateBean() = TranslateBean().apply {
        saveImage = "Save image"; saveMatch = "Save match"; share = "Share"; reset = "Reset"
        resetConfirm = "Reset?"; ok = "OK"; cancel = "Cancel"; saveSuccess = "Saved"
        pen = "Pen"; magic = "Magic"; eraser = "Eraser"
    }

    fun dataUrl(bitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /** A picture of four vertical bands in mid-brightness greys and a mask marking bands 0-3 for layers 0-3. */
    fun picture(width: Int = 40, height: Int = 30): Pair<Bitmap, Bitmap> {
        val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val marks = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
        for (x in 0 until width) for (y in 0 until height) {
            val band = x * 4 / width
            picture.setPixel(x, y, Color.rgb(100 + band * 20, 100 + band * 20, 100 + band * 20))
            mask.setPixel(x, y, if (y < height / 2) marks[band] else Color.BLACK)
        }
        return picture to mask
    }

    val colors = arrayOf("255,0,0", "0,255,0", "0,0,255", "255,255,0")

    /** Stores the pictures where the web side puts them and asks for the idea view. */
    fun showIdeaView(schema: Int, points: Array<String>? = null, pictures: Pair<Bitmap, Bitmap>? = picture()) {
        pictures?.let { (picture, mask) ->
            RuntimeEnvironment.getApplication().getSharedPreferences("ColorMeter", 0).edit()
                .putString("imageData", dataUrl(picture)).putString("maskData", dataUrl(mask)).commit()
        }
        send("ACTION_SHOW_IDEA_VIEW") {
            putExtra("translate", translateBean())
            putExtra("schema", schema)
            putExtra("colors", colors)
            if (pictures != null) {
                putExtra("imageData", "imageData")
                putExtra("maskData", "maskData")
            }
            points?.let { putExtra("points", it) }
        }
    }

    val dialog get() = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()
    val dialogOpen get() = activity.supportFragmentManager.fragments.any { it is IdeaViewDialog }
    val binding: DialogIdeaViewBinding get() = DataBindingUtil.getBinding(dialog.requireView())!!

    /** The bitmap the dialog shows; its pixels are touch coordinates. */
    fun shown(): Bitmap? = if (dialogOpen) (binding.imageViewContent.drawable as? BitmapDrawable)?.bitmap else null

    fun hsvAt(x: Int, y: Int) = FloatArray(3).also { Color.colorToHSV(shown()!!.getPixel(x, y), it) }

    /** Waits until pixel (x, y) of the shown picture has [hue] (degrees, null: no colour at all). */
    fun waitForHue(x: Int, y: Int, hue: Float?) = waitUntil("hue $hue at $x,$y") {
        shown()?.takeIf { it.width > x }?.let {
            val hsv = hsvAt(x, y)
            if (hue == null) hsv[1] == 0f else hsv[1] > 0.9f && Math.abs(hsv[0] - hue) <= 3f
        } ?: false
    }

    /** Schema 1: the dialog asks for an image, and the gallery answers with [image]. */
    fun openEditor(image: () -> Bitmap = { picture().first }) {
        showIdeaView(1, pictures = null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals(4, request.requestCode)
        val file = File(activity.cacheDir, "picked.png")
        file.outputStream().use { image().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil("picked image shown") { (shown()?.width ?: 0) > 40 }
    }

    fun touch(action: Int, x: Int, y: Int) {
        val time = SystemClock.uptimeMillis()
        binding.horizontalScrollView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x.toFloat(), y.toFloat(), 0))
    }

    fun tap(x: Int, y: Int) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /** A stroke through [points]: down at the first, a move to each, up at the last. */
    fun drag(vararg points: Pair<Int, Int>) {
        touch(MotionEvent.ACTION_DOWN, points[0].first, points[0].second)
        points.forEach { touch(MotionEvent.ACTION_MOVE, it.first, it.second) }
        touch(MotionEvent.ACTION_UP, points.last().first, points.last().second)
    }

    fun requests() = RecordingPlugin.results.map { it.first }

    /** Opens the more menu; its entry count (titles plus cancel). */
    fun openMore(): Int {
        binding.imageButtonMore.performClick()
        return ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count
    }

    fun clickMore(index: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)

    /** What save as colour match stored in the "ColorMeter" preferences. */
    fun colorMatch(): ColorMatchData {
        val stored = activity.getSharedPreferences("ColorMeter", 0).getString("color_match_data", null)!!
        return ObjectInputStream(Base64.decode(stored, Base64.DEFAULT).inputStream()).readObject() as ColorMatchData
    }
}
