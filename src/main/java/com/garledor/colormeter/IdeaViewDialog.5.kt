package com.garledor.colormeter

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import com.colormeter.plugins.cm.Util
import com.colormeter.plugins.cm.data.ColorMatchData
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.util.DialogSettings
import com.kongzue.dialog.v3.BottomMenu
import com.kongzue.dialog.v3.MessageDialog
import com.kongzue.dialog.v3.TipDialog
import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import org.opencv.core.Mat
import org.opencv.core.Size

/**
 * Full-screen dialog for saving, sharing or storing the current result; every action casts
 * mContext to IdeaViewActivity, so it must be hosted by one.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    //activity
    lateinit var mContext: AppCompatActivity

    private lateinit var translateBean: TranslateBean

    /**
     * Order must match the menu indices: two titles for types 0 and 3, four titles otherwise.
     */
    private lateinit var moreMenuTitles: MutableList<String>

    //染色蒙版
    private lateinit var renderMaskMat: Mat

    //预览蒙版
    private lateinit var previewMaskMat: Mat

    //当前页面处理的类型
    internal var schemaCode: Int = 0

    //使用了哪些图层
    private var usedLayers: MutableList<Boolean> = ArrayList()

    /**
    * 展示更多菜单,0 保存图片 1 保存为色号 2 分享 3 还原图片;类型 0 和 3 只有 0 保存图片 1 分享
    */
    private fun showMoreMenu() {
        // Types 0 and 3 get the two-entry menu, where index 1 is share; every other type uses four
        // entries.
        val isTrying = (schemaCode == 0 || schemaCode == 3)
        // Until translateBean is set the menu is never shown, so later callbacks can read its
        // texts without a check.
        if (this::translateBean.isInitialized) {
            DialogSettings.defaultCancelButtonText = translateBean.cancel
            if (isTrying) {
                BottomMenu.show(mContext, moreMenuTitles.toTypedArray()) { _, menuIndex ->
                    when (menuIndex) {
                        0 -> {
                            savePhoto(true)
                        }
                        1 -> {//分享
                            share(true)
                        }
                    }
                }
            } else {
                BottomMenu.show(mContext, moreMenuTitles.toTypedArray()) { _, menuIndex ->
                    when (menuIndex) {
                        0 -> {
                            savePhoto(false)
                        }
                        1 -> {
                            saveColorMatch()
                        }
                        2 -> {//分享
                            share(false)
                        }
                        3 -> {//还原图片
                            MessageDialog.show(
                                mContext,
                                "",
                                this@IdeaViewDialog.translateBean.resetConfirm,
                                this@IdeaViewDialog.translateBean.ok,
                                this@IdeaViewDialog.translateBean.cancel
                            ).setCancelButton { _, _ ->
                                false
                            }.setOkButton { _, _ ->
                                (mContext as IdeaViewActivity).resetImage()
                                false
                            }
                        }
                    }
                }
            }
        }
    }

    private fun savePhoto(isTrying: Boolean) {
        // With no source size yet, saving does nothing at all.
        val size = (mContext as IdeaViewActivity).srcBitmapSize
        if (size != null) {
            Single.create<Bitmap> {
                try {
                    // The bitmap mode follows the menu type: isTrying is passed straight through.
                    val bitmap = if (isTrying) createSrcBitmap(size, true) else createSrcBitmap(size, false)

                    if (bitmap == null) {
                        it.onError(Exception("createSrcBitmap result is null"))
                    } else {
                        it.onSuccess(bitmap)
                    }
                } catch (e: Exception) {
                    it.onError(e)
                }
            }.map {
                // Runs after the bitmap is built; a write failure that throws reaches the
                // subscriber as t2, while a false result shows the error tip.
                savePhotoToPhone(it)
            }.doOnSubscribe {
                // The wait dialog is shown on subscribe and dismissed after either success or
                // error.
                WaitDialog.show(mContext, "")
            }.doAfterTerminate {
                WaitDialog.dismiss()
            }.async().bindLifeCycle(this).subscribe { t1, t2 ->
                if (t1 != null) {
                    if (t1) {
                        TipDialog.show(
                            mContext,
                            this@IdeaViewDialog.translateBean.saveSuccess,
                            TipDialog.TYPE.SUCCESS
                        )
                    } else {
                        TipDialog.show(mContext, "", TipDialog.TYPE.ERROR)
                    }
                }

                t2?.let {
                    Log.e("deep", "showMoreMenu: savePhoto:", it)
                }
            }
        }
    }

    private fun savePhotoToPhone(src: Bitmap): Boolean {
        // The leading slash is needed for the path joined in the pre-Q branch; the same string is
        // used as the display name.
        val photoFileName = "/" + Util.timestamp2Date() + ".jpg"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFileName)
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/")
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG")
            mContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                .run {
                    // A null insert URI or a null output stream both end in the false below.
                    if (this != null) {
                        mContext.contentResolver.openOutputStream(this)?.run {
                            src.compress(Bitmap.CompressFormat.JPEG, 100, this)
                            flush()
                            close()
                            return true
                        }
                    }
                }
            return false
        } else {
            //SDCard/DCIM
            val photoFilePath = Environment.getExternalStorageDirectory().toString() + "/DCIM" + photoFileName
            val file = File(photoFilePath)
            // Writes straight into DCIM; if the file can't be opened this throws and the save
            // reports an error.
            val outputStream = FileOutputStream(file)
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.apply {
                flush()
                close()
            }
            return true
        }
    }


    private fun share(isTrying: Boolean) {
        val size = (mContext as IdeaViewActivity).srcBitmapSize
        if (size != null) {
            Single.create<Bitmap> {
                // No try here; an exception thrown inside create still reaches t2 as an error.
                val bitmap = if (isTrying) createSrcBitmap(size, true) else createSrcBitmap(size, false)

                if (bitmap == null) {
                    it.onError(Exception("createSrcBitmap result is null"))
                } else {
                    it.onSuccess(bitmap)
                }
            }.map {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND

                shareIntent.type = "image/*"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM, getBitmapUri(it)
                )
                shareIntent
            }.doOnSubscribe {
                WaitDialog.show(mContext, "")
            }.doAfterTerminate {
                WaitDialog.dismiss()
            }
                .async()
                .bindLifeCycle(this)
                .subscribe { t1, t2 ->
                    t1?.let {
                        // The chooser is opened with an empty title.
                        mContext.startActivity(
                            Intent.createChooser(
                                it, ""
                            )
                        )
                    }

                    t2?.let {
                        Log.e("deep", "showMoreMenu: share:", it)
                    }
                }
        }


    }

    private fun saveColorMatch() {

        Single.create<Boolean> {
            try {
                val layerArray = getLayersColorArray()

                //返回的colorArray为 [[c,n],c,n],[c,n],c,n]]
                val colorArray = mutableListOf<IntArray>()

                //默认为 -2 ,-2,表示不使用。
                colorArray.add(intArrayOf(-2, -2))
                colorArray.add(intArrayOf(-2, -2))
                colorArray.add(intArrayOf(-2, -2))
                colorArray.add(intArrayOf(-2, -2))

                //使用的图层为 -1,-1
                usedLayers.forEachIndexed { index, b ->
                    if (b) {
                        // One slot per layer; a usedLayers index above 3 throws here, and the
                        // catch turns that into onError.
                        colorArray[index] = intArrayOf(-1, -1)
                    }
                }

                // Each failure below throws into the catch and is reported as onError, so nothing
                // is stored.
                val srcBitmap = (mContext as IdeaViewActivity).srcBitmap
                    ?: throw Exception("getSrcBitmap result is null")

                val imageData = bitmapToBase64(srcBitmap) ?: throw Exception("srcBitmap to base64 fail")

                val srcBitmapSize = (mContext as IdeaViewActivity).srcBitmapSize
                    ?: throw Exception("getSrcBitmapSize result is null")

                val maskBitmap =
                    createStableSchemaMask(renderMaskMat, previewMaskMat, srcBitmapSize)

                val maskImageData = bitmapToBase64(maskBitmap) ?: throw Exception("maskBitmap to base64 is null")

                val colorMatchData = ColorMatchData(imageData, maskImageData, layerArray, colorArray)
                // Each call in this chain is null-safe, so if get returns null nothing is written,
                // yet success is still signalled.
                FastSharedPreferences.get("ColorMeter")?.edit()
                    ?.putSerializable("color_match_data", colorMatchData)?.apply()

                // Success is signalled before the logging and recycle below, so the subscriber can
                // already be running.
                it.onSuccess(true)

                Log.d("deep", "saveColorMatch: imageData: $imageData")
                Log.d("deep", "saveColorMatch: maskImageData: $maskImageData")

                // Recycles the activity's source bitmap once it is encoded; the check avoids a
                // second recycle.
                if (!srcBitmap.isRecycled) {
                    srcBitmap.recycle()
                }

            } catch (e: Exception) {
                it.onError(e)
            }
        }.doOnSubscribe {
            WaitDialog.show(mContext, "")
        }.doAfterTerminate {
            WaitDialog.dismiss()
        }.async().bindLifeCycle(this).subscribe { t1, t2 ->
            t1?.let {
                // Runs only on success: sends request 11, then closes this dialog.
                sendRequest(11)
                dismissDialog(true)
            }

            t2?.let {
                Log.e("deep", "saveColorMatch: ", it)
            }
        }
    }

}
