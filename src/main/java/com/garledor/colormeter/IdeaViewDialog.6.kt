package com.garledor.colormeter

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.colormeter.plugins.cm.Util
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR//画笔模式，自动模式，清除模式
    }
    private lateinit var mBinding: DialogIdeaViewBinding
    private lateinit var toolType: ToolType


    lateinit var mContext: AppCompatActivity

    /**
     * Saved on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
     */
    private var hX = 0f//按下的坐标
    private var hY = 0f

    private fun bitmapToBase64(bitmap: Bitmap): String? {
        var result: String? = null
        val baos = ByteArrayOutputStream()
        val bit = bitmapCompress(bitmap)
        Log.d("deep", "bitmapToBase64: bit.width:${bit.width} bit.height:${bit.height}")
        try {
            // PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts a
            // line break every 76 characters.
            bit.compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.flush()
            baos.close()
            val bitmapBytes = baos.toByteArray()
            Log.d("deep", "bitmapToBase64: dataSize:${bitmapBytes.size}")
            result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("deep", "bitmapToBase64: ", e)
        } finally {
            try {
                baos.flush()
                baos.close()
                if (!bit.isRecycled) {
                    bit.recycle()
                }
            } catch (e: Exception) {
                Log.e("deep", "bitmapToBase64: ", e)
            }
        }
        // Null when compressing or encoding failed.
        return result
    }

    private fun bitmapCompress(srcBit: Bitmap): Bitmap {
        val width = srcBit.width
        val height = srcBit.height
        // The longest side is capped at 2000 px with the aspect ratio kept: 4000x3000 scales by
        // 0.5 to 2000x1500. A square image takes the height branch, which gives the same factor.
        return if (max(width, height) > 2000.toFloat()) {
            if (width > height) {
                scaleBitmap(srcBit, (2000.toFloat() / width))
            } else {
                scaleBitmap(srcBit, (2000.toFloat() / height))
            }
        } else {
            // A mutable ARGB_8888 copy is returned rather than srcBit itself, so the recycle in
            // bitmapToBase64 never frees the caller's bitmap on this path.
            srcBit.copy(Bitmap.Config.ARGB_8888, true)
        }
    }

    private fun getBitmapUri(src: Bitmap): Uri {
        val uri: Uri
        val filename = "/" + Util.timestamp2Date() + ".jpg"
        // Both branches build the same path: a timestamp-named JPEG in the shared DCIM directory.
        val file = if (Build.VERSION.SDK_INT >= 24) {
            //这里需要注意，存储的路径
            File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + filename)
        } else {
            File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + filename)
        }
        val out = FileOutputStream(file)
        src.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
        uri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(
                mContext,
                mContext.packageName + ".fileprovider", file
            )
        } else {
            Uri.fromFile(file)
        }
        return uri
    }

    private fun createStableSchemaMask(
        renderMaskMat: Mat,
        previewMaskMat: Mat,
        srcSize: Size
    ): Bitmap {
        val outputMat = Mat(srcSize, CvType.CV_8UC3)


        val renderMat = renderMaskMat.clone()
        val previewMat = previewMaskMat.clone()
        // Both masks are scaled to one pixel larger on every side, and the ROI below cuts that
        // border off again, so the inner area matches srcSize pixel for pixel. INTER_NEAREST
        // copies mask values without blending, so layer codes are never mixed.
        Imgproc.resize(
            renderMat,
            renderMat,
            Size(srcSize.width + 2, srcSize.height + 2),
            0.0,
            0.0,
            Imgproc.INTER_NEAREST
        )
        Imgproc.resize(
            previewMat,
            previewMat,
            Size(srcSize.width + 2, srcSize.height + 2),
            0.0,
            0.0,
            Imgproc.INTER_NEAREST
        )


        // 分出三通道
        val channels: MutableList<Mat?> = ArrayList()
        // Channel 0 is treated as red because Utils.matToBitmap reads the Mat as RGB order.
        Core.split(outputMat, channels)
        val redBytes = OpenCVHelper.matToByteArray(channels[0])
        val greenBytes = OpenCVHelper.matToByteArray(channels[1])
        val blueBytes = OpenCVHelper.matToByteArray(channels[2])
        //遮罩数组
        val renderMaskMatROI =
            Mat(
                renderMat, Rect(
                    Point(1.0, 1.0),
                    Point((renderMat.width() - 1).toDouble(), (renderMat.height() - 1).toDouble())
                )
            )
        val previewMaskMatROI =
            Mat(
                previewMat, Rect(
                    Point(1.0, 1.0),
                    Point((previewMat.width() - 1).toDouble(), (previewMat.height() - 1).toDouble())
                )
            )
        val renderMatBytes = OpenCVHelper.matToShortArray(renderMaskMatROI)
        val previewMatBytes = OpenCVHelper.matToShortArray(previewMaskMatROI)
        //先渲染
        if (renderMatBytes != null && redBytes != null && greenBytes != null && blueBytes != null) {
            for (i in renderMatBytes.indices) {
                val byte = renderMatBytes[i]
                if (judgeIsFill(byte)) {
                    // Layer 0 to 3 map to red, green, blue and white. Any other index leaves the
                    // pixel as it was.
                    when (calcFirstLayerIndex(byte)) {
                        0 -> {
                            redBytes[i] = 255.toByte()
                            greenBytes[i] = 0.toByte()
                            blueBytes[i] = 0.toByte()
                        }
                        1 -> {
                            redBytes[i] = 0.toByte()
                            greenBytes[i] = 255.toByte()
                            blueBytes[i] = 0.toByte()
                        }
                        2 -> {
                            redBytes[i] = 0.toByte()
                            greenBytes[i] = 0.toByte()
                            blueBytes[i] = 255.toByte()
                        }
                        3 -> {
                            redBytes[i] = 255.toByte()
                            greenBytes[i] = 255.toByte()
                            blueBytes[i] = 255.toByte()
                        }
                    }
                }
            }
        }
        //后上色
        if (previewMatBytes != null && redBytes != null && greenBytes != null && blueBytes != null) {
            for (i in previewMatBytes.indices) {
                val byte = previewMatBytes[i]
                if (judgeIsFill(byte)) {
                    when (calcFirstLayerIndex(byte)) {
                        0 -> {
                            redBytes[i] = 255.toByte()
                            greenBytes[i] = 0.toByte()
                            blueBytes[i] = 0.toByte()
                        }
                        1 -> {
                            redBytes[i] = 0.toByte()
                            greenBytes[i] = 255.toByte()
                            blueBytes[i] = 0.toByte()
                        }
                        2 -> {
                            redBytes[i] = 0.toByte()
                            greenBytes[i] = 0.toByte()
                            blueBytes[i] = 255.toByte()
                        }
                        3 -> {
                            redBytes[i] = 255.toByte()
                            greenBytes[i] = 255.toByte()
                            blueBytes[i] = 255.toByte()
                        }
                    }
                }
            }
        }
        // The edited arrays must be written back into the split channels before merging, or the
        // output keeps its old values.
        channels[0]!!.put(0, 0, redBytes)
        channels[1]!!.put(0, 0, greenBytes)
        channels[2]!!.put(0, 0, blueBytes)
        Core.merge(channels, outputMat)
        val ret =
            Bitmap.createBitmap(outputMat.width(), outputMat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(outputMat, ret)
        //释放
        outputMat.release()
        renderMat.release()
        previewMat.release()
        for (mat in channels) {
            mat!!.release()
        }
        return ret
    }

    /*
    * IntArray[0] -> r
    * IntArray[1] -> g
    * IntArray[2] -> b
    * */
    private fun colorToRGB(color: Int): IntArray {
        val rgb = IntArray(3)
        // Alpha is dropped. For 0xFF336699 this gives r=51, g=102, b=153.
        val r = (0xff0000 and color) ushr 16
        val g = (0xff00 and color) ushr 8
        val b = (0x0000ff and color)
        Log.d("deep", "colorToRGB: r:$r g:$g b:$b")
        rgb[0] = r
        rgb[1] = g
        rgb[2] = b
        return rgb
    }

    private fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        // toolType must be set before the first touch reaches here; otherwise reading the lateinit
        // property throws.
        return when (toolType) {
            ToolType.TYPE_PEN -> onPenTouchEvent(view, event)
            ToolType.TYPE_MAGIC -> onMagicTouchEvent(view, event)
            ToolType.TYPE_CLEAR -> onClearTouchEvent(view, event)
        }
    }

    private fun onMagicTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        // A release within 20 px of the press on both axes counts as a tap. Only a
                        // tap fills, and scrollX/scrollY are added to turn view coordinates into
                        // content coordinates.
                        if (abs(hX - event.x) < 20 && abs(hY - event.y) < 20) {
                            Log.d("deep", "onMagicTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}")
                            fillColor(
                                (event.x + mBinding.horizontalScrollView.scrollX).toDouble(),
                                (event.y + mBinding.horizontalScrollView.scrollY).toDouble()
                            )
                        } else {
                            Log.d("deep", "onMagicTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}")
                        }
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }
        // Always false, so the scroll views keep handling their own scroll gestures in this mode.
        return false
    }

    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d(
                            "deep",
                            "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}"
                        )
                        hX = event.x
                        hY = event.y
                        // Clearing the point on press and on release keeps each stroke from
                        // joining the last one.
                        resetPoint()
                        // Returning true claims the gesture, so the following MOVE and UP events
                        // come back here and this view does not scroll while drawing.
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        resetPoint()
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        // x is shifted by both scroll offsets. y is passed unshifted.
                        draw(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        if (abs(hX - event.x) < 20 && abs(hY - event.y) < 20) {
                            Log.d("deep", "onPenTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}")
                        } else {
                            Log.d("deep", "onPenTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}")
                        }
                        resetPoint()
                        return true
                    }
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                        resetPoint()
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }
        return false
    }
}
