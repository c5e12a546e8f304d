package com.garledor.colormeter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog(context: Context) : FullScreenDialog(context), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    internal var schemaCode = 0

    private lateinit var mContext: AppCompatActivity
    private lateinit var mBinding: DialogIdeaViewBinding
    private var toolType = ToolType.TYPE_PEN

    private var pointIndex = 0
    private var clickPoint: Point? = null
    private var lastDrawPoint: Point? = null
    private lateinit var previewBitmap: Bitmap
    private lateinit var previewStableMaskBitmap: Bitmap
    private lateinit var previewHSVMatList: MutableList<Mat>

    private lateinit var renderMaskMat: Mat
    private lateinit var previewMaskMat: Mat
    private var contentWidth = 0
    private var contentHeight = 0
    private lateinit var previewHSVMat: Mat
    private lateinit var previewRGBMat: Mat
    private lateinit var previewStableMaskMat: Mat
    private var layers: List<Layer> = ArrayList()
    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var cleanPreviewHSVValues: MutableList<ByteArray>
    private lateinit var layerPositionPoints : MutableList<FloatArray>

    fun initImage(
        previewBitmap: Bitmap,
        previewMaskBitmap: Bitmap,
        layerPositionPoint: Array<String>?,
    ) {
        Log.d("deep", "initImage: ")

        // A null array leaves the list empty. Each string is split on commas into one float array,
        // and a non-numeric part throws NumberFormatException.
        layerPositionPoints = mutableListOf()
        layerPositionPoint?.forEach {
            val pointStr = it.split(",")
            val point = pointStr.mapIndexed { _, s -> s.toFloat() }.toFloatArray()
            layerPositionPoints.add(point)
        }

        // Mutable ARGB_8888 copies, so drawing never writes into the caller's bitmaps.
        this.previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        previewStableMaskBitmap = previewMaskBitmap.copy(Bitmap.Config.ARGB_8888, true)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initLayerPosition()
        // Reads previewBitmap and previewStableMaskBitmap, so both must be assigned above first.
        initStableSchemaMat()
        refreshStablePreview()
    }

    fun setImage(previewBitmap: Bitmap) {
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
    }

    fun scaleImg(srcBitmap: Bitmap): Bitmap {
        val evContentWidth = contentWidth
        val evContentHeight = contentHeight
        val bitmapWidth = srcBitmap.width // 图片本身的宽
        val bitmapHeight = srcBitmap.height // 图片本身的高
        Log.d("deep", "scaleImg: contentWidth: $contentWidth")
        Log.d("deep", "scaleImg: contentHeight: $contentHeight")
        Log.d("deep", "scaleImg: srcBitmapWidth: $bitmapWidth")
        Log.d("deep", "scaleImg: srcBitmapHeight: $bitmapHeight")
        // Both sides are smaller than the content area. The scale factor is the larger of the two,
        // so one side fills and the other overflows. Example: content 1000x1000, bitmap 500x250,
        // width ratio 0.5 > height ratio 0.25, factor 1000/250 = 4, result 2000x1000.
        if (bitmapWidth < evContentWidth && bitmapHeight < evContentHeight) { // 初级缩放，填充EditView的宽或高的任意一个，图片不失真
            if (bitmapWidth / evContentWidth.toFloat() > bitmapHeight / evContentHeight.toFloat()) { // Y轴缩放
                return scaleBitmap(srcBitmap, evContentHeight / bitmapHeight.toFloat())
            } else { // X轴缩放
                return scaleBitmap(srcBitmap, evContentWidth / bitmapWidth.toFloat())
            }
        } else if (bitmapWidth > evContentWidth && bitmapHeight > evContentHeight) { // 降级缩放，填充EditView的宽或高的任意一个
            if (bitmapWidth / evContentWidth.toFloat() > bitmapHeight / evContentHeight.toFloat()) { // Y轴缩放
                return scaleBitmap(srcBitmap, evContentHeight / bitmapHeight.toFloat())
            } else { // X轴缩放
                return scaleBitmap(srcBitmap, evContentWidth / bitmapWidth.toFloat())
            }
        } else if (bitmapWidth > evContentWidth &&
            bitmapHeight < evContentHeight
        ) { // 图片过宽，缩放到EditView的高
            // Example: bitmap 1200x500 in 1000x1000 gives factor 2 and a 2400x1000 result.
            return scaleBitmap(srcBitmap, evContentHeight / bitmapHeight.toFloat())
        } else if (bitmapWidth < evContentWidth &&
            bitmapHeight > evContentHeight
        ) { // 图片过高，缩放到EditView的宽
            return scaleBitmap(srcBitmap, evContentWidth / bitmapWidth.toFloat())
        }
        // Reached when either side equals the content size. The image is then copied unscaled.
        return Bitmap.createBitmap(srcBitmap)
    }

    fun scaleBitmap(srcBitmap: Bitmap, ratio: Float): Bitmap {
        val bitmapWidth = srcBitmap.width
        val bitmapHeight = srcBitmap.height
        Log.d("deep", "scaleBitmap: height:$bitmapHeight, ratio:$ratio")
        Log.d("deep", "scaleBitmap: width:$bitmapWidth, ratio:$ratio")
        val matrix = Matrix()
        matrix.preScale(ratio, ratio) //缩放比例
        // The result is about srcBitmap size times ratio on each side.
        return Bitmap.createBitmap(srcBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false)
    }

    fun initMat() {
        previewHSVMat = bitmapToHsvMat(previewBitmap)
        previewRGBMat = bitmapToRgbMat(previewBitmap)
        renderMaskMat = Mat()
        previewMaskMat = Mat()

        renderMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)

        previewMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)

        previewHSVMatList = ArrayList()
        previewHSVValues = ArrayList()
        cleanPreviewHSVValues = ArrayList()
        // One Mat per channel of the HSV image.
        Core.split(previewHSVMat, previewHSVMatList)
        Log.d("deep", "initMat: previewHSVMatList.size:" + previewHSVMatList.size)
        for (mat in previewHSVMatList) {
            Log.d("deep", "initMat: previewHSVMatList:$mat")
        }
        for ((index, _) in previewHSVMatList.withIndex()) {
            Log.d("deep", "initMat: index:$index")
            // Two separate arrays from the same channel, so edits to previewHSVValues leave
            // cleanPreviewHSVValues as the original values. A null result is skipped, so list
            // positions may not match channel numbers.
            val valueArray = OpenCVHelper.matToByteArray(previewHSVMatList[index])
            val cleanValueArray = OpenCVHelper.matToByteArray(previewHSVMatList[index])
            if (valueArray != null) {
                previewHSVValues.add(valueArray)
            }
            if (cleanValueArray != null) {
                cleanPreviewHSVValues.add(cleanValueArray)
            }
        }
    }

    fun initStableSchemaMat() {
        previewHSVMat = bitmapToHsvMat(previewBitmap)
        previewStableMaskMat = bitmapToRgbMat(previewStableMaskBitmap)
    }

    fun setConnectState(isConnected: Boolean) {
        if (isConnected) {
            WaitDialog.show(mContext, "")
            // The wait dialog closes on its own after 9 seconds even if no reply arrives.
            WaitDialog.dismiss(9 * 1000)
            sendRequest(6)
        } else {
            dismissDialog(true)
        }
    }

    fun changeLayerColor(color: String?, message: String?) {
        // Runs 500 ms later on the main thread. Binding to this dialog's lifecycle drops the call
        // if the dialog goes away first.
        Single.timer(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()) // 延迟后回到主线程
            .bindLifeCycle(this) // 绑定生命周期
            .subscribe { _, _ ->
                changeLayerColorAction(color, this, message)
            }
    }

    /**
     * 时序检测 以防止由于窗体未创建完成，在加载数据的时候发生空指针异常
     */
    private fun checkViewCreated() {
        // Re-checks every 500 ms until the binding exists. The broadcast is sent once, only after
        // that.
        if (!::mBinding.isInitialized) {
            Handler().postDelayed({ this.checkViewCreated() },500)
        } else {
            // 通知Activity窗体已创建
            val intent = Intent("ACTION_DIALOG_CREATED")
            // Limited to this app's own package.
            mContext.sendBroadcast(intent.setPackage(mContext.packageName))
        }
    }

    private fun saveData() {
        val rPreviewBitmap =
            if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
                Log.d("deep", "saveData: previewBitmap")
                previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                null
            }

        // Mats are cloned, so the saved state does not share pixel data with this dialog.
        val rPreviewHSVMat = if (::previewHSVMat.isInitialized) previewHSVMat.clone() else null
        val rPreviewRGBMat = if (::previewRGBMat.isInitialized) previewRGBMat.clone() else null
        val rRenderMaskMat = if (::renderMaskMat.isInitialized) renderMaskMat.clone() else null
        val rPreviewMaskMat = if (::previewMaskMat.isInitialized) previewMaskMat.clone() else null
        val rPreviewHSVMatList =
            if (::previewHSVMatList.isInitialized) {
                val tempMatList: MutableList<Mat> = ArrayList()
                for ((i, mat) in previewHSVMatList.withIndex()) {
                    Log.d("deep", "saveData: previewHSVMatList[$i]:$mat")
                    val tempMat = mat.clone()
                    tempMatList.add(tempMat)
                }
                tempMatList
            } else {
                null
            }
        val rPreviewHSVValues =
            if (::previewHSVValues.isInitialized) {
                // Only the list is new. The byte arrays are the same objects, so later edits show
                // in the saved data.
                val tempList: MutableList<ByteArray> = ArrayList()
                for (value in previewHSVValues) {
                    tempList.add(value)
                }
                tempList
            } else {
                null
            }
        val rCleanPreviewHSVValues =
            if (::cleanPreviewHSVValues.isInitialized) {
                val tempList: MutableList<ByteArray> = ArrayList()
                for (value in cleanPreviewHSVValues) {
                    tempList.add(value)
                }
                tempList
            } else {
                null
            }
        // A shallow copy, because the Layer objects are shared.
        val rLayers: MutableList<Layer> = ArrayList()
        for (layer in layers) {
            rLayers.add(layer)
        }
        // The layer-position switch state is saved only when schemaCode is 0; otherwise null is
        // passed. Both calls throw ClassCastException unless mContext is an IdeaViewActivity.
        if (schemaCode==0){
            (mContext as IdeaViewActivity).saveDialogData(
                rPreviewBitmap,
                rPreviewHSVMat,
                rPreviewRGBMat,
                rRenderMaskMat,
                rPreviewMaskMat,
                rPreviewHSVMatList,
                rPreviewHSVValues,
                rCleanPreviewHSVValues,
                toolType,
                rLayers,
                pointIndex,
                clickPoint,
                lastDrawPoint,
                mBinding.switchLayerPosition.isChecked,
            )
        }else{
            (mContext as IdeaViewActivity).saveDialogData(
                rPreviewBitmap,
                rPreviewHSVMat,
                rPreviewRGBMat,
                rRenderMaskMat,
                rPreviewMaskMat,
                rPreviewHSVMatList,
                rPreviewHSVValues,
                rCleanPreviewHSVValues,
                toolType,
                rLayers,
                pointIndex,
                clickPoint,
                lastDrawPoint,
                null,
            )
        }

    }

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }



}
