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
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class IdeaViewDialog : FullScreenDialog(),
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    private var pointIndex = 0

    internal lateinit var previewBitmap: Bitmap

    internal lateinit var mContext: AppCompatActivity


    private lateinit var mBinding: DialogIdeaViewBinding

    private lateinit var renderMaskMat: Mat

    /**
     * previewHSVMat
     *
     * HSV格式的矩阵
     */
    private lateinit var previewHSVMat: Mat

    /**
     * previewRGBMat
     *
     * RGB格式的矩阵
     */
    private lateinit var previewRGBMat: Mat

    /**
     * previewMaskMat 带蒙版的矩阵
     */
    private lateinit var previewMaskMat: Mat


    /**
     * previewStableMaskMat 带蒙版的矩阵
     *
     * 蒙版是3个通道都有的蒙版
     */
    private lateinit var previewStableMaskMat: Mat

    // Negative coordinates mean no point has been picked yet
    private var clickPoint = Point(-1.0, -1.0)

    enum class ColorType {
        COLOR_HSV, COLOR_RGB
    }

    internal fun refreshPreview(isCalcConstituency: Boolean) {
        Single.create(SingleOnSubscribe<Bitmap> { emitter ->
            try {


                // No flood fill is done when no point has been picked or when isCalcConstituency
                // is set. The else branch only recolours with the current renderMaskMat.
                if (!(clickPoint.x < 0) && !(clickPoint.y < 0) && !isCalcConstituency) {
                    val selectLayer = getSelectLayer()
                    val selectLayerIndex = getSelectLayerIndex()
                    if (selectLayer == null) {
                        throw Exception("select layer is null ")
                    }
                    if (selectLayerIndex == null) {
                        throw Exception("selectLayerIndex  is null ")
                    }
                    // The same value is used as both lower and upper tolerance on every channel,
                    // so the colour range accepted by the fill is symmetric.
                    val diff = selectLayer.colorDiffValue


                    // Works on clones so previewHSVMat and previewRGBMat keep the unmodified base
                    // image for every later refresh.
                    val matHsvClone = previewHSVMat.clone()
                    val matRGBClone = previewRGBMat.clone()

                    val maskMat = OpenCVHelper.createMask(matHsvClone)

                    val hsvList1 = OpenCVHelper.colorToHsv(getLayersColor())
                    // Mask-only flood fill: the filled area is marked with 50 in the mask
                    Imgproc.floodFill(
                        matRGBClone, maskMat, Point(clickPoint.x, clickPoint.y),
                        Scalar(0.0), Rect(), Scalar(diff, diff, diff), Scalar(diff, diff, diff), 143880
                    )
                    // With an empty kernel OpenCV uses its default 3x3 rectangle. The closing
                    // fills small holes and gaps in the filled region.
                    Imgproc.morphologyEx(
                        maskMat, maskMat, Imgproc.MORPH_CLOSE, Mat(0, 0, CvType.CV_8UC1), Point(-1.0, -1.0)
                    )

                    val mitIteratorChanMat1 = OpenCVHelper.matToByteArray(maskMat)

                    val mitIteratorChanMat2 = OpenCVHelper.matToShortArray(previewMaskMat)

                    val mitIteratorChanMat3 = OpenCVHelper.matToShortArray(renderMaskMat)

                    if (mitIteratorChanMat1 != null && mitIteratorChanMat3 != null && mitIteratorChanMat2 != null) {

                        val size = mitIteratorChanMat1.size
                        // Indexes the other two arrays with the first one's length, so all three
                        // masks must have the same size and element count.
                        for (indexPoint in 0 until size) {
                            val maskValue = mitIteratorChanMat1[indexPoint]
                            // 0x32 is 50, the marker the flood fill writes into the mask, so this
                            // test selects exactly the newly filled region.
                            if (maskValue == 0x32.toByte()) {
                                mitIteratorChanMat3[indexPoint] =
                                    calcMaskFillValue(selectLayerIndex, pointIndex)
                            } else {
                                // Pixels outside the new fill fall back to previewMaskMat, so any
                                // earlier fill in renderMaskMat is dropped and only the current
                                // one sits on top of the base mask.
                                mitIteratorChanMat3[indexPoint] = mitIteratorChanMat2[indexPoint]
                            }

                        }

                        // Writes the merged mask back into renderMaskMat. Later refreshes and
                        // createSrcBitmap build on this state.
                        renderMaskMat.put(0, 0, mitIteratorChanMat3)
                    }
                    fillColorToPreviewMat(renderMaskMat, matHsvClone, hsvList1)


                    val bitmap = hsvMatToBitmap(matHsvClone)
                    maskMat.release()
                    matHsvClone.release()
                    emitter.onSuccess(bitmap)

                } else {
                    val hsvList1 = OpenCVHelper.colorToHsv(getLayersColor())
                    val matHsvClone = previewHSVMat.clone()

                    fillColorToPreviewMat(renderMaskMat, matHsvClone, hsvList1)
                    val bitmap = hsvMatToBitmap(matHsvClone)
                    matHsvClone.release()
                    emitter.onSuccess(bitmap)
                }


            } catch (e: Exception) {
                emitter.onError(e)
            }

        }).async(scheduler = Schedulers.single())
            .bindLifeCycle(mContext)
            .subscribe { bitmap, throwable ->
                if (bitmap != null) {
                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                }
                if (throwable != null) {
                    Log.e("deep", "refreshPreview: ${throwable.message}", throwable)
                }
            }
    }


    /**
     * 填充指定区域的颜色
     */
    internal fun refreshStablePreview() {




        Single.create(SingleOnSubscribe<Bitmap> { emitter ->
            try {
                Log.d("deep", "refreshStablePreview: start")


                val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
                val matHsvClone = previewHSVMat.clone()

                val mvC3 = ArrayList<Mat>()
                val mvC1 = ArrayList<Mat>()

                val mvCDataList = ArrayList<ByteArray>()
                val mvC1DataList = ArrayList<ByteArray>()

                // previewStableMaskMat must have three channels. Each channel marks one layer.
                Core.split(previewStableMaskMat, mvC1)
                Core.split(matHsvClone, mvC3)


                mvC1.forEach {
                    val bytes = OpenCVHelper.matToByteArray(it)
                    if (bytes != null) {
                        mvCDataList.add(bytes)
                    }
                }

                if (mvCDataList.size != 3) {
                    emitter.onError(kotlin.Exception("matToByteArray result is null"))
                }

                mvC3.forEach {
                    val bytes = OpenCVHelper.matToByteArray(it)
                    if (bytes != null) {
                        mvC1DataList.add(bytes)
                    }
                }

                if (mvC1DataList.size != 3) {
                    emitter.onError(kotlin.Exception("matToByteArray result is null"))
                }


                val maskR = mvCDataList[0]
                val maskG = mvCDataList[1]
                val maskB = mvCDataList[2]

                val hsvR = mvC1DataList[0]
                val hsvS = mvC1DataList[1]
                val hsvV = mvC1DataList[2]

                val size = maskR.size
                for (indexPoint in 0 until size) {


                    val mR = maskR[indexPoint]
                    val mG = maskG[indexPoint]
                    val mB = maskB[indexPoint]

                    // Bytes are signed, so "<= -1" means a mask value of 128 or more (255 reads as
                    // -1). Exactly one such channel picks colour 0, 1 or 2, all three pick colour
                    // 3, and any other mix leaves the pixel unchanged. hsvList therefore needs at
                    // least four entries.
                    if (mR <= -1 && mG > -1 && mB > -1) {

                        OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[0], indexPoint)
                    } else if (mR > -1 && mG <= -1 && mB > -1) {
                        OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[1], indexPoint)
                    } else if (mR > -1 && mG > -1 && mB <= -1) {
                        OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[2], indexPoint)

                    } else if (mR <= -1 && mG <= -1 && mB <= -1) {
                        OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[3], indexPoint)
                    }

                }

                mvC3[0].put(0, 0, hsvR)
                mvC3[1].put(0, 0, hsvS)
                mvC3[2].put(0, 0, hsvV)

                Core.merge(mvC3, matHsvClone)


                val bitmap = hsvMatToBitmap(matHsvClone)
                matHsvClone.release()
                emitter.onSuccess(bitmap)


            } catch (e: Exception) {
                emitter.onError(e)
            }

        }).async().bindLifeCycle(mContext)
            .subscribe { bitmap, throwable ->
                Log.d("deep", "refreshStablePreview: end")
                if (bitmap != null) {

                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                }
                if (throwable != null) {
                    Log.e("deep", "refreshStablePreview: ${throwable.message}", throwable)
                }
            }
    }


    private fun createSrcBitmap(sizes: Size, withMaskOfVertical: Boolean): Bitmap {


        // Requires the hosting activity to be IdeaViewActivity with a source bitmap set. Otherwise
        // the cast or the null check throws.
        val bitmap = (mContext as IdeaViewActivity).srcBitmap ?: throw Exception("SrcBitmap is null")


        if (withMaskOfVertical) {
            //使用结果区域选择


            val matSrcBitmap = Mat()



            val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
            val previewMatMask = this.previewStableMaskMat.clone()


            Utils.bitmapToMat(bitmap, matSrcBitmap)
            channelsChange(matSrcBitmap, ColorType.COLOR_HSV)
            // Only the mask is resized, while the source image is not, and pixels are matched by
            // index. So sizes must equal the source bitmap's dimensions for mask and image to line
            // up.
            Imgproc.resize(previewMatMask, previewMatMask, sizes)


            val mvC3 = ArrayList<Mat>()
            val mvC1 = ArrayList<Mat>()

            val mvCDataList = ArrayList<ByteArray>()
            val mvC1DataList = ArrayList<ByteArray>()

            Core.split(previewMatMask, mvC1)
            Core.split(matSrcBitmap, mvC3)


            mvC1.forEach {
                val bytes = OpenCVHelper.matToByteArray(it)
                if (bytes != null) {
                    mvCDataList.add(bytes)
                }
            }

            if (mvCDataList.size != 3) {
                throw kotlin.Exception("matToByteArray result is null")
            }

            mvC3.forEach {
                val bytes = OpenCVHelper.matToByteArray(it)
                if (bytes != null) {
                    mvC1DataList.add(bytes)
                }
            }

            if (mvC1DataList.size != 3) {
                throw kotlin.Exception("matToByteArray result is null")
            }


            val maskR = mvCDataList[0]
            val maskG = mvCDataList[1]
            val maskB = mvCDataList[2]

            val hsvR = mvC1DataList[0]
            val hsvS = mvC1DataList[1]
            val hsvV = mvC1DataList[2]

            val size = maskR.size
            for (indexPoint in 0 until size) {


                val mR = maskR[indexPoint]
                val mG = maskG[indexPoint]
                val mB = maskB[indexPoint]

                // Same channel-to-colour rule as the stable preview: one channel at 128 or more
                // picks colour 0 to 2, all three pick colour 3.
                if (mR <= -1 && mG > -1 && mB > -1) {

                    OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[0], indexPoint)
                } else if (mR > -1 && mG <= -1 && mB > -1) {
                    OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[1], indexPoint)
                } else if (mR > -1 && mG > -1 && mB <= -1) {
                    OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[2], indexPoint)

                } else if (mR <= -1 && mG <= -1 && mB <= -1) {
                    OpenCVHelper.applyColor(hsvR, hsvS, hsvV, hsvList[3], indexPoint)
                }

            }

            mvC3[0].put(0, 0, hsvR)
            mvC3[1].put(0, 0, hsvS)
            mvC3[2].put(0, 0, hsvV)

            Core.merge(mvC3, matSrcBitmap)


            val result = hsvMatToBitmap(matSrcBitmap)

            matSrcBitmap.release()
            previewMatMask.release()
            // The bitmap taken from srcBitmap is recycled here and cannot be drawn again
            // afterwards.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            return result

        } else {
            //使用结果区域过滤
            val hsvList = OpenCVHelper.colorToHsv(getLayersColor())


            val matSrcBitmap = Mat()
            Utils.bitmapToMat(bitmap, matSrcBitmap)



            channelsChange(matSrcBitmap, ColorType.COLOR_HSV)

            val previewMatClone = renderMaskMat.clone()
            val previewMaskClone = previewMaskMat.clone()

            Imgproc.resize(matSrcBitmap, matSrcBitmap, sizes)
            // The render mask is two pixels larger than the image in each direction, matching the
            // flood-fill mask layout. INTER_NEAREST keeps the discrete mask values instead of
            // blending them into new ones.
            Imgproc.resize(
                previewMatClone, previewMatClone, Size(sizes.width + 2, sizes.height + 2),
                0.0, 0.0, Imgproc.INTER_NEAREST
            )
            fillColorToPreviewMat(previewMatClone, matSrcBitmap, hsvList)



            val result = hsvMatToBitmap(matSrcBitmap)

            matSrcBitmap.release()
            previewMatClone.release()
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            return result
        }

    }





}
