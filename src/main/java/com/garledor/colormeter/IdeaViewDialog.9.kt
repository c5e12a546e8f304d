package com.garledor.colormeter

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect

class IdeaViewDialog : FullScreenDialog(),
    View.OnClickListener, SeekBar.OnSeekBarChangeListener,DialogInterface.OnKeyListener{

    private lateinit var mBinding: DialogIdeaViewBinding

    private var pointIndex = 0

    lateinit var mContext: AppCompatActivity
    lateinit var previewBitmap: Bitmap
    private lateinit var previewHSVMat: Mat
    private var lastDrawPoint: Point = Point()
    private lateinit var previewHSVMatList:List<Mat>

    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var previewMaskMat: Mat
    private lateinit var renderMaskMat: Mat

    private var usedLayers: MutableList<Boolean> = mutableListOf()


    private fun draw(x: Double, y: Double) {
        Log.d("deep","draw: start")
        Single.create<Bitmap> { emitter ->
            try {


                // With no layer selected this throws, and the error only reaches the log below.
                val neededColorWidthValue = selectLayer?.drawWidthValue?.toInt() ?: throw Exception("select layer is null ")
                val layerIndex = selectLayerIndex ?: throw Exception("selectLayerIndex  is null ")

                val selectColors = OpenCVHelper.colorToHsv(layersColor)//选过的颜色

                // Works on a clone so previewHSVMat itself is not painted; the clone is released
                // once the bitmap is built.
                val localPreviewHsvMat =previewHSVMat.clone() ?: throw Exception("previewHSVMat  is null ")

                val newUsedColors: MutableList<Boolean> = usedLayers.map { false }.toMutableList()
                usedLayers[layerIndex] = true

                Log.d("deep","draw: $localPreviewHsvMat")

                previewHSVValues.forEachIndexed { index, bytes ->
                    Log.d("deep","draw: previewHSVValues[$index]:${bytes.size}")
                }
                previewHSVMatList.forEachIndexed { index, mat ->
                    Log.d("deep","draw: previewHSVMatList[$index]:$mat")
                }
                // A point at zero on either axis counts as no previous point, so the stroke starts
                // fresh there.
                if (lastDrawPoint.x>0 && lastDrawPoint.y>0){

                    val srcPoints = OpenCVHelper.calcInLinePoint(lastDrawPoint.x.toInt(),lastDrawPoint.y.toInt(), x.toInt(),y.toInt())


                    // The last argument is true for painting; clear passes false.
                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,
                        previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,true)

                    Log.d("deep","draw1: $localPreviewHsvMat")

                } else {


                    // With no previous point, the line runs from the touch to itself, giving a
                    // single dab.
                    val srcPoints = OpenCVHelper.calcInLinePoint(x.toInt(),y.toInt(), x.toInt(),y.toInt())

                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,
                        previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,true)

                    Log.d("deep","draw2: $localPreviewHsvMat")
                }

                // Remembered so the next move is joined to this one by a line instead of a gap.
                lastDrawPoint = Point(x, y)


                Log.d("deep","draw: $localPreviewHsvMat")

                val bitmapResult = hsvMatToBitmap(localPreviewHsvMat)
                localPreviewHsvMat.release()

                emitter.onSuccess(bitmapResult)
            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { bitmap, throwable ->
            if (bitmap!=null){
                // On error the previous bitmap stays on screen.
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)

                Log.d("deep","draw: end ${bitmap.rowBytes}")


            }
            throwable?.apply {
                Log.e("deep","draw: ${this.message}",this)
            }

        }

    }

    private fun clear(x: Double, y: Double) {
        Log.d("deep","clear: start")
        Single.create<Bitmap> { emitter ->
            try {

                // Erasing uses the layer's clear width, not its draw width.
                val neededColorWidthValue =  selectLayer?.clearWidthValue?.toInt() ?: throw Exception("select layer is null ")
                val layerIndex = selectLayerIndex ?: throw Exception("selectLayerIndex  is null ")

                val selectColors = OpenCVHelper.colorToHsv(layersColor)
                val localPreviewHsvMat = previewHSVMat.clone()

                if (lastDrawPoint.x>0 && lastDrawPoint.y>0){
                    val srcPoints = OpenCVHelper.calcInLinePoint(lastDrawPoint.x.toInt(),lastDrawPoint.y.toInt(), x.toInt(),y.toInt())


                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat!!,srcPoints,selectColors,previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,false)


                } else {
                    val srcPoints = OpenCVHelper.calcInLinePoint(x.toInt(),y.toInt(), x.toInt(),y.toInt())

                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat!!,srcPoints,selectColors,previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,false)


                }

                lastDrawPoint = Point(x, y)

                val bitmapResult = hsvMatToBitmap(localPreviewHsvMat)

                localPreviewHsvMat.release()

                emitter.onSuccess(bitmapResult)
            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { bitmap, throwable ->
            if (bitmap!=null){
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                Log.d("deep","clear: end ${bitmap.rowBytes}")



            }
            throwable?.apply {
                Log.e("deep","clear: ${this.message}",this)
            }

        }

    }

    @Throws(Exception::class)
    private fun fillColorToPreviewMat(renderMaskMat:Mat, previewMat:Mat, hsvList:List<IntArray>) {
        val mats = mutableListOf<Mat>()
        Core.split(previewMat, mats)

        // The preview must be a three-channel HSV Mat; anything else aborts the fill.
        if (mats.size != 3){
            throw  Exception("fillColorToPreviewMat previewHSVMatList.size != 3")
        }


        val bytesH = OpenCVHelper.matToByteArray(mats[0])
        val bytesS = OpenCVHelper.matToByteArray(mats[1])
        val bytesV = OpenCVHelper.matToByteArray(mats[2])






        // The crop drops a one-pixel border on every side, so a mask of 102x82 yields a 100x80
        // view; index i below addresses both this view and the H, S and V arrays, so the cropped
        // size must match the preview.
        val mask = Mat(renderMaskMat,Rect(Point(1.0,1.0), Point((renderMaskMat.width() -1).toDouble(), (renderMaskMat.height()-1).toDouble())))//去掉边 后面获取 8 联通的像素值要越界


        val maskByteArray = OpenCVHelper.matToShortArray(mask)

        // If any conversion returns null, nothing is written back and previewMat keeps its old
        // content.
        if ( bytesH != null && bytesS != null && bytesV != null && maskByteArray != null){


            for (i in maskByteArray.indices) {
                val maskValue = maskByteArray[i]
                // Only layers 0 to 3 have a color in hsvList; any other result leaves the pixel
                // untouched.
                when(calcFirstLayerIndex(maskValue)){
                    0 ->{
                        if (judgeIsFill(maskValue)) {
                            OpenCVHelper.applyColor(bytesH, bytesS, bytesV, hsvList[0], i)
                        }
                    }
                    1 ->{
                        if (judgeIsFill(maskValue)) {
                            OpenCVHelper.applyColor(bytesH, bytesS, bytesV, hsvList[1], i)
                        }
                    }
                    2 ->{
                        if (judgeIsFill(maskValue)) {
                            OpenCVHelper.applyColor(bytesH, bytesS, bytesV, hsvList[2], i)
                        }
                    }
                    3 ->{
                        if (judgeIsFill(maskValue)) {
                            OpenCVHelper.applyColor(bytesH, bytesS, bytesV, hsvList[3], i)
                        }
                    }

                }


            }

            mats[0].put(0,0,bytesH)
            mats[1].put(0,0,bytesS)
            mats[2].put(0,0,bytesV)


            Core.merge(mats, previewMat)

            // Keeps the split channels and raw bytes so later strokes start from the filled
            // result; previewHSVValues must already hold three entries.
            previewHSVMatList = mats
            previewHSVValues[0] = bytesH
            previewHSVValues[1] = bytesS
            previewHSVValues[2] = bytesV

        }


    }

}
