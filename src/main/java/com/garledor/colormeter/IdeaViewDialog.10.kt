package com.garledor.colormeter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import java.io.File
import java.util.Arrays
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    lateinit var mContext: AppCompatActivity

    private lateinit var translateBean: TranslateBean

    private lateinit var renderMaskMat: Mat


    private lateinit var previewMaskMat: Mat

    //预览层颜色
    private lateinit var previewHSVMatList: List<Mat>

    private lateinit var previewHSVValues: List<ByteArray>


    //未着色的预览图HSV通道值
    private lateinit var cleanPreviewHSVValues: List<ByteArray>


    //记录上一次光标所在点
    private var lastDrawPoint: Point? = null
    private fun saveDrawCirclePointToMask(
        previewMaskMat: Mat,
        renderMaskMat: Mat,
        previewMat: Mat,
        pointList: List<IntArray>,
        hsvList: List<IntArray>,
        previewHSVMatList: List<Mat>,
        previewHSVValues: List<ByteArray>,
        r: Int,
        fillIndex: Int,
        maskFillValue: Int,
        isFill: Boolean
    ) {

        //计算步长
        val previewStepLen = r * 0.5 + 1
        // Kotlin's step needs a positive value. With r ≥ 0 this is at least 1, e.g. r = 10 gives
        // 6.0, so only every 6th point is stamped, and circles of radius 10 still overlap.
        val previewStepLenInt = previewStepLen.toInt()
        val renderMaskValues = OpenCVHelper.matToShortArray(renderMaskMat)
        val previewMaskValues = OpenCVHelper.matToShortArray(previewMaskMat)

        // Stamping every point would repaint the same pixels many times. Striding by about half
        // the radius keeps the stroke continuous.
        for (i in 0 until pointList.size step previewStepLenInt) {


            val renderCircleIndex = OpenCVHelper.calcCircle(
                pointList[i][0], pointList[i][1], r,
                true, renderMaskMat
            )

            if (renderMaskValues != null && previewMaskValues != null) {

                for (j in renderCircleIndex) {
                    //这里游标对应位置，由于预览层和渲染层长宽有差别，等比缩放后可能会差个几像素，但也只有几像素


                    if (isFill) {

                        // The mask value is written before it is read back below, so the switch
                        // always acts on this fill's own layer. fillValue 2 means judgeIsFill is
                        // true for it.
                        previewMaskValues[j] = calcMaskFillValue(fillIndex, 2)
                        renderMaskValues[j] = calcMaskFillValue(fillIndex, 2)

                        // A negative index means this render pixel has no matching preview pixel,
                        // so only the mask is updated.
                        val previewIndex =
                            OpenCVHelper.previewIndexToMaskIndex(j, renderMaskMat, previewMat)
                        if (previewIndex >= 0) {

                            // Out-of-range fillIndex writes 0, which decodes to -1 and falls to
                            // the else branch, leaving the preview uncoloured.
                            when (calcFirstLayerIndex(previewMaskValues[j])) {

                                0 -> {
                                    if (judgeIsFill(previewMaskValues[j])) {//不处理没有填充的区域
                                        // Colour is applied to the uncoloured HSV values rather
                                        // than the current ones, so repainting a pixel never
                                        // compounds tints.
                                        OpenCVHelper.applyColor(
                                            previewHSVValues,
                                            cleanPreviewHSVValues[0],
                                            cleanPreviewHSVValues[1],
                                            cleanPreviewHSVValues[2],
                                            hsvList[0],
                                            previewIndex
                                        )
                                    }

                                }
                                1 -> {
                                    if (judgeIsFill(previewMaskValues[j])) {//不处理没有填充的区域
                                        OpenCVHelper.applyColor(
                                            previewHSVValues,
                                            cleanPreviewHSVValues[0],
                                            cleanPreviewHSVValues[1],
                                            cleanPreviewHSVValues[2],
                                            hsvList[1],
                                            previewIndex
                                        )
                                    }
                                }
                                2 -> {
                                    if (judgeIsFill(previewMaskValues[j])) {
                                        OpenCVHelper.applyColor(
                                            previewHSVValues,
                                            cleanPreviewHSVValues[0],
                                            cleanPreviewHSVValues[1],
                                            cleanPreviewHSVValues[2],
                                            hsvList[2],
                                            previewIndex
                                        )
                                    }
                                }
                                3 -> {
                                    if (judgeIsFill(previewMaskValues[j])) {
                                        OpenCVHelper.applyColor(
                                            previewHSVValues,
                                            cleanPreviewHSVValues[0],
                                            cleanPreviewHSVValues[1],
                                            cleanPreviewHSVValues[2],
                                            hsvList[3],
                                            previewIndex
                                        )
                                    }

                                }
                                else -> {

                                }
                            }


                        }
                    } else {
                        // Erasing writes 0, meaning no layer and not filled, and restores the
                        // pixel from the uncoloured preview values.
                        previewMaskValues[j] = 0
                        renderMaskValues[j] = 0
                        val previewIndex =
                            OpenCVHelper.previewIndexToMaskIndex(j, renderMaskMat, previewMat)
                        if (previewIndex >= 0) {
                            OpenCVHelper.clearColor(
                                previewHSVValues,
                                cleanPreviewHSVValues[0],
                                cleanPreviewHSVValues[1],
                                cleanPreviewHSVValues[2],
                                previewIndex
                            )
                        }


                    }


                }
            }

        }


        this.renderMaskMat.put(0, 0, renderMaskValues)
        this.previewMaskMat.put(0, 0, previewMaskValues)

        // The edited channel bytes only reach previewMat after they are put back into the channel
        // mats and merged.
        previewHSVMatList[0].put(0, 0, previewHSVValues[0])
        previewHSVMatList[1].put(0, 0, previewHSVValues[1])
        previewHSVMatList[2].put(0, 0, previewHSVValues[2])
        Core.merge(previewHSVMatList, previewMat)


    }

    private fun resetPoint() {
        // (-1, -1) marks "no previous point" with a non-null value, unlike the initial null.
        lastDrawPoint = Point(-1.0, -1.0)
    }

    /**
     * mContext must be an IdeaViewActivity or this cast throws. The result code is always
     * RESULT_OK.
     */
    private fun sendRequest(requestCode: Int, intent: Intent = Intent()) {
        (mContext as IdeaViewActivity).bridge.onActivityResult(requestCode, Activity.RESULT_OK
            , intent)
    }

    private fun bitmapToRgbMat(bitmap: Bitmap): Mat {
        val w = bitmap.width
        val h = bitmap.height
        val valuesLen = w * h
        val argbIntValues = IntArray(valuesLen)

        val bgrByteValues = ByteArray(valuesLen * 3)

        bitmap.getPixels(argbIntValues, 0, w, 0, 0, w, h)

        var bgrByteValueIndex = 0

        // Alpha is dropped. Bytes are stored per pixel in R, G, B order. toByte wraps 128..255 to
        // negatives, but the bits are unchanged in CV_8U.
        for (i in 0 until valuesLen) {

            val r = Color.red(argbIntValues[i]).toByte()
            val g = Color.green(argbIntValues[i]).toByte()
            val b = Color.blue(argbIntValues[i]).toByte()


            bgrByteValues[bgrByteValueIndex++] = r
            bgrByteValues[bgrByteValueIndex++] = g
            bgrByteValues[bgrByteValueIndex++] = b
        }
        return Mat(h, w, CvType.CV_8UC3).apply {
            put(0, 0, bgrByteValues)
        }
    }

    private fun bitmapToHsvMat(bitmap: Bitmap): Mat {

        val w = bitmap.width
        val h = bitmap.height
        val valuesLen = w * h
        val argbIntValues = IntArray(valuesLen)
        val hsvFloatValues = FloatArray(3)
        val hsvByteValues = ByteArray(valuesLen * 3)

        bitmap.getPixels(argbIntValues, 0, w, 0, 0, w, h)

        var hsvByteValueIndex = 0
        for (i in 0 until valuesLen) {
            Color.colorToHSV(argbIntValues[i], hsvFloatValues)

            // 8-bit OpenCV hue spans 0..180, so degrees are halved, e.g. 240° becomes 120. S and V
            // in 0..1 are scaled to 0..255.
            val byteH = (hsvFloatValues[0] / 360f * 180f).toInt().toByte()
            val byteS = (hsvFloatValues[1] * 255f).toInt().toByte()
            val byteV = (hsvFloatValues[2] * 255f).toInt().toByte()

            hsvByteValues[hsvByteValueIndex++] = byteH
            hsvByteValues[hsvByteValueIndex++] = byteS
            hsvByteValues[hsvByteValueIndex++] = byteV
        }

        return Mat(h, w, CvType.CV_8UC3).apply {
            put(0, 0, hsvByteValues)
        }
    }

    private fun hsvMatToBitmap(mat: Mat): Bitmap {

        if (mat.channels() != 3) {
            throw Exception("hsvMatToBitmap mat channels is ${mat.channels()}, not support")
        }

        val channels = mutableListOf<Mat>()

        Core.split(mat, channels)

        // The split channels are released in finally, even when a check below throws.
        try {
            if (channels.size != 3) {
                throw Exception("hsvMatToBitmap channels size is ${channels.size}, not support")
            }

            val matHs = channels[0]
            val matSs = channels[1]
            val matVs = channels[2]

            val hs = OpenCVHelper.matToByteArray(matHs)
            val ss = OpenCVHelper.matToByteArray(matSs)
            val vs = OpenCVHelper.matToByteArray(matVs)

            if (hs == null || ss == null || vs == null) {
                throw Exception("hsvMatToBitmap matToByteArray result is null")
            }

            val argbIntValues = IntArray(mat.rows() * mat.cols())

            for (i in argbIntValues.indices) {
                // "and 0xff" undoes the signed byte, so e.g. -1 reads as 255 before the hue is
                // scaled back to degrees.
                val h = hs[i].toInt() and 0xff
                val s = ss[i].toInt() and 0xff
                val v = vs[i].toInt() and 0xff
                val f = floatArrayOf(
                    h / 180f * 360f,
                    s / 255f,
                    v / 255f
                )

                // HSVToColor with no alpha argument gives an opaque colour.
                argbIntValues[i] = Color.HSVToColor(f)

            }

            return Bitmap.createBitmap(
                argbIntValues,
                mat.cols(),
                mat.rows(),
                Bitmap.Config.ARGB_8888
            )

        } finally {
            channels.forEach { it.release() }
        }

    }

    /**
     * @param colorString "r,g,b"
     * @return "#rrggbb"
     */

    fun parseColor(colorString: String): String {
        // Expects three integer parts, e.g. "255,0,16" gives "#ff0010". Fewer parts or non-numeric
        // text throws. Single hex digits are zero-padded, so components are meant to be 0..255.
        val colors = colorString.split(",")
        var colorTemp: String = Integer.toHexString(colors[0].toInt())
        if (colorTemp.length == 1) {
            colorTemp = "0$colorTemp"
        }

        var color: String = "#$colorTemp"
        colorTemp = Integer.toHexString(colors[1].toInt())
        if (colorTemp.length == 1) {
            colorTemp = "0$colorTemp"
        }
        color += colorTemp
        colorTemp = Integer.toHexString(colors[2].toInt())
        if (colorTemp.length == 1) {
            colorTemp = "0$colorTemp"
        }
        color += colorTemp
        Log.d("deep", "parseColor: " + Integer.toHexString(colors[0].toInt()))
        Log.d("deep", "parseColor: " + Integer.toHexString(colors[1].toInt()))
        Log.d("deep", "parseColor: " + Integer.toHexString(colors[2].toInt()))
        Log.d("deep", "parseColor: $color")

        return color
    }

    private fun toColorValues(color: String): IntArray {
        // Inverse of parseColor for "#rrggbb", e.g. "#ff0010" gives [255, 0, 16]. Any alpha byte
        // is discarded.
        val i = intArrayOf(
            (Color.parseColor(color) and 0xff0000) shr 16,
            (Color.parseColor(color) and 0xff00) shr 8,
            (Color.parseColor(color) and 0xff)
        )
        Log.d("deep", "toColorValues: ${Arrays.toString(i)}")
        return i
    }

    /**
     * 根据第几个填充，计算枚举值
     * 0~3
     */
    private fun calcFirstLayerIndex(maskValue: Short): Int {
        // Low 3 bits hold fillIndex + 1. An unfilled mask of 0 gives -1, e.g. 19 gives (19 and 7)
        // - 1 = 2.
        return (maskValue.toInt() and 7) - 1
    }

    /**
     * 根据第几个填充，计算掩码值：低3位为 fillIndex + 1，高位为 fillValue
     * fillIndex 不在 0~3 时返回 0（不填充）
     */
    private fun calcMaskFillValue(fillIndex: Int, fillValue: Int): Short {
        // Example: fillIndex 2, fillValue 2 gives (2 shl 3) or 3 = 19. Bits above the low 3 hold
        // fillValue.
        when (fillIndex) {
            0 -> {
                return ((fillValue shl 3) or 1).toShort()
            }
            1 -> {
                return ((fillValue shl 3) or 2).toShort()
            }
            2 -> {
                return ((fillValue shl 3) or 3).toShort()
            }
            3 -> {
                return ((fillValue shl 3) or 4).toShort()
            }
        }
        return 0
    }

    /**
     * 判断是否被填充，高13位，若大于0
     */
    private fun judgeIsFill(maskValue: Short): Boolean {
        // A value whose low 3 bits carry a layer but whose high bits are 0 counts as not filled.
        return (maskValue.toInt() shr 3) > 0
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, both down and up, so the dialog is not dismissed
        // by it.
        return keyCode == KeyEvent.KEYCODE_BACK

    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }


    interface OnTakePhotoCallback {

        fun onSuccess(photo: File)

        fun onError(e: Exception)

    }

    class Builder(content: AppCompatActivity) {
        val dialog: IdeaViewDialog = IdeaViewDialog()

        init {
            // mContext and translateBean are lateinit, so they must be set here before the dialog
            // uses them.
            dialog.mContext = content
        }

        fun setTranslateBean(translateBean: TranslateBean) {
            dialog.translateBean = translateBean
        }


        fun build(): IdeaViewDialog {
            return dialog
        }



    }

    //工具类型
    enum class ToolType {
        TYPE_PEN,TYPE_MAGIC,TYPE_CLEAR
    }





    enum class ColorType {
        COLOR_HSV,
        COLOR_RGB
    }
}
