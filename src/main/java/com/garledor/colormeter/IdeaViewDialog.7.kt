package com.garledor.colormeter

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class IdeaViewDialog : FullScreenDialog(),View.OnClickListener ,
    SeekBar.OnSeekBarChangeListener,DialogInterface.OnKeyListener {

    private lateinit var mBinding: DialogIdeaViewBinding

    lateinit var mContext: AppCompatActivity
    private var pointIndex:Int = 0

    private var usedLayers:MutableList<Boolean> = mutableListOf()

    enum class ColorType {
        COLOR_HSV,
        COLOR_RGB
    }
    private lateinit var previewHSVMat: Mat
    private lateinit var previewRGBMat: Mat
    private var clickPoint:Point = Point()
    private lateinit var renderMaskMat: Mat
    private lateinit var previewMaskMat: Mat
    private lateinit var previewHSVMatList:List<Mat>
    lateinit var previewBitmap: Bitmap
    private var layers:List<Layer> = listOf()
    /**
     * Exactly one layer is selected afterwards. An index outside layers throws.
     */
    private fun selectLayer(index:Int){
        layers.map {
            it.selected = false
        }
        layers[index].selected = true
    }
    /**
     * Colors are assigned by position. Extra colors throw, and layers without a color keep their
     * current one.
     */
    private fun setLayerColor(vararg colors:String){
        for (i in colors.indices){
            layers[i].color = colors[i]
        }
        refreshLayerColor()
    }
    /**
     * Only the first four layers have selector cards. Disabled layers show black, and any layer
     * past index 3 is ignored.
     */
    fun refreshLayerColor(){
        for (i in layers.indices){
            val layer = layers[i]
            Log.d("deep", "refreshLayerColor: ${layer.enable}")
            when(i){
                0->{
                    if(layer.enable){
                        mBinding.layerSelectorOne.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorOne.setCardBackgroundColor("#000000")
                    }
                }
                1->{
                    if(layer.enable){
                        mBinding.layerSelectorSecond.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorSecond.setCardBackgroundColor("#000000")
                    }
                }
                2->{
                    if(layer.enable){
                        mBinding.layerSelectorThird.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorThird.setCardBackgroundColor("#000000")
                    }
                }
                3->{
                    if(layer.enable){
                        mBinding.layerSelectorForth.setCardBackgroundColor(layer.color)
                    }else{
                        mBinding.layerSelectorForth.setCardBackgroundColor("#000000")
                    }
                }
            }
        }
    }
    /**
     * Returns the first selected layer, or null when none is selected.
     */
    fun getSelectLayer():Layer?{
        layers.forEach{
            if(it.selected){
                return it
            }
        }
        return null
    }
    private fun getSelectLayerIndex():Int?{
        layers.forEachIndexed { index, layer ->
            if(layer.selected){
                return index
            }
        }
        return null
    }
    /**
     * Color.parseColor throws IllegalArgumentException on a malformed color string. The result
     * follows the order of layers.
     */
    private fun getLayersColor():IntArray{
        val list = IntArray(layers.size)
        layers.forEachIndexed { index, layer ->
            list[index] = Color.parseColor(layer.color)
        }
        return list
    }
    private fun getLayersColorArray():List<IntArray>{
        val list = arrayListOf<IntArray>()
        layers.forEach {
            val rgb = colorToRGB(Color.parseColor(it.color))
            list.add(rgb)
        }
        return list
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. Once recycled, the bitmap must
     * not be drawn again.
     */
    private fun releaseImageViewBitmap(){
        mBinding.imageViewContent.drawable?.let{
            (it as BitmapDrawable).bitmap?.apply {
                if(!this.isRecycled){
                    this.recycle()
                }
            }
        }
    }
    /**
     * These lateinit mats may never have been set if the dialog closes before an image loads.
     * Touching them unset would throw.
     */
    private fun releaseMat(){
        if(this::previewHSVMat.isInitialized){
            previewHSVMat.release()
        }
        if(this::previewRGBMat.isInitialized){
            previewRGBMat.release()
        }
        if(this::renderMaskMat.isInitialized){
            renderMaskMat.release()
        }
        if(this::previewMaskMat.isInitialized){
            previewMaskMat.release()
        }
        if(this::previewHSVMatList.isInitialized){
            previewHSVMatList.forEach {
                it.release()
            }
        }

    }

    /**
     * Only horizontalScrollView events are consumed; nestedScrollView events return false so that
     * view can still scroll.
     */
    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        var callBack = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        callBack = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        // Resetting on down and up keeps separate strokes from joining.
                        resetPoint()
                    }
                    R.id.nestedScrollView -> {
                        callBack = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_DOWN")
                    }
                }

            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        callBack = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_MOVE")
                        // Both scroll offsets are added to x to turn the touch point into content
                        // coordinates.
                        clear(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                    }
                    R.id.nestedScrollView -> {
                        callBack = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_MOVE")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        callBack = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_UP")
                        resetPoint()
                    }
                    R.id.nestedScrollView -> {
                        callBack = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_UP")
                    }
                }

            }
        }
        return callBack
    }

    private fun channelsChange(mat: Mat, colorType: ColorType) {
        when (colorType) {
            ColorType.COLOR_HSV -> {
                when (mat.channels()) {
                    // BGRA2BGR only drops the fourth channel. The next step reads channel 0 as
                    // red.
                    4 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR)
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2HSV)
                    }
                    3 -> {
                        Imgproc.cvtColor(
                            mat,
                            mat,
                            Imgproc.COLOR_RGB2HSV
                        )
                    }
                    else -> {
                        // Single-channel and two-channel images are rejected.
                        throw Exception("this img channels is ${mat.channels()}, not support")
                    }
                }
            }
            ColorType.COLOR_RGB -> {
                when (mat.channels()) {
                    4 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR)
                    }
                    // Three-channel mats are used as they are.
                    3 -> {
                    }
                    else -> {
                        throw Exception("this img channels is ${mat.channels()}, not support")
                    }
                }
            }
        }
    }

    private fun fillColor(x: Double, y: Double) {
        // Work runs on Schedulers.single(), so fills run one at a time in submission order and
        // never touch the shared mats or pointIndex at the same time.
        Single.create<Bitmap> { emitter ->
            try {
                val selectLayer = getSelectLayer()
                val selectLayerIndex = getSelectLayerIndex()
                if (selectLayer == null) {
                    throw Exception("select layer is null ")
                }
                if (selectLayerIndex == null) {
                    throw Exception("selectLayerIndex  is null ")
                }
                // Fills are refused once pointIndex reaches 8191, so it never goes past that
                // value; the check comes before the increment.
                if (pointIndex == 8191) {
                    throw Exception("point count out of max count ")
                }
                usedLayers.map { false }
                usedLayers[selectLayerIndex] = true
                // The increment comes before the fill, so the first fill uses pointIndex 1 and
                // each later fill gets its own value.
                pointIndex++
                clickPoint.x = x
                clickPoint.y = y
                // The same tolerance is the lower and the upper difference on all three channels.
                // Without FLOODFILL_FIXED_RANGE, each pixel is compared with its already-filled
                // neighbour, so a fill can spread along gradual colour changes.
                val diffValue = selectLayer.colorDiffValue.toDouble()
                val hsvMat = previewHSVMat.clone()
                val rgbMat = previewRGBMat.clone()
                val maskMat = OpenCVHelper.createMask(hsvMat)
                val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
                // This copy is taken before this fill's values are written into renderMaskMat.
                previewMaskMat = renderMaskMat.clone()
                // 8-connectivity; only the mask is written, with the value 50
                Imgproc.floodFill(
                    rgbMat,
                    maskMat,
                    Point(x, y),
                    Scalar(0.0),
                    Rect(),
                    Scalar(diffValue, diffValue, diffValue),
                    Scalar(diffValue, diffValue, diffValue),
                    8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                )
                // An empty kernel makes OpenCV use its default 3x3 element. Closing fills small
                // gaps in the flood-filled region, and those pixels take the value 50 as well.
                Imgproc.morphologyEx(maskMat, maskMat, Imgproc.MORPH_CLOSE, Mat(0, 0, 0), Point(-1.0, -1.0))
                val maskBytes = OpenCVHelper.matToByteArray(maskMat)
                val renderMaskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                // If any conversion returns null, the masks stay unchanged, but the preview is
                // still rendered from renderMaskMat.
                if (maskBytes != null && renderMaskArray != null && previewMaskArray != null) {
                    for (i in maskBytes.indices) {
                        // Only pixels marked by this fill carry 50, so earlier fills keep their
                        // stored values.
                        if (maskBytes[i] == 50.toByte()) {
                            renderMaskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                            previewMaskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                        }
                    }
                    renderMaskMat.put(0, 0, renderMaskArray)
                }
                // The preview is rendered from the accumulated renderMaskMat, not just from this
                // fill.
                fillColorToPreviewMat(renderMaskMat, hsvMat, hsvList)
                val bitmap = hsvMatToBitmap(hsvMat)
                maskMat.release()
                hsvMat.release()
                emitter.onSuccess(bitmap)
            } catch (e: Exception) {
                // Errors such as having no selected layer reach the subscriber, which logs them;
                // previewBitmap then stays as it was.
                emitter.onError(e)
                e.printStackTrace()
            }
        }.async(scheduler = Schedulers.single())
            .bindLifeCycle(mContext)
            .subscribe { bitmap, e ->
                if (bitmap != null) {
                    Log.d("deep", "fillColor: end")
                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                }
                if (e != null) {
                    Log.e("deep", "fillColor: ${e.message}", e)
                }
            }
    }
}
