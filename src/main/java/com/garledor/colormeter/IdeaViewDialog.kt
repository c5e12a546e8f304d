/*
 * Runs a full-screen dialog that recolours areas of a photo in up to four layer colours, and also
 * a trying view that paints a picture from a ready-made colour mask. The picture is held as an HSV
 * Mat, per-channel byte arrays and 16-bit mask Mats; each mask entry records which layer filled a
 * pixel and which fill did it. Taps start a flood fill, and pen or eraser strokes edit the masks.
 * Each runs on a single background scheduler, builds a new HSV picture and hands the bitmap to the
 * image view. saveData passes copies of this state to the activity and setSaveData reads it back
 * from IdeaViewSaveData; saving, sharing and colour-match export redraw the full-size source from
 * the same masks.
 */
package com.garledor.colormeter

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import com.colormeter.plugins.cm.Util
import com.colormeter.plugins.cm.data.ColorMatchData
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.customview.SelectorGroup
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.util.DialogSettings
import com.kongzue.dialog.v3.BottomMenu
import com.kongzue.dialog.v3.MessageDialog
import com.kongzue.dialog.v3.TipDialog
import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * One instance handles the buttons, the width slider and the back key, because it is its own
 * click, seek-bar and key listener. It is made through Builder, which sets mContext. translateBean
 * must be set before the view is created, because onCreateView binds it.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    //activity
    internal lateinit var mContext: AppCompatActivity
    /**
     * The picture on screen. Every fill, stroke and refresh replaces it with a new bitmap on the
     * main thread, and onDestroy recycles it.
     */
    internal lateinit var previewBitmap: Bitmap
    /**
     * Used by the trying view only: a colour-coded copy of the layer mask. A strong red, green or
     * blue channel, or all three, marks layers 0 to 3.
     */
    private lateinit var previewStableMaskBitmap: Bitmap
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
    //染色蒙版
    private lateinit var renderMaskMat: Mat
    //预览蒙版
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
    //预览层颜色
    private lateinit var previewHSVMatList: MutableList<Mat>
    /**
     * Raw H, S and V bytes of the coloured preview, one array per channel, kept in step with
     * previewHSVMatList. Brush strokes edit these in place and then write them back into the
     * channel Mats.
     */
    private lateinit var previewHSVValues: MutableList<ByteArray>
    //未着色的预览图HSV通道值
    private lateinit var cleanPreviewHSVValues:MutableList<ByteArray>
    /**
     * In the trying view, one float array per layer position string. Its first two numbers are the
     * horizontal and vertical constraint bias of that layer's dot.
     */
    private lateinit var layerPositionPoints: MutableList<FloatArray>
    /**
     * Menu labels, in the same order that showMoreMenu maps its indexes to actions.
     */
    private lateinit var moreMenuTitles: List<String>
    private lateinit var translateBean: TranslateBean
    /**
     * Position of the last ACTION_DOWN on the horizontal scroll view. The magic and pen handlers
     * share it to tell a tap from a drag.
     */
    private var downX = 0f//按下的坐标
    private var downY = 0f
    /**
     * Counts flood fills and becomes the high bits of each fill's mask value, so one fill's pixels
     * can be told apart from another's. deletePoint also uses it as an index into the image view's
     * point list.
     */
    private var pointIndex = 0
    //使用了哪些图层
    private var usedLayers: MutableList<Boolean> = mutableListOf(false, false, false, false)
    /**
     * Four layers are expected: the selectors, colour cards, usedLayers and calcMaskFillValue only
     * handle indices 0 to 3.
     */
    private var layers: MutableList<Layer> = mutableListOf(Layer(), Layer(), Layer(), Layer())
    /**
     * Size of the nested scroll view. It stays 1000 by 1000 until the post in initView measures
     * the view, and scaleImg fits pictures to it.
     */
    private var contentHeight = 1000
    private var contentWidth = 1000
    /**
     * Decides which touch handler runs and which Layer value the seek bar edits.
     */
    private var toolType: ToolType = ToolType.TYPE_MAGIC
    private lateinit var mBinding: DialogIdeaViewBinding

    // Negative coordinates mean no point has been picked yet
    private var clickPoint = Point(-1.0, -1.0)
    //记录上一次光标所在点
    private var lastDrawPoint = Point(-1.0,-1.0)
    //当前页面处理的类型
    internal var schemaCode = -1
    /**
     * Whether the trying view shows the layer dots. initView takes it from IdeaViewSaveData in
     * mode 0 and sets it to false in modes 1 to 3.
     */
    private var isShowLayerPosition = true

    /**
     * Binds the layout and passes it translateBean; if translateBean is not set yet, the lateinit
     * read throws. The key listener is attached here so the back key reaches onKey.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("deep", "IdeaViewDialog onCreateView: ")
        dialog?.setOnKeyListener(this)
        mBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.dialog_idea_view,
            container,
            false
        )
        mBinding.lifecycleOwner = this
        mBinding.translateBean=translateBean
        return mBinding.root
    }

    /**
     * initView runs here, after onCreateView, because it needs mBinding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d("deep", "IdeaViewDialog onActivityCreated: ")
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onAttach(context: Context) {
        Log.d("deep", "IdeaViewDialog onAttach: ")
        super.onAttach(context)
    }

    override fun onStart() {
        Log.d("deep", "IdeaViewDialog onStart: ")
        super.onStart()
    }

    override fun onPause() {
        Log.d("deep", "IdeaViewDialog onPause: ")
        super.onPause()
    }

    override fun onResume() {
        Log.d("deep", "IdeaViewDialog onResume: ")
        super.onResume()
    }

    /**
     * The Mats live in native memory, so they are released here. The image view's bitmap is
     * normally previewBitmap itself, which is why the later recycle checks isRecycled first.
     */
    override fun onDestroy() {
        Log.d("deep", "IdeaViewDialog onDestroy: ")
        super.onDestroy()
        releaseMat()
        releaseImageViewBitmap()
        if (this::previewBitmap.isInitialized) {
            if (!previewBitmap.isRecycled)
                previewBitmap.recycle()
        }

    }

    /**
     * The seek bar runs from 0 to 20 and edits one value of the selected layer; the current tool
     * picks which value. Only the magic tolerance redraws at once; pen and eraser widths are read
     * by the next stroke. With no layer selected, nothing changes.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                getSelectLayer()?.let {
                    // Only when the value actually changes: it is stored on the layer first,
                    // because refreshPreview runs asynchronously and reads it from there.
                    if (it.colorDiffValue != progress.toFloat()) {
                        it.colorDiffValue = progress.toFloat()
                        // Passing false makes refreshPreview repeat the last tap's fill with the
                        // new tolerance, instead of only recolouring.
                        refreshPreview(false)
                    }
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${progress.toFloat()}")
                }
            }
            ToolType.TYPE_PEN -> {
                getSelectLayer()?.let {
                    it.drawWidthValue = progress.toFloat()
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${progress.toFloat()}")
                }
            }
            ToolType.TYPE_CLEAR -> {
                getSelectLayer()?.let {
                    it.clearWidthValue = progress.toFloat()
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:${progress.toFloat()}")
                }
            }
        }
    }

    /**
     * Colour and match send a request to the activity and then close, keeping the data. Back
     * closes and lets the activity drop its saved data. Match sends layer 0's colour as an int
     * array of red, green and blue, so #336699 becomes [51, 102, 153].
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.imageButtonBack -> {
                    this.dismissDialog()
                }
                R.id.imageButtonMore -> {

                    showMoreMenu()

                }
                R.id.imageButtonColor -> {
                    sendRequest(8)
                    this.dismissDialog(true)
                }
                R.id.imageButtonMeasure->{
                    sendRequest(5)
                }
                R.id.imageButtonMatch -> {
                    val intent = Intent()
                    intent.putExtra("color", toColorValues(layers[0].color))
                    sendRequest(7,intent)
                    this.dismissDialog(true)
                }
                R.id.imageButtonSelectImage -> {
                    selectImage()
                }
            }
        }
    }

    //工具类型
    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR//画笔模式，自动模式，清除模式
    }

    /**
     * Removes the point at pointIndex from the image view's list and redraws it. An index outside
     * the list is ignored, so a negative or stale pointIndex does nothing.
     */
    fun deletePoint() {
        if (pointIndex>=0&&pointIndex<mBinding.imageViewContent.points.size){
            mBinding.imageViewContent.points.removeAt(pointIndex)
            mBinding.imageViewContent.invalidate()
        }
    }

    /**
     * Shows the dialog, then acts on schemaCode. Modes 0 and 3 wait for the view and then tell the
     * activity it exists. Mode 1 opens the image picker and mode 2 opens the camera, unless a live
     * preview bitmap is already held. Other codes only show the dialog. The transaction started by
     * show completes later, so modes 0 and 3 poll instead of touching the views.
     */
    fun showDialog(schemaCode: Int = -1, callback: OnTakePhotoCallback? = null) {
        Log.d("deep", "showDialog: ")
        this.schemaCode = schemaCode
        this.show(mContext.supportFragmentManager, mContext.javaClass.name)
        when (schemaCode) {
            0 -> {
                checkViewCreated()
            }
            1 -> {
                // Returning here keeps the earlier picture when the dialog is reopened with
                // restored data.
                if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) return
                Log.d(
                    "deep",
                    "showDialog: this::previewBitmap.isInitialized:${this::previewBitmap.isInitialized}"
                )
                Log.d(
                    "deep",
                    "showDialog: previewBitmap.isRecycled:${if (this::previewBitmap.isInitialized) previewBitmap.isRecycled else "this::previewBitmap.isInitialized: false"}"
                )
                selectImage()
            }
            2 -> {
                if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) return
                // With no callback, the camera is not started.
                callback?.let { takePicture(it) }
            }
            3 -> {
                checkViewCreated()
            }
        }
    }

    /**
     * While showing, state is always saved first. releaseDialogData runs only when not keeping
     * data, and mContext must then be an IdeaViewActivity or the cast throws.
     */
    fun dismissDialog(isSaveData: Boolean = false) {
        // A dialog that is not showing has nothing to save or to close.
        if (!isAdded) return
        saveData()
        if (!isSaveData) {
            (mContext as IdeaViewActivity).releaseDialogData()
        }
        this.dismiss()
    }

    /**
     * Must run before onCreateView, which binds this bean into the layout.
     */
    fun setTranslateBean(translateBean: TranslateBean){
        this.translateBean=translateBean
    }

    /**
     * Copies the state held in IdeaViewSaveData into the fields. The single Mats are cloned, so
     * releasing them here leaves the saved ones intact. The Mats of previewHSVMatList, the byte
     * arrays and the Layer objects are taken as they are and stay shared. A list is only taken
     * when it has three channel entries; otherwise the field keeps its earlier value or stays
     * unset.
     */
    fun setSaveData() {
        IdeaViewSaveData.previewBitmap?.let {
            Log.d("deep", "setMatData: previewBitmap")
            this.previewBitmap = Bitmap.createBitmap(it)
            Log.d("deep", "setSaveData: this.previewBitmap.isInitialized:${this::previewBitmap.isInitialized}")
        }
        IdeaViewSaveData.previewHSVMat?.let {
            Log.d("deep", "setMatData: previewHSVMat")
            this.previewHSVMat = it.clone()
        }
        IdeaViewSaveData.previewRGBMat?.let {
            Log.d("deep", "setMatData: previewRGBMat")
            this.previewRGBMat = it.clone()
        }
        IdeaViewSaveData.renderMaskMat?.let {
            Log.d("deep", "setMatData: renderMaskMat")
            this.renderMaskMat = it.clone()
        }
        IdeaViewSaveData.previewMaskMat?.let {
            Log.d("deep", "setMatData: previewMaskMat")
            this.previewMaskMat = it.clone()
        }
        IdeaViewSaveData.previewHSVMatList?.let { matList ->
            if (matList.size == 3) {
                Log.d("deep", "setMatData: previewHSVMatList")
                this.previewHSVMatList = mutableListOf()
                matList.forEachIndexed { index, mat ->
                    Log.d("deep", "setMatData: previewHSVMatList[$index]:$mat")
                    this.previewHSVMatList.add(mat)
                }
            }
        }
        IdeaViewSaveData.previewHSVValues?.let { values ->
            if (values.size == 3) {
                Log.d("deep", "setMatData: previewHSVValues")
                this.previewHSVValues = mutableListOf()
                values.forEachIndexed { index, bytes ->
                    Log.d("deep", "setSaveData: previewHSVValue[$index]:${bytes.size}")
                    this.previewHSVValues.add(bytes)
                }
                Log.d("deep", "setSaveData: previewHSVValues:${this.previewHSVValues.size}")
            }
        }
        IdeaViewSaveData.cleanPreviewHSVValues?.let { values ->
            if (values.size == 3) {
                Log.d("deep", "setMatData: cleanPreviewHSVValues")
                this.cleanPreviewHSVValues = mutableListOf()
                values.forEach {
                    this.cleanPreviewHSVValues.add(it)
                }
            }
        }
        // toolType, pointIndex and the stored points are restored too, so the next fill continues
        // the count and a seek bar change refills at the saved tap point.
        toolType = IdeaViewSaveData.toolType
        Log.d("deep", "setMatData: toolType:$toolType")
        // The saved list replaces all layers, so it must still cover indices 0 to 3 for
        // usedLayers and the four layer colours.
        layers.clear()
        IdeaViewSaveData.layers.forEach {
            layers.add(it)
        }
        pointIndex = IdeaViewSaveData.pointIndex
        clickPoint = IdeaViewSaveData.clickPoint
        lastDrawPoint = IdeaViewSaveData.lastDrawPoint
        isShowLayerPosition = IdeaViewSaveData.isShowLayerPosition
    }

    /**
     * The picker is started from the activity with request code 4, so the result goes to the
     * activity, not to this fragment.
     */
    fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        mContext.startActivityForResult(intent, 4)
    }

    /**
     * Only an IdeaViewActivity can open the camera. For any other host the callback gets an
     * IllegalStateException at once. When the camera does open, the callback is not called here.
     */
    fun takePicture(callback: OnTakePhotoCallback) {
        (mContext as? IdeaViewActivity)?.openCameraForIdea() ?: run {
            callback.onError(IllegalStateException("IdeaViewActivity is required to take photo"))
        }
    }

    interface OnTakePhotoCallback {
        fun onSuccess(file: File)
        fun onError(e: Exception)
    }

    /**
     * Each string is a comma-separated list of numbers, one string per layer by position. Every
     * part must parse as a float, or toFloat throws NumberFormatException. Writes go to
     * IdeaViewSaveData.layers, not to this dialog's layers, so the dialog sees them once
     * setSaveData copies that list. More strings than saved layers throws.
     */
    fun setLayersVisibility(layersPosition: Array<String>) {
        layersPosition.forEachIndexed { index: Int, s: String ->
            s.split(",").let {
                val values = FloatArray(it.size)
                it.forEachIndexed { index2, value ->
                    values[index2] = value.toFloat()
                }
                // a layer whose first coordinate is "-1" is marked enabled
                IdeaViewSaveData.layers[index].enable = it[0] == "-1"
            }

        }
    }

    /**
     * Editor entry point for a new picture. It shows a copy, hides the picker button, and builds
     * all Mats and channel arrays from the copy. mBinding must already exist. Resetting clickPoint
     * stops a seek bar change from refilling a point that belonged to the old picture.
     */
    fun initImage(previewBitmap: Bitmap) {
        Log.d("deep", "initImage: ")
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initMat()
        // The new picture has no tap point to refill and no layer used yet.
        clickPoint = Point(-1.0, -1.0)
        usedLayers.fill(false)
    }

    /**
     * Entry point for the trying view. Each layer position string is "x,y", so "0.25,0.6" gives a
     * dot a horizontal bias of 0.25 and a vertical bias of 0.6. The points are parsed before
     * initLayerPosition because switchLayerPosition reads them. The Mats are built before
     * refreshStablePreview paints the picture from the mask bitmap. Both bitmaps are copied as
     * mutable ARGB_8888 and must be the same size.
     */
    fun initImage(
        previewBitmap: Bitmap,
        previewMaskBitmap: Bitmap,
        layerPositionPoint: Array<String>?,
    ) {
        Log.d("deep", "initImage: ")

        layerPositionPoints = mutableListOf()
        layerPositionPoint?.forEach {
            val pointStr = it.split(",")
            val point = pointStr.map { it.toFloat() }.toFloatArray()
            layerPositionPoints.add(point)
        }

        this.previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        previewStableMaskBitmap = previewMaskBitmap.copy(Bitmap.Config.ARGB_8888, true)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initLayerPosition()
        initStableSchemaMat()
        refreshStablePreview()
    }

    /**
     * Only swaps the bitmap on screen; no Mats are rebuilt, so fills and strokes keep using the
     * Mats built earlier.
     */
    fun setImage(previewBitmap: Bitmap) {
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
    }

    /**
     * Scales the picture until one side fills the content area, keeping its aspect ratio. With the
     * default 1000 by 1000, a 500 by 250 picture has a width ratio of 0.5, above its height ratio
     * of 0.25. It is therefore scaled by 1000/250 = 4 to 2000 by 1000: the height fits and the
     * width spills into the horizontal scroll. A 2000 by 3000 picture takes the else branch:
     * 1000/2000 = 0.5 gives 1000 by 1500. If either side equals the content size exactly, no
     * branch matches and an unscaled mutable copy is returned.
     */
    fun scaleImg(srcBitmap: Bitmap): Bitmap {
        val bitmapWidth = srcBitmap.width // 图片本身的宽
        val bitmapHeight = srcBitmap.height // 图片本身的高
        Log.d("deep", "scaleImg: contentWidth: $contentWidth")
        Log.d("deep", "scaleImg: contentHeight: $contentHeight")
        Log.d("deep", "scaleImg: srcBitmapWidth: $bitmapWidth")
        Log.d("deep", "scaleImg: srcBitmapHeight: $bitmapHeight")
        if (bitmapWidth < contentWidth && bitmapHeight < contentHeight) { // 初级缩放，填充EditView的宽或高的任意一个，图片不失真
            if (bitmapWidth / contentWidth.toFloat() > bitmapHeight / contentHeight.toFloat()) { // Y轴缩放
                return scaleBitmap(srcBitmap, contentHeight / bitmapHeight.toFloat())
            } else { // X轴缩放
                return scaleBitmap(srcBitmap, contentWidth / bitmapWidth.toFloat())
            }
        } else if (bitmapWidth > contentWidth && bitmapHeight > contentHeight) { // 降级缩放，填充EditView的宽或高的任意一个
            if (bitmapWidth / contentWidth.toFloat() > bitmapHeight / contentHeight.toFloat()) { // Y轴缩放
                return scaleBitmap(srcBitmap, contentHeight / bitmapHeight.toFloat())
            } else { // X轴缩放
                return scaleBitmap(srcBitmap, contentWidth / bitmapWidth.toFloat())
            }
        } else if (bitmapWidth > contentWidth &&
            bitmapHeight < contentHeight
        ) { // 图片过宽，缩放到EditView的高
            return scaleBitmap(srcBitmap, contentHeight / bitmapHeight.toFloat())
        } else if (bitmapWidth < contentWidth &&
            bitmapHeight > contentHeight
        ) { // 图片过高，缩放到EditView的宽
            return scaleBitmap(srcBitmap, contentWidth / bitmapWidth.toFloat())
        }
        return srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Scales both sides by ratio through a matrix without filtering, so 0.5 turns 4000 by 3000
     * into 2000 by 1500.
     */
    fun scaleBitmap(srcBitmap: Bitmap, ratio: Float): Bitmap {
        val bitmapWidth = srcBitmap.width
        val bitmapHeight = srcBitmap.height
        Log.d("deep", "scaleBitmap: height:$bitmapHeight, ratio:$ratio")
        Log.d("deep", "scaleBitmap: width:$bitmapWidth, ratio:$ratio")
        val matrix = Matrix()
        matrix.preScale(ratio, ratio) //缩放比例
        return Bitmap.createBitmap(srcBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false)
    }

    /**
     * Builds the editor's working data from previewBitmap. This is an HSV Mat for colouring, an
     * RGB Mat that the flood fill compares against, two masks from createMask and per-channel byte
     * arrays. previewHSVValues and cleanPreviewHSVValues come from two separate matToByteArray
     * calls, so colouring one array does not edit the other.
     */
    fun initMat() {
        previewHSVMat = bitmapToHsvMat(previewBitmap)
        previewRGBMat = bitmapToRgbMat(previewBitmap)
        renderMaskMat = Mat()
        previewMaskMat = Mat()

        // renderMaskMat holds the current fills. Each fill resets previewMaskMat to the state
        // before that fill, which is what refreshPreview expects.
        renderMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)

        previewMaskMat =
            OpenCVHelper.createMask(previewHSVMat, 2)

        previewHSVMatList = ArrayList()
        previewHSVValues = ArrayList()
        cleanPreviewHSVValues = ArrayList()
        Core.split(previewHSVMat, previewHSVMatList)
        Log.d("deep", "initMat: previewHSVMatList.size:" + previewHSVMatList.size)
        for (mat in previewHSVMatList) {
            Log.d("deep", "initMat: previewHSVMatList:$mat")
        }
        for ((index, _) in previewHSVMatList.withIndex()) {
            Log.d("deep", "initMat: index:$index")
            val valueArray = OpenCVHelper.matToByteArray(previewHSVMatList[index])
            val cleanValueArray = OpenCVHelper.matToByteArray(previewHSVMatList[index])
            // Later code reads indexes 0 to 2, so all three channels must convert.
            if (valueArray != null) {
                previewHSVValues.add(valueArray)
            }
            if (cleanValueArray != null) {
                cleanPreviewHSVValues.add(cleanValueArray)
            }
        }
    }

    /**
     * Trying-view data: the HSV picture and the colour-coded mask. The mask is read in R, G, B
     * order to match the channel tests in refreshStablePreview and createSrcBitmap.
     */
    fun initStableSchemaMat() {
        previewHSVMat = bitmapToHsvMat(previewBitmap)
        previewStableMaskMat = bitmapToRgbMat(previewStableMaskBitmap)
    }

    /**
     * On connect, shows a wait dialog that closes itself after 9 × 1000 = 9000 ms, then sends
     * request 6. On disconnect, closes the dialog and keeps the data for the activity.
     */
    fun setConnectState(isConnected: Boolean) {
        if (isConnected) {
            WaitDialog.show(mContext, "")
            WaitDialog.dismiss(9 * 1000)
            sendRequest(6)
        } else {
            dismissDialog(true)
        }
    }

    /**
     * Waits 500 ms, then runs changeLayerColorAction on the main thread. bindLifeCycle ties the
     * wait to this dialog.
     */
    fun changeLayerColor(color: String?, message: String?) {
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
        // Polls every 500 ms on the calling thread's Looper until mBinding is set, then sends
        // ACTION_DIALOG_CREATED. The broadcast is limited to this package, so only this app's
        // receivers get it. Polling goes on for as long as the view is not created.
        if (!::mBinding.isInitialized) {
            Handler().postDelayed({ this.checkViewCreated() },500)
        } else {
            // 通知Activity窗体已创建
            val intent = Intent("ACTION_DIALOG_CREATED")
            mContext.sendBroadcast(intent.setPackage(mContext.packageName))
        }
    }

    /**
     * Hands copies to the activity, because onDestroy releases the Mats and recycles
     * previewBitmap. The bitmap and Mats are copied or cloned. The byte arrays and Layer objects
     * go into new lists unchanged and stay shared with this dialog. A recycled or unset field is
     * sent as null. Only mode 0 reports the layer dot switch; other modes send null for it.
     */
    private fun saveData() {
        val rPreviewBitmap =
            if (::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
                Log.d("deep", "saveData: previewBitmap")
                previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                null
            }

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
        val rLayers: MutableList<Layer> = ArrayList()
        for (layer in layers) {
            rLayers.add(layer)
        }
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

    /**
     * Needs mBinding and translateBean set first. Reading any unset lateinit
     * here throws.
     */
    private fun initView() {
        Log.d("deep", "initView: ")
        mBinding.imageButtonBack.setOnClickListener(this)
        mBinding.imageButtonMore.setOnClickListener(this)
        mBinding.imageButtonColor.setOnClickListener(this)
        mBinding.imageButtonMatch.setOnClickListener(this)
        mBinding.imageButtonMeasure.setOnClickListener(this)
        mBinding.imageButtonSelectImage.setOnClickListener(this)
        // The tolerance, pen width and eraser width all share this 0 to 20 range.
        mBinding.seekBar.max = 20
        mBinding.seekBar.setOnSeekBarChangeListener(this)
        // All three views send touches through onTouchEvent. The handler's return value decides
        // whether that view still scrolls.
        mBinding.horizontalScrollView.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        mBinding.nestedScrollView.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        mBinding.imageViewContent.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        // Mode 0 shows layer position dots as the switch was left; modes 1 and 2 show the image
        // tools and value panel; mode 3 shows tools but disables all three. Any other value
        // changes no visibility and leaves isShowLayerPosition false.
        when (schemaCode) {
            0 -> {
                mBinding.linearLayoutImagTool.visibility = View.GONE
                mBinding.linearLayoutLayerPosition.visibility = View.VISIBLE
                mBinding.constraintLayoutValueChange.visibility = View.GONE
                mBinding.viewLine.visibility = View.GONE
                mBinding.toolSelectorMagic.isEnabled = true
                mBinding.toolSelectorPen.isEnabled = true
                mBinding.toolSelectorClear.isEnabled = true
                isShowLayerPosition = IdeaViewSaveData.isShowLayerPosition
            }
            1 -> {
                mBinding.linearLayoutImagTool.visibility = View.VISIBLE
                mBinding.linearLayoutLayerPosition.visibility = View.GONE
                mBinding.constraintLayoutValueChange.visibility = View.VISIBLE
                mBinding.viewLine.visibility = View.VISIBLE
                mBinding.toolSelectorMagic.isEnabled = true
                mBinding.toolSelectorPen.isEnabled = true
                mBinding.toolSelectorClear.isEnabled = true
                isShowLayerPosition = false
            }
            2 -> {
                mBinding.linearLayoutImagTool.visibility = View.VISIBLE
                mBinding.linearLayoutLayerPosition.visibility = View.GONE
                mBinding.constraintLayoutValueChange.visibility = View.VISIBLE
                mBinding.viewLine.visibility = View.VISIBLE
                mBinding.toolSelectorMagic.isEnabled = true
                mBinding.toolSelectorPen.isEnabled = true
                mBinding.toolSelectorClear.isEnabled = true
                isShowLayerPosition = false
            }
            3 -> {
                mBinding.linearLayoutImagTool.visibility = View.VISIBLE
                mBinding.linearLayoutLayerPosition.visibility = View.GONE
                mBinding.constraintLayoutValueChange.visibility = View.GONE
                mBinding.viewLine.visibility = View.GONE
                mBinding.toolSelectorMagic.isEnabled = false
                mBinding.toolSelectorPen.isEnabled = false
                mBinding.toolSelectorClear.isEnabled = false
                isShowLayerPosition = false
            }
        }


        //计算NestScrollView宽高
        mBinding.nestedScrollView.post {
            // post runs after layout, so these sizes are measured values; until then scaleImg uses
            // the 1000 defaults.
            contentWidth = mBinding.nestedScrollView.width
            contentHeight = mBinding.nestedScrollView.height
            Log.d("deep", "show: nestedScrollView width:${mBinding.nestedScrollView.width}")
            Log.d("deep", "show: nestedScrollView height:${mBinding.nestedScrollView.height}")
        }
        //工具栏更多菜单
        initMoreTitles()
        //图层选择
        initLayerSelector()
        //工具选择
        initToolSelector()
        //画布信息
        initImageView()
        // Runs after initLayerSelector, so each card shows its layer's colour, or black for a
        // disabled layer.
        initLayerColor()
    }

    /**
     * Modes 0 and 3 get two entries: save and share. The others get four: save, save colour match,
     * share and reset. showMoreMenu depends on this order.
     */
    private fun initMoreTitles() {
        moreMenuTitles = when (schemaCode) {
            0, 3 -> mutableListOf<String>(translateBean.getSaveImage(), translateBean.getShare())
            else -> mutableListOf<String>(
                translateBean.getSaveImage(),
                translateBean.getSaveMatch(),
                translateBean.getShare(),
                translateBean.getReset()
            )
        }

    }

    /**
     * Joins the four layer cards into one single-choice group. The group's listener switches
     * layer, resets the tap point, loads that layer's seek bar value and highlights its dot. Cards
     * of disabled layers are not clickable.
     */
    private fun initLayerSelector() {
        Log.d("deep", "initLayerSelector: ")
        val mSelectorGroupTabLayout = SelectorGroup()
        setTabLayoutUnClick()
        // single choice
        mSelectorGroupTabLayout.choiceMode = 1
        mSelectorGroupTabLayout.setStateListener { _: String, tag: String, _: Boolean ->
            switchLayer(tag)
            selectLayerPosition(
                arrayListOf(
                    mBinding.imageButtonLayerPoint1,
                    mBinding.imageButtonLayerPoint2,
                    mBinding.imageButtonLayerPoint3,
                    mBinding.imageButtonLayerPoint4
                ), getSelectLayerIndex()
            )
        }
        mBinding.layerSelectorOne.setGroup("single", mSelectorGroupTabLayout)
        mBinding.layerSelectorSecond.setGroup("single", mSelectorGroupTabLayout)
        mBinding.layerSelectorThird.setGroup("single", mSelectorGroupTabLayout)
        mBinding.layerSelectorForth.setGroup("single", mSelectorGroupTabLayout)

        var tabSelect = getSelectLayerIndex()
        layers.forEachIndexed { index, layer ->
            when (index) {
                0 -> {
                    mBinding.layerSelectorOne.isClickable = layer.enable
                }
                1 -> {
                    mBinding.layerSelectorSecond.isClickable = layer.enable
                }
                2 -> {
                    mBinding.layerSelectorThird.isClickable = layer.enable
                }
                3 -> {
                    mBinding.layerSelectorForth.isClickable = layer.enable
                }
            }
        }
        // With no layer selected, mode 3 picks the lowest enabled layer. The loop runs from 3 down
        // to 0 and keeps overwriting, so enabled flags [false, true, true, false] give 2, then 1,
        // ending at 1. If no layer is enabled, tabSelect stays null and the tab row is hidden.
        // Other modes start on layer 0.
        if (tabSelect == null) {
            if (schemaCode == 3) {
                for (index in (layers.size - 1) downTo 0) {
                    val layer = layers[index]
                    if (layer.enable) {
                        tabSelect = index
                    }
                }
            } else {
                tabSelect = 0
            }
        }
        if (tabSelect != null) {
            when (tabSelect) {
                0 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorOne)
                1 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorSecond)
                2 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorThird)
                3 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorForth)
            }
        } else {
            mBinding.tabLayout.visibility = View.INVISIBLE
        }
        // Calls switchLayer for the group's selected tag directly, so the layer selection and the
        // tab agree here as well.
        mSelectorGroupTabLayout.getPreSelector("single")?.selectorTag?.let { switchLayer(it) }
        // Each layer dot selects the card of the same layer.
        mBinding.imageButtonLayerPoint1.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorOne) }
        mBinding.imageButtonLayerPoint2.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorSecond) }
        mBinding.imageButtonLayerPoint3.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorThird) }
        mBinding.imageButtonLayerPoint4.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorForth) }

    }

    /**
     * Selects the tool stored in toolType, then calls switchTool for the group's selection, so the
     * title, scrolling and seek bar match that tool.
     */
    private fun initToolSelector() {
        Log.d("deep", "initToolSelector: ")
        val toolSelectorGroup = SelectorGroup()
        // single choice
        toolSelectorGroup.choiceMode = 1
        toolSelectorGroup.setStateListener { _, tag, _ ->
            switchTool(tag)
        }
        mBinding.toolSelectorMagic.setGroup("single", toolSelectorGroup)
        mBinding.toolSelectorPen.setGroup("single", toolSelectorGroup)
        mBinding.toolSelectorClear.setGroup("single", toolSelectorGroup)
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                toolSelectorGroup.setSelected(true, mBinding.toolSelectorMagic)
            }
            ToolType.TYPE_PEN -> {
                toolSelectorGroup.setSelected(true, mBinding.toolSelectorPen)
            }
            ToolType.TYPE_CLEAR -> {
                toolSelectorGroup.setSelected(true, mBinding.toolSelectorClear)
            }
        }
        toolSelectorGroup.getPreSelector("single").selectorTag.let { switchTool(it) }
    }


    /**
     * Shows a restored preview bitmap when one is live and hides the picker button; otherwise the
     * picker stays visible.
     */
    private fun initImageView() {
        if (::previewBitmap.isInitialized) {
            if (!previewBitmap.isRecycled) {
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                mBinding.imageButtonSelectImage.visibility = View.GONE
            }
        }
    }

    private fun initLayerColor() {
        refreshLayerColor()
    }

    /**
     * Only the trying entry point calls this. The listener is attached before isChecked is set, so
     * if setting the switch changes its value, switchLayerPosition runs again.
     */
    private fun initLayerPosition() {
        mBinding.switchLayerPosition.setOnCheckedChangeListener { _, isChoose: Boolean ->
            switchLayerPosition(isChoose)
        }
        switchLayerPosition(isShowLayerPosition)
        mBinding.switchLayerPosition.isChecked = isShowLayerPosition
    }

    // Tabs are switched from code only, so the tab views ignore direct taps.
    private fun setTabLayoutUnClick() {
        // Expects the tab layout's first child to be a LinearLayout that holds the tab views;
        // otherwise the cast throws.
        val slidingTabStrip = mBinding.tabLayout.getChildAt(0) as LinearLayout
        val childCount = slidingTabStrip.childCount
        for (i in 0 until childCount) {
            val child = slidingTabStrip.getChildAt(i)
            child?.isClickable = false
        }
    }

    /**
     * Shows or hides all four dots. When showing them and exactly four points were parsed, it sets
     * each dot's horizontal and vertical constraint bias from its point, such as [0.25, 0.6]. With
     * any other count, the dots keep their layout positions. layerPositionPoints must be
     * initialised before this runs with isShow true.
     */
    private fun switchLayerPosition(isShow: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (isShow) {
            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE

            val constraintSet = ConstraintSet()
            constraintSet.clone(mBinding.constraintLayoutImgContent)
            if (layerPositionPoints.size == 4) {
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][1]
                )
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][1]
                )
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][1]
                )
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][1]
                )
            }
            constraintSet.applyTo(mBinding.constraintLayoutImgContent)
        } else {
            mBinding.imageButtonLayerPoint1.visibility = View.GONE
            mBinding.imageButtonLayerPoint2.visibility = View.GONE
            mBinding.imageButtonLayerPoint3.visibility = View.GONE
            mBinding.imageButtonLayerPoint4.visibility = View.GONE
        }
    }

    /**
     * Tags are compared with string resources. An unknown tag selects no layer but still resets
     * the tap point and refreshes the seek bar.
     */
    private fun switchLayer(tag: String) {
        if (tag == getString(R.string.tag_layer_one)) {
            selectLayer(0)
            mBinding.tabLayout.getTabAt(0)?.select()
        } else if (tag == getString(R.string.tag_layer_second)) {
            selectLayer(1)
            mBinding.tabLayout.getTabAt(1)?.select()
        } else if (tag == getString(R.string.tag_layer_third)) {
            selectLayer(2)
            mBinding.tabLayout.getTabAt(2)?.select()
        } else if (tag == getString(R.string.tag_layer_forth)) {
            selectLayer(3)
            mBinding.tabLayout.getTabAt(3)?.select()
        }

        // (-1, -1) marks that no point has been clicked on the new layer yet
        clickPoint = Point(-1.0, -1.0)
        updateProgress()
    }

    /**
     * Pen and eraser turn off the nested scroll view's scrolling, so drags draw instead of
     * scrolling. Magic turns scrolling back on for taps. An unknown tag changes nothing except the
     * seek bar refresh.
     */
    private fun switchTool(tag: String) {
        Log.d("deep", "switchTool: $tag")
        Log.d("deep", "switchTool: translateBean ${translateBean.eraser}")
        Log.d(
            "deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}"
        )
        if (tag == getString(R.string.tag_tool_pen)) {
            toolType = ToolType.TYPE_PEN
            mBinding.textViewToolTitle.text = translateBean.pen
            mBinding.nestedScrollView.setScrollingEnabled(false)
        } else if (tag == getString(R.string.tag_tool_magic)) {
            toolType = ToolType.TYPE_MAGIC
            mBinding.textViewToolTitle.text = translateBean.magic
            mBinding.nestedScrollView.setScrollingEnabled(true)
        } else if (tag == getString(R.string.tag_tool_clear)) {
            toolType = ToolType.TYPE_CLEAR
            mBinding.textViewToolTitle.text = translateBean.eraser
            mBinding.nestedScrollView.setScrollingEnabled(false)
        }

        Log.d(
            "deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}"
        )
        updateProgress()
    }

    /**
     * Highlights the dot at selectIndex. With no layer selected, the first dot is highlighted.
     */
    private fun selectLayerPosition(buttons: List<ImageButton>, selectIndex: Int?) {
        buttons.forEachIndexed { index, imageButton ->
            if (selectIndex == null) {
                if (index == 0) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            } else {
                if (index == selectIndex) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            }
        }
    }
    /**
     * Loads the selected layer's value for the current tool into the seek bar, truncated to Int.
     * Setting progress calls onProgressChanged; for magic, that refills only when the truncated
     * value differs from the stored one.
     */
    private fun updateProgress() {
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                Log.d(
                    "deep", "updateProgress: colorDiffValue:" + getSelectLayer()?.colorDiffValue?.toInt()
                )
                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.colorDiffValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_PEN -> {
                Log.d(
                    "deep", "updateProgress: drawWidthValue:" + getSelectLayer()?.drawWidthValue?.toInt()
                )

                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.drawWidthValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_CLEAR -> {
                Log.d(
                    "deep", "updateProgress: clearWidthValue:" + getSelectLayer()?.clearWidthValue?.toInt()
                )

                getSelectLayer()?.let {
                    mBinding.seekBar.progress = it.clearWidthValue.toInt()
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }
        }
    }

    /**
    * 展示更多菜单,0 保存图片 1 保存为色号 2 分享 3 还原图片;类型 0 和 3 只有 0 保存图片 1 分享
    */
    private fun showMoreMenu() {
        val isTrying = (schemaCode == 0 || schemaCode == 3)
        // Without translateBean, no menu is shown.
        if (this::translateBean.isInitialized) {
            // Sets the library's shared cancel text, so it also applies to dialogs opened later.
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
                            // Reset asks for confirmation first; only the OK button calls
                            // resetImage on the activity.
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

    /**
     * Builds the full-size picture at the activity's source size off the main thread, then writes
     * it to the gallery. It shows a success tip, or an error tip with empty text. Trying mode
     * paints from the colour mask, and the editor paints from its fill masks. Without a source
     * size, nothing happens.
     */
    private fun savePhoto(isTrying: Boolean) {
        val size = (mContext as IdeaViewActivity).getSrcBitmapSize()
        if (size != null) {
            Single.create<Bitmap> {
                try {
                    val bitmap = createSrcBitmap(size, isTrying)

                    if (bitmap == null) {
                        it.onError(Exception("createSrcBitmap result is null"))
                    } else {
                        it.onSuccess(bitmap)
                    }
                } catch (e: Exception) {
                    it.onError(e)
                }
            }.map {
                savePhotoToPhone(it)
            }.doOnSubscribe {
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

    /**
     * On Android 10 and later, inserts a gallery row under DCIM/ and writes a quality-100 JPEG to
     * its stream. It returns false if the row or the stream is null. Earlier versions write the
     * file straight into DCIM on external storage, which needs storage permission. There, any I/O
     * exception propagates and reaches the Single as an error, which is logged.
     */
    private fun savePhotoToPhone(src: Bitmap): Boolean {
        val photoFileName = "/" + Util.timestamp2Date() + ".jpg"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFileName)
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/")
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG")
            mContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                .run {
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
            val outputStream = FileOutputStream(file)
            src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.apply {
                flush()
                close()
            }
            return true
        }
    }


    /**
     * Writes the full-size picture to DCIM and puts its Uri in an ACTION_SEND intent. A chooser
     * then opens on the main thread. Failures are only logged.
     */
    private fun share(isTrying: Boolean) {
        val size = (mContext as IdeaViewActivity).getSrcBitmapSize()
        if (size != null) {
            Single.create<Bitmap> {
                val bitmap = createSrcBitmap(size, isTrying)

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

    /**
     * Packs the source picture and a colour-coded mask, both as Base64 PNG, into ColorMatchData.
     * It adds the four layer colours and a use flag for each layer. The data is stored under
     * "color_match_data" in the "ColorMeter" preferences. Then request 11 is sent and the dialog
     * closes, keeping its data.
     */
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
                        colorArray[index] = intArrayOf(-1, -1)
                    }
                }

                val srcBitmap = (mContext as IdeaViewActivity).getSrcBitmap()
                    ?: throw Exception("getSrcBitmap result is null")

                val imageData = bitmapToBase64(srcBitmap) ?: throw Exception("srcBitmap to base64 fail")

                val srcBitmapSize = (mContext as IdeaViewActivity).getSrcBitmapSize()
                    ?: throw Exception("getSrcBitmapSize result is null")

                // The mask is drawn at the source size, so it lines up pixel for pixel with
                // imageData. bitmapToBase64 then caps the longer side of both at 2000.
                val maskBitmap =
                    createStableSchemaMask(renderMaskMat, previewMaskMat, srcBitmapSize)

                val maskImageData = bitmapToBase64(maskBitmap) ?: throw Exception("maskBitmap to base64 is null")

                val colorMatchData = ColorMatchData(imageData, maskImageData, layerArray, colorArray)
                FastSharedPreferences.get("ColorMeter")?.edit()
                    ?.putSerializable("color_match_data", colorMatchData)?.apply()

                it.onSuccess(true)

                Log.d("deep", "saveColorMatch: imageData: $imageData")
                Log.d("deep", "saveColorMatch: maskImageData: $maskImageData")

                // Recycles this copy of the activity's source bitmap once it is encoded; the
                // check avoids a second recycle.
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
                sendRequest(11)
                dismissDialog(true)
            }

            t2?.let {
                Log.e("deep", "saveColorMatch: ", it)
            }
        }
    }

    /**
     * Encodes a downscaled or copied bitmap as lossless PNG. It then converts the bytes to Base64
     * with the DEFAULT flag, which breaks the output into lines. The bitmap returned by
     * bitmapCompress is recycled in finally. Returns null if compressing or encoding throws.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String? {
        var result: String? = null
        val baos = ByteArrayOutputStream()
        val bit = bitmapCompress(bitmap)
        Log.d("deep", "bitmapToBase64: bit.width:${bit.width} bit.height:${bit.height}")
        try {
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
        return result
    }

    /**
     * Caps the longer side at 2000 px. 4000 by 3000 is scaled by 0.5 to 2000 by 1500, and 1500 by
     * 2500 is scaled by 0.8 to 1200 by 2000. A picture up to 2000 on both sides is copied
     * unchanged as mutable ARGB_8888.
     */
    private fun bitmapCompress(srcBit: Bitmap): Bitmap {
        val width = srcBit.width
        val height = srcBit.height
        return if (max(width, height) > 2000) {
            if (width > height) {
                scaleBitmap(srcBit, (2000f / width))
            } else {
                scaleBitmap(srcBit, (2000f / height))
            }
        } else {
            srcBit.copy(Bitmap.Config.ARGB_8888, true)
        }
    }

    private fun getBitmapUri(src: Bitmap): Uri {
        val uri: Uri
        val filename = "/" + Util.timestamp2Date() + ".jpg"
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

    /**
     * Turns the editor's fill masks into a colour-coded picture at srcSize, the format that
     * refreshStablePreview and createSrcBitmap read back. Layer 0 is red, 1 green, 2 blue, 3
     * white, and unfilled pixels are black. The masks are scaled to srcSize plus 2 with
     * nearest-neighbour, because blending would mix codes into values that belong to no layer.
     * They are then cropped by one pixel on each side, back to srcSize.
     */
    private fun createStableSchemaMask(
        renderMaskMat: Mat,
        previewMaskMat: Mat,
        srcSize: Size
    ): Bitmap {
        // Starts all black, so pixels that no layer touches stay unfilled.
        val outputMat = Mat.zeros(srcSize, CvType.CV_8UC3)


        val renderMat = renderMaskMat.clone()
        val previewMat = previewMaskMat.clone()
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
        // A Rect from points (1,1) and (w-1, h-1) excludes its end point. A 1002 by 802 mask
        // therefore gives a 1000 by 800 region, the same pixel count as the output channels that
        // share its index.
        val renderMatBytes = OpenCVHelper.matToShortArray(renderMaskMatROI)
        val previewMatBytes = OpenCVHelper.matToShortArray(previewMaskMatROI)
        // The mask from before the last fill first, then the current one over it, so where fills
        // overlap the layer of the last fill wins.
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
        //后上色
        if (renderMatBytes != null && redBytes != null && greenBytes != null && blueBytes != null) {
            for (i in renderMatBytes.indices) {
                val byte = renderMatBytes[i]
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
        // Channel 0 is first in the merge, and matToBitmap reads three channels as R, G, B, so
        // layer 0 comes out red.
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
        // Drops alpha and takes the three components apart, so 0xFF3366CC gives r 51, g 102 and b
        // 204.
        val rgb = IntArray(3)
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
        // The trying views (0 and 3) only scroll: their tools are hidden or disabled, and a tool
        // kept from the editor would work on the editor's picture.
        if (schemaCode == 0 || schemaCode == 3) return false
        return when (toolType) {
            ToolType.TYPE_PEN -> onPenTouchEvent(view, event)
            ToolType.TYPE_MAGIC -> onMagicTouchEvent(view, event)
            ToolType.TYPE_CLEAR -> onClearTouchEvent(view, event)
        }
    }

    /**
     * A tap is an up within 20 px of the down, in both axes, on the horizontal scroll view. It
     * fills at the touch point plus the scroll offsets. An up at (110, 205) with scrollX 300 and
     * scrollY 0 fills at (410, 205). Larger moves count as scrolling. The method returns false, so
     * the views keep scrolling.
     */
    private fun onMagicTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        downX = event.x
                        downY = event.y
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
                        if (abs(downX - event.x) < 20 && abs(downY - event.y) < 20) {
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
        return false
    }

    /**
     * Down and up on either scroll view reset the previous stroke point, so separate strokes are
     * not joined. Events on the horizontal scroll view are consumed, so it does not scroll while
     * drawing. Nested scroll view events are not consumed; switchTool turns off its scrolling
     * instead.
     */
    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        Log.d(
                            "deep",
                            "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}"
                        )
                        downX = event.x
                        downY = event.y
                        resetPoint()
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
                        // x adds both scroll offsets to reach picture coordinates; y is used as
                        // the event gives it.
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
                        if (abs(downX - event.x) < 20 && abs(downY - event.y) < 20) {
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

    /**
     * Leaves exactly one layer selected. index must be within layers, or the call throws.
     */
    private fun selectLayer(index:Int){
        layers.forEach {
            it.selected = false
        }
        layers[index].selected = true
    }
    /**
     * Assigns colours to layers in order from index 0 and then repaints the cards. More colours
     * than layers throws; fewer leaves the remaining layers unchanged.
     */
    private fun setLayerColor(vararg colors:String){
        for (i in colors.indices){
            layers[i].color = colors[i]
        }
        refreshLayerColor()
    }
    /**
     * Paints each of the first four cards with its layer's colour, or black while that layer is
     * disabled.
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
     * Returns the first selected layer, or null when no layer is selected.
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
     * Returns one ARGB int per layer in index order, so index i of colorToHsv's result is layer
     * i's colour. Color.parseColor throws IllegalArgumentException for a colour string it cannot
     * read.
     */
    private fun getLayersColor():IntArray{
        val list = IntArray(layers.size)
        layers.forEachIndexed { index, layer ->
            list[index] = Color.parseColor(layer.color)
        }
        return list
    }
    /**
     * Returns the same colours as red, green and blue triples, so "#336699" gives [51, 102, 153].
     */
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
     * not be drawn again. A dialog whose view was never made has nothing to release.
     */
    private fun releaseImageViewBitmap(){
        if (!this::mBinding.isInitialized) return
        mBinding.imageViewContent.drawable?.let{
            (it as BitmapDrawable).bitmap?.apply {
                if(!this.isRecycled){
                    this.recycle()
                }
            }
        }
    }
    /**
     * Frees the native memory of the editor Mats. Each one is checked first, because the dialog
     * can close before initMat has run.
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
     * Works like the pen but erases. Down and up on the horizontal scroll view reset the stroke
     * point, moves clear along the path, and those events are consumed. Nested scroll view events
     * are passed on, and events from other views return false.
     */
    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        var consumed = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        consumed = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        resetPoint()
                    }
                    R.id.nestedScrollView -> {
                        consumed = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_DOWN")
                    }
                }

            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        consumed = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_MOVE")
                        clear(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                    }
                    R.id.nestedScrollView -> {
                        consumed = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_MOVE")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.horizontalScrollView -> {
                        consumed = true
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_UP")
                        resetPoint()
                    }
                    R.id.nestedScrollView -> {
                        consumed = false
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_UP")
                    }
                }

            }
        }
        return consumed
    }

    /**
     * Converts in place. Four-channel input, as Utils.bitmapToMat produces, first loses its alpha.
     * COLOR_BGRA2BGR only removes the fourth channel, so RGBA data stays in R, G, B order for
     * COLOR_RGB2HSV. Any other channel count throws.
     */
    private fun channelsChange(mat: Mat, colorType: ColorType) {
        when (colorType) {
            ColorType.COLOR_HSV -> {
                when (mat.channels()) {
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
                        throw Exception("this img channels is ${mat.channels()}, not support")
                    }
                }
            }
            ColorType.COLOR_RGB -> {
                when (mat.channels()) {
                    4 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR)
                    }
                    3 -> {
                    }
                    else -> {
                        throw Exception("this img channels is ${mat.channels()}, not support")
                    }
                }
            }
        }
    }

    /**
     * Flood-fills the selected layer from a tap at (x, y) in picture coordinates. It runs on the
     * single scheduler, so fills and strokes apply in order. previewMaskMat is first set to
     * renderMaskMat's state before this fill; refreshPreview later restores that state outside a
     * refilled area. Every pixel the fill reaches gets this fill's mask value, then the whole
     * picture is recoloured from the mask.
     */
    private fun fillColor(x: Double, y: Double) {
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
                // pointIndex is stored above the low 3 bits, so 8191 is the last usable count:
                // (8191 shl 3) or 4 = 65532 still fits an unsigned 16-bit entry.
                if (pointIndex == 8191) {
                    throw Exception("point count out of max count ")
                }
                usedLayers[selectLayerIndex] = true
                pointIndex++
                clickPoint.x = x
                clickPoint.y = y
                val diffValue = selectLayer.colorDiffValue.toDouble()
                val hsvMat = previewHSVMat.clone()
                val rgbMat = previewRGBMat.clone()
                val maskMat = OpenCVHelper.createMask(hsvMat)
                val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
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
                // With an empty kernel, OpenCV uses its default 3 by 3 one, so closing fills
                // one-pixel gaps and holes the tolerance left.
                Imgproc.morphologyEx(maskMat, maskMat, Imgproc.MORPH_CLOSE, Mat(0, 0, 0), Point(-1.0, -1.0))
                val maskBytes = OpenCVHelper.matToByteArray(maskMat)
                val renderMaskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                if (maskBytes != null && renderMaskArray != null && previewMaskArray != null) {
                    for (i in maskBytes.indices) {
                        if (maskBytes[i] == 50.toByte()) {
                            // For example, fill number 5 on layer 2 stores (5 shl 3) or 3 = 43.
                            renderMaskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                            previewMaskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                        }
                    }
                    renderMaskMat.put(0, 0, renderMaskArray)
                }
                fillColorToPreviewMat(renderMaskMat, hsvMat, hsvList)
                val bitmap = hsvMatToBitmap(hsvMat)
                maskMat.release()
                hsvMat.release()
                emitter.onSuccess(bitmap)
            } catch (e: Exception) {
                emitter.onError(e)
                e.printStackTrace()
            }
        }.async(scheduler = Schedulers.single())
            .bindLifeCycle(this)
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

    enum class ColorType {
        COLOR_HSV, COLOR_RGB
    }

    /**
     * When a tap point exists and isCalcConstituency is false, this repeats the last fill at
     * clickPoint with the selected layer's current tolerance. Pixels the fill reaches get this
     * fill's value. Every other entry is copied back from previewMaskMat, the state before that
     * fill, so the same fill's earlier result is replaced. Otherwise it only recolours from
     * renderMaskMat, as needed after a colour change. pointIndex is not raised, so the refill
     * keeps the same fill number.
     */
    internal fun refreshPreview(isCalcConstituency: Boolean) {
        Single.create<Bitmap> { emitter ->
            try {


                if (!(clickPoint.x < 0) && !(clickPoint.y < 0) && !isCalcConstituency) {
                    val selectLayer = getSelectLayer()
                    val selectLayerIndex = getSelectLayerIndex()
                    if (selectLayer == null) {
                        throw Exception("select layer is null ")
                    }
                    if (selectLayerIndex == null) {
                        throw Exception("selectLayerIndex  is null ")
                    }
                    val diff = selectLayer.colorDiffValue.toDouble()


                    val matHsvClone = previewHSVMat.clone()
                    val matRGBClone = previewRGBMat.clone()

                    val maskMat = OpenCVHelper.createMask(matHsvClone)

                    val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
                    // Mask-only flood fill: the filled area is marked with 50 in the mask
                    Imgproc.floodFill(
                        matRGBClone, maskMat, Point(clickPoint.x, clickPoint.y),
                        Scalar(0.0), Rect(), Scalar(diff, diff, diff), Scalar(diff, diff, diff), 8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                    )
                    Imgproc.morphologyEx(
                        maskMat, maskMat, Imgproc.MORPH_CLOSE, Mat(0, 0, CvType.CV_8UC1), Point(-1.0, -1.0)
                    )

                    val fillMaskBytes = OpenCVHelper.matToByteArray(maskMat)

                    val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)

                    val renderMaskArray = OpenCVHelper.matToShortArray(renderMaskMat)

                    if (fillMaskBytes != null && renderMaskArray != null && previewMaskArray != null) {

                        val size = fillMaskBytes.size
                        for (indexPoint in 0 until size) {
                            val maskValue = fillMaskBytes[indexPoint]
                            // 0x32 is the value 50 that the flood fill writes into the mask.
                            if (maskValue == 0x32.toByte()) {
                                renderMaskArray[indexPoint] =
                                    calcMaskFillValue(selectLayerIndex, pointIndex)
                            } else {
                                renderMaskArray[indexPoint] = previewMaskArray[indexPoint]
                            }

                        }

                        renderMaskMat.put(0, 0, renderMaskArray)
                    }
                    fillColorToPreviewMat(renderMaskMat, matHsvClone, hsvList)


                    val bitmap = hsvMatToBitmap(matHsvClone)
                    maskMat.release()
                    matHsvClone.release()
                    emitter.onSuccess(bitmap)

                } else {
                    val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
                    val matHsvClone = previewHSVMat.clone()

                    fillColorToPreviewMat(renderMaskMat, matHsvClone, hsvList)
                    val bitmap = hsvMatToBitmap(matHsvClone)
                    matHsvClone.release()
                    emitter.onSuccess(bitmap)
                }


            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single())
            .bindLifeCycle(this)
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




        // Paints the trying picture from the colour-coded mask. A channel counts as set when its
        // byte is at least 128, which is -1 or lower as a signed Byte. Only red set means layer 0,
        // only green layer 1, only blue layer 2, and all three layer 3. Any other mix is left
        // unpainted. A mask pixel of (200, 30, 40) reads as (-56, 30, 40) and takes layer 0's
        // colour.
        Single.create<Bitmap> { emitter ->
            try {
                Log.d("deep", "refreshStablePreview: start")


                val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
                val matHsvClone = previewHSVMat.clone()

                val hsvChannels = ArrayList<Mat>()
                val maskChannels = ArrayList<Mat>()

                val maskChannelBytes = ArrayList<ByteArray>()
                val hsvChannelBytes = ArrayList<ByteArray>()

                Core.split(previewStableMaskMat, maskChannels)
                Core.split(matHsvClone, hsvChannels)


                maskChannels.forEach {
                    val bytes = OpenCVHelper.matToByteArray(it)
                    if (bytes != null) {
                        maskChannelBytes.add(bytes)
                    }
                }

                if (maskChannelBytes.size != 3) {
                    emitter.onError(Exception("matToByteArray result is null"))
                }

                hsvChannels.forEach {
                    val bytes = OpenCVHelper.matToByteArray(it)
                    if (bytes != null) {
                        hsvChannelBytes.add(bytes)
                    }
                }

                if (hsvChannelBytes.size != 3) {
                    emitter.onError(Exception("matToByteArray result is null"))
                }


                val maskR = maskChannelBytes[0]
                val maskG = maskChannelBytes[1]
                val maskB = maskChannelBytes[2]

                val hsvH = hsvChannelBytes[0]
                val hsvS = hsvChannelBytes[1]
                val hsvV = hsvChannelBytes[2]

                // The mask and picture are paired by index, so both must have the same width and
                // height.
                val size = maskR.size
                for (indexPoint in 0 until size) {


                    val mR = maskR[indexPoint]
                    val mG = maskG[indexPoint]
                    val mB = maskB[indexPoint]

                    if (mR <= -1 && mG > -1 && mB > -1) {

                        OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[0], indexPoint)
                    } else if (mR > -1 && mG <= -1 && mB > -1) {
                        OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[1], indexPoint)
                    } else if (mR > -1 && mG > -1 && mB <= -1) {
                        OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[2], indexPoint)

                    } else if (mR <= -1 && mG <= -1 && mB <= -1) {
                        OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[3], indexPoint)
                    }

                }

                hsvChannels[0].put(0, 0, hsvH)
                hsvChannels[1].put(0, 0, hsvS)
                hsvChannels[2].put(0, 0, hsvV)

                Core.merge(hsvChannels, matHsvClone)


                val bitmap = hsvMatToBitmap(matHsvClone)
                matHsvClone.release()
                emitter.onSuccess(bitmap)


            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single()).bindLifeCycle(this)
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


    /**
     * Builds the full-size result from the activity's source bitmap, which is recycled once used.
     * With withStableMask, the colour-coded mask is resized to sizes and decoded as in
     * refreshStablePreview. sizes must then equal the source's size, or the indexes do not pair
     * up. Otherwise the source is resized to sizes and coloured from the fill masks.
     */
    private fun createSrcBitmap(sizes: Size, withStableMask: Boolean): Bitmap {


        val bitmap = (mContext as IdeaViewActivity).getSrcBitmap() ?: throw Exception("SrcBitmap is null")


        if (withStableMask) {
            //使用结果区域选择


            val matSrcBitmap = Mat()



            val hsvList = OpenCVHelper.colorToHsv(getLayersColor())
            val previewMatMask = this.previewStableMaskMat.clone()


            Utils.bitmapToMat(bitmap, matSrcBitmap)
            channelsChange(matSrcBitmap, ColorType.COLOR_HSV)
            // The default interpolation blends mask colours at edges. Such pixels go through the
            // same 128 test below, and mixes that match no pattern stay unpainted.
            Imgproc.resize(previewMatMask, previewMatMask, sizes)


            val hsvChannels = ArrayList<Mat>()
            val maskChannels = ArrayList<Mat>()

            val maskChannelBytes = ArrayList<ByteArray>()
            val hsvChannelBytes = ArrayList<ByteArray>()

            Core.split(previewMatMask, maskChannels)
            Core.split(matSrcBitmap, hsvChannels)


            maskChannels.forEach {
                val bytes = OpenCVHelper.matToByteArray(it)
                if (bytes != null) {
                    maskChannelBytes.add(bytes)
                }
            }

            if (maskChannelBytes.size != 3) {
                throw Exception("matToByteArray result is null")
            }

            hsvChannels.forEach {
                val bytes = OpenCVHelper.matToByteArray(it)
                if (bytes != null) {
                    hsvChannelBytes.add(bytes)
                }
            }

            if (hsvChannelBytes.size != 3) {
                throw Exception("matToByteArray result is null")
            }


            val maskR = maskChannelBytes[0]
            val maskG = maskChannelBytes[1]
            val maskB = maskChannelBytes[2]

            val hsvH = hsvChannelBytes[0]
            val hsvS = hsvChannelBytes[1]
            val hsvV = hsvChannelBytes[2]

            val size = maskR.size
            for (indexPoint in 0 until size) {


                val mR = maskR[indexPoint]
                val mG = maskG[indexPoint]
                val mB = maskB[indexPoint]

                if (mR <= -1 && mG > -1 && mB > -1) {

                    OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[0], indexPoint)
                } else if (mR > -1 && mG <= -1 && mB > -1) {
                    OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[1], indexPoint)
                } else if (mR > -1 && mG > -1 && mB <= -1) {
                    OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[2], indexPoint)

                } else if (mR <= -1 && mG <= -1 && mB <= -1) {
                    OpenCVHelper.applyColor(hsvH, hsvS, hsvV, hsvList[3], indexPoint)
                }

            }

            hsvChannels[0].put(0, 0, hsvH)
            hsvChannels[1].put(0, 0, hsvS)
            hsvChannels[2].put(0, 0, hsvV)

            Core.merge(hsvChannels, matSrcBitmap)


            val result = hsvMatToBitmap(matSrcBitmap)

            matSrcBitmap.release()
            previewMatMask.release()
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
            // Nearest-neighbour keeps every entry a real fill code. The extra 2 matches the
            // one-pixel border that fillColorToPreviewMat crops off.
            Imgproc.resize(
                previewMatClone, previewMatClone, Size(sizes.width + 2, sizes.height + 2),
                0.0, 0.0, Imgproc.INTER_NEAREST
            )
            // Passing false keeps the full-size channels from replacing the preview's stored ones.
            fillColorToPreviewMat(previewMatClone, matSrcBitmap, hsvList, false)



            val result = hsvMatToBitmap(matSrcBitmap)

            matSrcBitmap.release()
            previewMatClone.release()
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            return result
        }

    }

    /**
     * Applies one pen move at (x, y). It joins the move to the previous point, or uses the point
     * alone at the start of a stroke. It then stamps the stroke into the masks at the selected
     * layer's width and shows the result. Both masks, previewHSVMatList and previewHSVValues are
     * edited in place, so each stroke builds on the last.
     */
    private fun draw(x: Double, y: Double) {
        Log.d("deep","draw: start")
        Single.create<Bitmap> { emitter ->
            try {


                val neededColorWidthValue = getSelectLayer()?.drawWidthValue?.toInt() ?: throw Exception("select layer is null ")
                val layerIndex = getSelectLayerIndex() ?: throw Exception("selectLayerIndex  is null ")

                val selectColors = OpenCVHelper.colorToHsv(getLayersColor())//选过的颜色

                val localPreviewHsvMat =previewHSVMat.clone()

                usedLayers[layerIndex] = true

                Log.d("deep","draw: $localPreviewHsvMat")

                previewHSVValues.forEachIndexed { index, bytes ->
                    Log.d("deep","draw: previewHSVValues[$index]:${bytes.size}")
                }
                previewHSVMatList.forEachIndexed { index, mat ->
                    Log.d("deep","draw: previewHSVMatList[$index]:$mat")
                }
                // A stored point with x or y at 0 or below counts as no previous point; this
                // includes the (-1, -1) reset value.
                if (lastDrawPoint.x>0 && lastDrawPoint.y>0){

                    val srcPoints = OpenCVHelper.calcInLinePoint(lastDrawPoint.x.toInt(),lastDrawPoint.y.toInt(), x.toInt(),y.toInt())


                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,
                        previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,true)

                    Log.d("deep","draw1: $localPreviewHsvMat")

                } else {


                    val srcPoints = OpenCVHelper.calcInLinePoint(x.toInt(),y.toInt(), x.toInt(),y.toInt())

                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,
                        previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,true)

                    Log.d("deep","draw2: $localPreviewHsvMat")
                }

                // This is set on the single scheduler, the same one resetPoint uses, so a reset
                // queued after this move lands after it.
                lastDrawPoint = Point(x, y)


                Log.d("deep","draw: $localPreviewHsvMat")

                val bitmapResult = hsvMatToBitmap(localPreviewHsvMat)
                localPreviewHsvMat.release()

                emitter.onSuccess(bitmapResult)
            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single()).bindLifeCycle(this).subscribe { bitmap, throwable ->
            if (bitmap!=null){
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)

                Log.d("deep","draw: end ${bitmap.rowBytes}")


            }
            throwable?.apply {
                Log.e("deep","draw: ${this.message}",this)
            }

        }

    }

    /**
     * The eraser version of draw, with isFill false. It stamps zero into both masks along the path
     * and restores the uncoloured pixels. usedLayers is not changed.
     */
    private fun clear(x: Double, y: Double) {
        Log.d("deep","clear: start")
        Single.create<Bitmap> { emitter ->
            try {

                val neededColorWidthValue =  getSelectLayer()?.clearWidthValue?.toInt() ?: throw Exception("select layer is null ")
                val layerIndex = getSelectLayerIndex() ?: throw Exception("selectLayerIndex  is null ")

                val selectColors = OpenCVHelper.colorToHsv(getLayersColor())
                val localPreviewHsvMat = previewHSVMat.clone()

                if (lastDrawPoint.x>0 && lastDrawPoint.y>0){
                    val srcPoints = OpenCVHelper.calcInLinePoint(lastDrawPoint.x.toInt(),lastDrawPoint.y.toInt(), x.toInt(),y.toInt())


                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,false)


                } else {
                    val srcPoints = OpenCVHelper.calcInLinePoint(x.toInt(),y.toInt(), x.toInt(),y.toInt())

                    saveDrawCirclePointToMask(previewMaskMat,renderMaskMat,localPreviewHsvMat,srcPoints,selectColors,previewHSVMatList,previewHSVValues,
                        neededColorWidthValue,layerIndex,pointIndex,false)


                }

                lastDrawPoint = Point(x, y)

                val bitmapResult = hsvMatToBitmap(localPreviewHsvMat)

                localPreviewHsvMat.release()

                emitter.onSuccess(bitmapResult)
            } catch (e: Exception) {
                emitter.onError(e)
            }

        }.async(scheduler = Schedulers.single()).bindLifeCycle(this).subscribe { bitmap, throwable ->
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

    /**
     * Paints previewMat in place. Each filled mask entry sets its pixel to its layer's colour from
     * hsvList through applyColor. Entries with no fill or no layer are left as they were.
     * previewMat must have three channels. The mask must be two larger on each side, so the
     * cropped region has one entry per pixel.
     */
    @Throws(Exception::class)
    private fun fillColorToPreviewMat(renderMaskMat:Mat, previewMat:Mat, hsvList:List<IntArray>, isPreview: Boolean = true) {
        val mats = mutableListOf<Mat>()
        Core.split(previewMat, mats)

        if (mats.size != 3){
            throw  Exception("fillColorToPreviewMat previewHSVMatList.size != 3")
        }


        val bytesH = OpenCVHelper.matToByteArray(mats[0])
        val bytesS = OpenCVHelper.matToByteArray(mats[1])
        val bytesV = OpenCVHelper.matToByteArray(mats[2])






        val mask = Mat(renderMaskMat,Rect(Point(1.0,1.0), Point((renderMaskMat.width() -1).toDouble(), (renderMaskMat.height()-1).toDouble())))//去掉边 后面获取 8 联通的像素值要越界


        val maskByteArray = OpenCVHelper.matToShortArray(mask)

        if ( bytesH != null && bytesS != null && bytesV != null && maskByteArray != null){


            for (i in maskByteArray.indices) {
                val maskValue = maskByteArray[i]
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

            // For the preview, keeps the split channels and raw bytes so later strokes start from
            // the filled result; previewHSVValues must already hold three entries. A full-size
            // picture for saving keeps nothing.
            if (isPreview) {
                previewHSVMatList = mats
                previewHSVValues[0] = bytesH
                previewHSVValues[1] = bytesS
                previewHSVValues[2] = bytesV
            }

        }


    }

    /**
     * Stamps circles along pointList into both masks and the preview channel bytes. Only every
     * step-th point is stamped, with step = r × 0.5 + 1 truncated: width 20 gives 11, width 5
     * gives 3 and width 0 gives 1. With isFill, each covered entry gets (2 shl 3) or (fillIndex +
     * 1), which is 18 for layer 1, and its pixel is recoloured. Without isFill, the entry becomes
     * 0 and the pixel is restored from cleanPreviewHSVValues.
     */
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
        val previewStepLenInt = previewStepLen.toInt()
        val renderMaskValues = OpenCVHelper.matToShortArray(renderMaskMat)
        val previewMaskValues = OpenCVHelper.matToShortArray(previewMaskMat)

        for (i in 0 until pointList.size step previewStepLenInt) {


            val renderCircleIndex = OpenCVHelper.calcCircle(
                pointList[i][0], pointList[i][1], r,
                true, renderMaskMat
            )

            if (renderMaskValues != null && previewMaskValues != null) {

                for (j in renderCircleIndex) {
                    //这里游标对应位置，由于预览层和渲染层长宽有差别，等比缩放后可能会差个几像素，但也只有几像素


                    if (isFill) {

                        // Every stroke uses the same fill number, 2, so strokes are told apart
                        // only by layer.
                        previewMaskValues[j] = calcMaskFillValue(fillIndex, 2)
                        renderMaskValues[j] = calcMaskFillValue(fillIndex, 2)

                        // The mask and the preview can differ in size, so each mask index is
                        // mapped to a preview index. A negative result means there is no matching
                        // pixel.
                        val previewIndex =
                            OpenCVHelper.maskIndexToPreviewIndex(j, renderMaskMat, previewMat)
                        if (previewIndex >= 0) {

                            // The value was just set from fillIndex, so this branch always picks
                            // that layer's colour.
                            when (calcFirstLayerIndex(previewMaskValues[j])) {

                                0 -> {
                                    if (judgeIsFill(previewMaskValues[j])) {//不处理没有填充的区域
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
                        previewMaskValues[j] = 0
                        renderMaskValues[j] = 0
                        val previewIndex =
                            OpenCVHelper.maskIndexToPreviewIndex(j, renderMaskMat, previewMat)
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


        // The arrays are written back into the dialog's own masks; both callers pass those same
        // Mats as parameters.
        this.renderMaskMat.put(0, 0, renderMaskValues)
        this.previewMaskMat.put(0, 0, previewMaskValues)

        previewHSVMatList[0].put(0, 0, previewHSVValues[0])
        previewHSVMatList[1].put(0, 0, previewHSVValues[1])
        previewHSVMatList[2].put(0, 0, previewHSVValues[2])
        // previewMat here is the caller's clone, which draw and clear turn into the bitmap.
        Core.merge(previewHSVMatList, previewMat)


    }

    private fun resetPoint() {
        // (-1, -1) marks "no previous point", as at the start. It is set on the strokes' own
        // scheduler, after the moves still queued there, so the next stroke starts afresh.
        Schedulers.single().scheduleDirect { lastDrawPoint = Point(-1.0, -1.0) }
    }

    /**
     * Passes the code to the activity's bridge as a RESULT_OK activity result with the given
     * extras. mContext must be an IdeaViewActivity.
     */
    private fun sendRequest(requestCode: Int, intent: Intent = Intent()) {
        (mContext as IdeaViewActivity).bridge.onActivityResult(requestCode, Activity.RESULT_OK
            , intent)
    }

    /**
     * Packs the pixels row by row into a 3-channel Mat in R, G, B order and drops alpha, so
     * 0xFF3366CC becomes the bytes 51, 102, 204.
     */
    private fun bitmapToRgbMat(bitmap: Bitmap): Mat {
        val w = bitmap.width
        val h = bitmap.height
        val valuesLen = w * h
        val argbIntValues = IntArray(valuesLen)

        val rgbByteValues = ByteArray(valuesLen * 3)

        bitmap.getPixels(argbIntValues, 0, w, 0, 0, w, h)

        var rgbByteValueIndex = 0

        for (i in 0 until valuesLen) {

            val r = Color.red(argbIntValues[i]).toByte()
            val g = Color.green(argbIntValues[i]).toByte()
            val b = Color.blue(argbIntValues[i]).toByte()


            rgbByteValues[rgbByteValueIndex++] = r
            rgbByteValues[rgbByteValueIndex++] = g
            rgbByteValues[rgbByteValueIndex++] = b
        }
        return Mat(h, w, CvType.CV_8UC3).apply {
            put(0, 0, rgbByteValues)
        }
    }

    /**
     * Uses OpenCV's 8-bit HSV ranges. Hue 0-360 is halved to 0-180, and saturation and value 0-1
     * become 0-255, each truncated. Hue 240, S 0.5 and V 1 give 120, 127 and 255.
     */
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

    /**
     * Reverses bitmapToHsvMat pixel by pixel with Color.HSVToColor, which gives full alpha. 120,
     * 127, 255 becomes hue 240, S about 0.498 and V 1. The split channels are released in finally,
     * whether or not the conversion succeeds.
     */
    private fun hsvMatToBitmap(mat: Mat): Bitmap {

        if (mat.channels() != 3) {
            throw Exception("hsvMatToBitmap mat channels is ${mat.channels()}, not support")
        }

        val channels = mutableListOf<Mat>()

        Core.split(mat, channels)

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
                val h = hs[i].toInt() and 0xff
                val s = ss[i].toInt() and 0xff
                val v = vs[i].toInt() and 0xff
                val f = floatArrayOf(
                    h / 180f * 360f,
                    s / 255f,
                    v / 255f
                )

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
        // Builds "#rrggbb" from decimal parts, padding single hex digits: "255,8,0" gives "ff",
        // "08" and "00", so "#ff0800". Each part must be 0 to 255 to give two digits, and fewer
        // than three parts throws.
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

    /**
     * Parses the colour three times but returns one triple; the alpha of an "#AARRGGBB" input is
     * dropped.
     */
    private fun toColorValues(color: String): IntArray {
        val rgb = intArrayOf(
            (Color.parseColor(color) and 0xff0000) shr 16,
            (Color.parseColor(color) and 0xff00) shr 8,
            (Color.parseColor(color) and 0xff)
        )
        Log.d("deep", "toColorValues: ${Arrays.toString(rgb)}")
        return rgb
    }

    /**
     * 根据第几个填充，计算枚举值
     * 0~3
     */
    private fun calcFirstLayerIndex(maskValue: Short): Int {
        // Returns the low 3 bits minus one. 43 gives 3 - 1 = 2, while 0 gives -1, which matches no
        // layer branch.
        return (maskValue.toInt() and 7) - 1
    }

    /**
     * 根据第几个填充，计算掩码值：低3位为 fillIndex + 1，高位为 fillValue
     * fillIndex 不在 0~3 时返回 0（不填充）
     */
    private fun calcMaskFillValue(fillIndex: Int, fillValue: Int): Short {
        // For example, layer 3 with fill 5 gives (5 shl 3) or 4 = 44. The fill number must fit in
        // 13 bits, which fillColor's 8191 limit ensures, or the value no longer fits 16 bits.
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
        // The masks are unsigned 16-bit, so fill values from 4096 up set the Short's sign bit.
        return ((maskValue.toInt() and 0xffff) shr 3) > 0
    }

    /**
     * Returns true for back on both key down and key up, so the back key never closes the dialog;
     * other keys pass through. The dialog is closed through the back button and dismissDialog
     * instead.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK

    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Creates the dialog and sets its activity at once, so mContext is set before any other call.
     * setTranslateBean must be called before the dialog is shown, because onCreateView reads the
     * bean.
     */
    class Builder(activity: AppCompatActivity) {
        val dialog: IdeaViewDialog = IdeaViewDialog()

        init {
            dialog.mContext = activity
        }

        fun setTranslateBean(translateBean: TranslateBean) {
            dialog.translateBean = translateBean
        }


        fun build(): IdeaViewDialog {
            return dialog
        }



    }
}
