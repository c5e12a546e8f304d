/*
 * Hosts a bridge activity that gets a source image (picked from a gallery Uri, shot by the camera,
 * or sent as Base64 through shared preferences), scales it for preview and hands it to
 * IdeaViewDialog. Control comes in through activity results and through four broadcast actions
 * caught by the inner receiver. ACTION_SHOW_IDEA_VIEW stores the bean, schema, layer colors,
 * points and source bitmaps, then shows the dialog in the mode picked by the schema.
 * ACTION_DIALOG_CREATED then scales the source and mask bitmaps and initializes the dialog. The
 * lateinit bitmaps, schemaCode, layerPositionPoint, translateBean and the shared IdeaViewSaveData
 * are the state these paths pass between each other; onCreate must build the dialog and register
 * the receiver before any broadcast arrives.
 */
package com.garledor.colormeter

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.colormeter.plugins.cm.data.TranslateBean
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.util.DialogSettings

import io.reactivex.Single

import java.io.File

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the dialog's OnTakePhotoCallback, so a photo taken through showDialog(2, this)
 * arrives at onSuccess or onError below.
 */
class IdeaViewActivity : BridgeActivity(),
    EasyPermissions.PermissionCallbacks,
    IdeaViewDialog.OnTakePhotoCallback {
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired because
     * the field is lateinit.
     */
    private lateinit var ideaViewReceiver: BroadcastReceiver
    /**
     * Full-size image, set by loadIdeaBitmap or by the Base64 imageData path of
     * ACTION_SHOW_IDEA_VIEW; the getters check isInitialized and isRecycled before touching it.
     */
    private lateinit var srcBitmap: Bitmap
    /**
     * Set only from the Base64 maskData path and scaled when ACTION_DIALOG_CREATED arrives.
     */
    private lateinit var srcMaskBitmap: Bitmap
    /**
     * Scaled by ideaViewDialog.scaleImg; resetImage re-initializes the dialog from this bitmap.
     */
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewMaskBitmap: Bitmap
    private lateinit var ideaViewDialog: IdeaViewDialog
    /**
     * Stays -1 until a broadcast carries a schema; later broadcasts without one reuse the last
     * value, and showIdeaView does nothing for -1.
     */
    private var schemaCode = -1
    /**
     * Written by openCameraForIdea before the camera starts and read when request code 10 returns.
     */
    private var pendingCameraPhotoFile: File? = null
    /**
     * Replaced only by a "points" extra of exactly four entries; otherwise the previous points
     * stay.
     */
    private var layerPositionPoint: Array<String>? = null
    /**
     * Replaced only when an incoming bean has a non-null reset.
     */
    private var translateBean: TranslateBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the screen on while this activity's window is visible.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        super.onCreate(savedInstanceState)
        // A dialog the system brought back lacks what the Builder sets, and its state is gone.
        supportFragmentManager.findFragmentByTag(javaClass.name)
            ?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }

        // Register the bridge plugins
        init(savedInstanceState, ArrayList<Class<out Plugin>>())

        // Initialize shared preferences
        FastSharedPreferences.init(this)

        // Set up dialog theme
        DialogSettings.style = DialogSettings.STYLE.STYLE_IOS
        DialogSettings.DEBUGMODE = true

        // Create idea view dialog and broadcast receiver
        ideaViewDialog = IdeaViewDialog.Builder(this).build()
        // The receiver must exist before registerReceiver passes it to the system on the next
        // line.
        ideaViewReceiver = IdeaViewReceiver()
        registerReceiver()
        // A failed load is only logged here; each image path calls ensureLoaded again and stops
        // there if it still fails.
        val openCvLoaded = OpenCVHelper.ensureLoaded()
        if (!openCvLoaded) {
            Log.e("deep", "OpenCV library could not be loaded")
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the receiver and clears the shared save data, so neither outlives the
        // activity.
        unregisterReceiver(ideaViewReceiver)
        releaseDialogData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped for every request code.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // Request code 4 carries the chosen image Uri in data.data; a missing Uri ends here
            // without a message.
            4 -> {
                /* --- select image --- */
                val uri = data?.data ?: return
                loadIdeaBitmap("REQUEST_CODE_SELECT_IMAGE") {
                    // use closes the stream; a null stream or an undecodable image yields null,
                    // which loadIdeaBitmap turns into an error.
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                }
            }

            // Code 10 matches openCameraForIdea; the camera writes to the EXTRA_OUTPUT file, so
            // data is not read, and an absent or zero-length file counts as a failed capture.
            10 -> {
                /* --- take picture --- */
                val photoFile = pendingCameraPhotoFile
                if (photoFile == null || !photoFile.exists() || photoFile.length() <= 0L) {
                    Log.e("deep", "camera photo file is empty: ${photoFile?.absolutePath}")
                    Toast.makeText(this, "Photo capture failed", Toast.LENGTH_SHORT).show()
                    return
                }
                loadIdeaBitmap("REQUEST_CODE_TAKE_PICTURE") {
                    BitmapFactory.decodeFile(photoFile.absolutePath)
                }
            }

            else -> return
        }
    }

    fun openCameraForIdea() {
        // Each shot gets a new cache file named idea_<millis>.jpg, so earlier photos are not
        // overwritten.
        val photoFile = File(cacheDir, "idea_${System.currentTimeMillis()}.jpg")
        pendingCameraPhotoFile = photoFile
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured for cacheDir.
        val photoUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            photoFile
        )

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Putting the Uri in clipData alongside the grant flags lets the read and write grant
            // reach the camera app that writes the photo.
            clipData = ClipData.newUri(contentResolver, "idea_photo", photoUri)
        }

        startActivityForResult(cameraIntent, 10)
    }

    /**
     * Runs the loader inside a Single; a null result becomes an IllegalStateException labeled with
     * the source, e.g. "REQUEST_CODE_TAKE_PICTURE decode bitmap failed". srcBitmap and
     * previewBitmap are assigned inside the task, before the result reaches initIdeaImage.
     */
    private fun loadIdeaBitmap(source: String, bitmapLoader: () -> Bitmap?) {
        val task = Single.create<Bitmap> { emitter ->
            try {
                val originalBitmap = bitmapLoader()
                    ?: throw IllegalStateException("$source decode bitmap failed")
                srcBitmap = originalBitmap
                previewBitmap = ideaViewDialog.scaleImg(originalBitmap)
                emitter.onSuccess(previewBitmap)
            } catch (error: Exception) {
                emitter.onError(error)
            }
        }

        // The callback handles whichever of bitmap or error is non-null: a bitmap goes to
        // initIdeaImage, an error is logged and shown as a toast.
        task.async().bindLifeCycle(this).subscribe { bitmap, error ->
            if (bitmap != null) {
                initIdeaImage(bitmap)
            }
            error?.let {
                Log.e("deep", "loadIdeaBitmap: $source $it", it)
                Toast.makeText(this, "Image load failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the full image size as an OpenCV Size of width then height, e.g. a 4000x3000 bitmap
     * gives Size(4000.0, 3000.0); null when nothing is loaded or the bitmap is recycled.
     */
    fun getSrcBitmapSize() =
        if (::srcBitmap.isInitialized && !srcBitmap.isRecycled) {
            Size(srcBitmap.width.toDouble(), srcBitmap.height.toDouble())
        } else {
            null
        }


    /**
     * Returns a mutable ARGB_8888 copy, so the caller can draw on it or recycle it without
     * touching srcBitmap.
     */
    fun getSrcBitmap(): Bitmap? =
        if (::srcBitmap.isInitialized && !srcBitmap.isRecycled) {
            srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            null
        }

    /**
     * Same as getSrcBitmap but for the scaled preview.
     */
    fun getPreviewBitmap(): Bitmap? =
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            null
        }

    fun getPreviewBitmapSize() =
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            Size(previewBitmap.width.toDouble(), previewBitmap.height.toDouble())
        } else {
            null
        }


    /**
     * Writes every argument into the shared IdeaViewSaveData, which showIdeaView later restores
     * through setSaveData. Null arguments overwrite the stored values, except isShowLayerPosition,
     * which is kept when null is passed.
     */
    fun saveDialogData(
        previewBitmap: Bitmap?,
        previewHSVMat: Mat?,
        previewRGBMat: Mat?,
        renderMaskMat: Mat?,
        previewMaskMat: Mat?,
        previewHSVMatList: MutableList<Mat>?,
        previewHSVValues: MutableList<ByteArray>?,
        cleanPreviewHSVValues: MutableList<ByteArray>?,
        toolType: IdeaViewDialog.ToolType,
        layers: List<Layer>,
        pointIndex: Int,
        clickPoint: Point,
        lastDrawPoint: Point,
        isShowLayerPosition: Boolean?
    ) {
        IdeaViewSaveData.apply {
            this.previewBitmap = previewBitmap
            this.previewHSVMat = previewHSVMat
            this.previewRGBMat = previewRGBMat
            this.renderMaskMat = renderMaskMat
            this.previewMaskMat = previewMaskMat
            this.previewHSVMatList = previewHSVMatList
            this.previewHSVValues = previewHSVValues
            this.cleanPreviewHSVValues = cleanPreviewHSVValues
            this.toolType = toolType
            this.layers = layers
            this.pointIndex = pointIndex
            this.clickPoint = clickPoint
            this.lastDrawPoint = lastDrawPoint
            isShowLayerPosition?.let {
                this.isShowLayerPosition = it
            }
        }
    }

    /**
     * Called from onDestroy; also callable directly to drop the saved dialog state.
     */
    fun releaseDialogData() {
        IdeaViewSaveData.apply {
            releaseData()
        }
    }

    /**
     * Re-initializes the dialog from the current preview; does nothing before any image has been
     * loaded.
     */
    fun resetImage() {
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            ideaViewDialog.initImage(previewBitmap)
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("ACTION_SHOW_IDEA_VIEW")
        filter.addAction("ACTION_IS_CONNECTED")
        filter.addAction("ACTION_IDEA_RGB")
        filter.addAction("ACTION_DIALOG_CREATED")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(
            this@IdeaViewActivity,
            ideaViewReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Each known schema applies translateBean, restores the saved preview if one exists and is not
     * recycled, calls setSaveData and then showDialog with that schema. Schema 2 first needs
     * camera permission, schema 3 also applies layerPositionPoint, and any other value does
     * nothing.
     */
    private fun showIdeaView(schema: Int) {
        when (schema) {
            0 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val savedPreview = IdeaViewSaveData.previewBitmap
                if (savedPreview != null && !savedPreview.isRecycled) {
                    ideaViewDialog.setImage(savedPreview)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(0)
            }

            1 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val savedPreview = IdeaViewSaveData.previewBitmap
                if (savedPreview != null && !savedPreview.isRecycled) {
                    ideaViewDialog.setImage(savedPreview)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(1)
            }

            2 -> {
                Log.d("deep", "showIdeaView: $schema")
                // If permission is missing, the second permission helper asks for it and repeats
                // the same steps only on grant; on denial no dialog is shown.
                if (checkCameraPermissions()) {
                    translateBean?.let {
                        ideaViewDialog.setTranslateBean(it)
                    }
                    Log.d("deep", "showIdeaView: setImage")
                    val savedPreview = IdeaViewSaveData.previewBitmap
                    if (savedPreview != null && !savedPreview.isRecycled) {
                        ideaViewDialog.setImage(savedPreview)
                    }
                    ideaViewDialog.setSaveData()
                    // Passing this registers the activity as the photo callback for this mode.
                    ideaViewDialog.showDialog(2, this)
                } else {
                    com.haoge.easyandroid.easy.EasyPermissions
                        .create(Manifest.permission.CAMERA)
                        .callback { granted: Boolean ->
                            if (granted) {
                                translateBean?.let {
                                    ideaViewDialog.setTranslateBean(it)
                                }
                                Log.d("deep", "showIdeaView: setImage")
                                val savedPreview = IdeaViewSaveData.previewBitmap
                                if (savedPreview != null && !savedPreview.isRecycled) {
                                    ideaViewDialog.setImage(savedPreview)
                                }
                                ideaViewDialog.setSaveData()
                                ideaViewDialog.showDialog(2, this)
                            }
                        }
                        .request(this)
                }
            }

            3 -> {
                Log.d("deep", "showIdeaView: $schema")
                translateBean?.let {
                    ideaViewDialog.setTranslateBean(it)
                }
                layerPositionPoint?.let {
                    ideaViewDialog.setLayersVisibility(it)
                }
                Log.d("deep", "showIdeaView: setImage")
                val savedPreview = IdeaViewSaveData.previewBitmap
                if (savedPreview != null && !savedPreview.isRecycled) {
                    ideaViewDialog.setImage(savedPreview)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(3)
            }

            else -> {

            }
        }
    }

    /**
     * Only reports whether CAMERA is already granted; it requests nothing itself.
     */
    @AfterPermissionGranted(3)
    private fun checkCameraPermissions(): Boolean {
        val perms = arrayOf(Manifest.permission.CAMERA)
        return EasyPermissions.hasPermissions(this, *perms)
    }

    /**
     * Expects a data-URL string and decodes the part after the first comma. Base64.decode throws
     * IllegalArgumentException on malformed input, and decodeByteArray returns null for bytes that
     * are not an image.
     */
    private fun base64ToBitmap(base64Str: String): Bitmap? {
        Log.d("deep", "base64ToBitmap: $base64Str")
        // 先取 Base64 数据部分（去掉 data:image/png;base64, 前缀）
        val parts = base64Str.split(",")
        val base64Data = parts[1] // 取第二部分才是真正的 Base64
        val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
        return if (decodedBytes != null) {
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } else {
            null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions forwards the result to onPermissionsGranted or onPermissionsDenied (both
        // empty) and to any @AfterPermissionGranted method with a matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * Photos taken inside the dialog go through the same loadIdeaBitmap path as activity results.
     */
    override fun onSuccess(file: File) {
        Log.d("deep", "takePhoto onSuccess: ${file.length()}")
        Log.d("deep", "takePhoto onSuccess: ${file.absolutePath}")
        loadIdeaBitmap("takePhotoCallback") {
            BitmapFactory.decodeFile(file.absolutePath)
        }
    }

    override fun onError(e: Exception) {
        Log.e("deep", "takePhoto onError: $e")
    }


    /**
     * An inner class, so onReceive can write the activity's fields and call its private methods
     * directly.
     */
    private inner class IdeaViewReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action

            Log.d("deep", "onReceive: $action")
            when (action) {
                "ACTION_SHOW_IDEA_VIEW" -> {
                    // The cast requires the "translate" extra to be a TranslateBean; any other
                    // value makes it throw.
                    val bean = intent.getSerializableExtra("translate") as TranslateBean
                    val schema = intent.getIntExtra("schema", -1)
                    val setColor = intent.getStringExtra("setColor")
                    val colors = intent.getStringArrayExtra("colors")
                    val imageData = intent.getStringExtra("imageData")
                    val maskData = intent.getStringExtra("maskData")
                    val positions = intent.getStringArrayExtra("points")
                    if (positions?.size == 4) {
                        layerPositionPoint = positions
                    }
                    Log.d("deep", "onReceive: point ${positions?.contentToString()}")
                    Log.d("deep", "onReceive: schema$schema")
                    // Colors are applied only when the broadcast also carries a schema; exactly
                    // four colors are mapped by index to layers 0 to 3 of the saved data.
                    if (schema != -1) {
                        schemaCode = schema
                        if (colors?.size == 4) {
                            Log.d("deep", "onReceive: colors ${colors.contentToString()}")
                            colors.forEachIndexed { index, c ->
                                IdeaViewSaveData.layers[index].color =
                                    ideaViewDialog.parseColor(c)
                            }
                        }
                    }
                    bean.reset?.let {
                        translateBean = bean
                    }
                    // The extras act as flags: the literal value "imageData" or "maskData" means
                    // the Base64 payload is stored in the "ColorMeter" preferences under that same
                    // key, not in the intent. These bitmaps replace the sources unscaled; scaling
                    // waits for ACTION_DIALOG_CREATED.
                    if (imageData == "imageData") {
                        // 从 SharedPreferences 读取图片数据
                        val dataString =
                            FastSharedPreferences.get("ColorMeter").getString("imageData", null)
                        Log.d("deep", "onReceive: imageData ${dataString?.length}")
                        if (dataString != null) {
                            base64ToBitmap(dataString)?.let {
                                srcBitmap = it
                            }
                        }
                    }
                    if (maskData == "maskData") {
                        // 从 SharedPreferences 读取遮罩数据
                        val dataString =
                            FastSharedPreferences.get("ColorMeter").getString("maskData", null)
                        Log.d("deep", "onReceive: maskData ${dataString?.length}")
                        if (dataString != null) {
                            base64ToBitmap(dataString)?.let {
                                srcMaskBitmap = it
                            }
                        }
                    }
                    // Uses schemaCode, which may come from an earlier broadcast; setColor is
                    // applied only after the dialog is shown.
                    showIdeaView(schemaCode)
                    if (setColor != null) {
                        ideaViewDialog.changeLayerColor(setColor, null)
                    }
                }

                "ACTION_IS_CONNECTED" -> {
                    // A missing extra reads as disconnected.
                    val connectState = intent.getBooleanExtra("connectState", false)
                    ideaViewDialog.setConnectState(connectState)
                }

                "ACTION_IDEA_RGB" -> {
                    // Both values may be null and are passed on unchanged.
                    val color = intent.getStringExtra("color")
                    val message = intent.getStringExtra("message")
                    ideaViewDialog.changeLayerColor(color, message)
                }

                "ACTION_DIALOG_CREATED" -> {
                    // Inside run, scaleImg and initImage are the dialog's methods. After 500 ms
                    // both source bitmaps are scaled and the dialog is initialized with the stored
                    // four points, or with null if there are none. An OpenCV load failure or any
                    // thrown error dismisses the dialog.
                    ideaViewDialog.run {
                        Log.d("deep", "onReceive: srcBitmap.isInitialized:${::srcBitmap.isInitialized}")
                        Log.d("deep", "onReceive: srcBitmap.isRecycled:${srcBitmap.isRecycled}")
                        Log.d("deep", "onReceive: srcMaskBitmap.isInitialized:${::srcMaskBitmap.isInitialized}")
                        Log.d("deep", "onReceive: srcMaskBitmap.isRecycled:${srcMaskBitmap.isRecycled}")
                        // The no-argument Handler binds to the looper of the thread running
                        // onReceive.
                        Handler()
                            .postDelayed(
                                {
                                    previewBitmap = scaleImg(srcBitmap)
                                    previewMaskBitmap = scaleImg(srcMaskBitmap)
                                    try {
                                        val opencvLoaded = OpenCVHelper.ensureLoaded()
                                        if (!opencvLoaded) {
                                            Log.e("deep", "OpenCV library could not be loaded")
                                            Toast.makeText(this@IdeaViewActivity, "OpenCV init failed", Toast.LENGTH_SHORT).show()
                                            ideaViewDialog.dismissDialog()
                                            return@postDelayed
                                        }
                                        layerPositionPoint?.let {
                                            initImage(
                                                previewBitmap,
                                                previewMaskBitmap,
                                                it
                                            )
                                        }
                                            ?: initImage(previewBitmap, previewMaskBitmap, null)
                                    } catch (e: Throwable) {
                                        Log.e("deep", "onReceive: ACTION_DIALOG_CREATED", e)
                                        ideaViewDialog.dismissDialog()
                                    }
                                }, 500
                            )
                    }

                }

                else -> {}
            }
        }
    }

    /**
     * The last step of loadIdeaBitmap: OpenCV is checked on every call, and any Throwable from
     * initImage is caught and shown as a toast, so a bad image leaves the activity running.
     */
    private fun initIdeaImage(bitmap: Bitmap) {
        try {
            val opencvLoaded = OpenCVHelper.ensureLoaded()
            if (!opencvLoaded) {
                Toast.makeText(this, "OpenCV init failed", Toast.LENGTH_SHORT).show()
                return
            }
            ideaViewDialog.initImage(bitmap)
        } catch (e: Throwable) {
            Log.e("deep", "initIdeaImage failed", e)
            Toast.makeText(this, "Image processing failed", Toast.LENGTH_SHORT).show()
        }
    }
}
