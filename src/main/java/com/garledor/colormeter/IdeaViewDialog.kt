package com.garledor.colormeter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import java.io.File
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    internal lateinit var mContext: AppCompatActivity
    internal lateinit var previewBitmap: Bitmap
    private lateinit var previewStableMaskBitmap: Bitmap
    private lateinit var previewHSVMat: Mat
    private lateinit var previewRGBMat: Mat
    private lateinit var renderMaskMat: Mat
    private lateinit var previewMaskMat: Mat
    private lateinit var previewStableMaskMat: Mat
    private lateinit var previewHSVMatList: MutableList<Mat>
    private lateinit var previewHSVValues: MutableList<ByteArray>
    private lateinit var cleanPreviewHSVValues:MutableList<ByteArray>
    private lateinit var layerPositionPoints: MutableList<FloatArray>
    private lateinit var moreMenuTitles: List<String>
    private lateinit var translateBean: TranslateBean
    private var hX = 0f
    private var hY = 0f
    private var pointIndex = 0
    /**
     * The four flags run parallel to layers; index n in both refers to the same layer.
     */
    private var usedLayers: MutableList<Boolean> = mutableListOf(false, false, false, false)
    private var layers: MutableList<Layer> = mutableListOf(Layer(), Layer(), Layer(), Layer())
    private var contentHeight = 1000
    private var contentWidth = 1000
    private var toolType: ToolType = ToolType.TYPE_MAGIC
    private lateinit var mBinding: DialogIdeaViewBinding

    private var clickPoint = Point(-1.0, -1.0)
    private var lastDrawPoint = Point(-1.0,-1.0)
    internal var schemaCode = -1
    private var isShowLayerPosition = true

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
        // setTranslateBean must be called before the view is created, or this throws
        // UninitializedPropertyAccessException.
        mBinding.translateBean=translateBean
        return mBinding.root
    }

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

    override fun onDestroy() {
        Log.d("deep", "IdeaViewDialog onDestroy: ")
        super.onDestroy()
        releaseMat()
        releaseImageViewBitmap()
        // previewBitmap is lateinit and may never have been set if no image was loaded. The
        // isRecycled check avoids recycling twice.
        if (this::previewBitmap.isInitialized) {
            if (!previewBitmap.isRecycled)
                previewBitmap.recycle()
        }

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                getSelectLayer()?.let {
                    // refreshPreview runs only when the value actually changes, and before the new
                    // value is stored on the layer.
                    if (it.colorDiffValue != progress.toFloat()) refreshPreview()
                    it.colorDiffValue = progress.toFloat()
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
                    // Only the colour of layer 0 is sent, whichever layer is selected.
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

    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR
    }

    fun deletePoint() {
        // pointIndex may be out of range for the current point list, so removal happens only for a
        // valid index.
        if (pointIndex>=0&&pointIndex<mBinding.imageViewContent.points.size){
            mBinding.imageViewContent.points.removeAt(pointIndex)
            mBinding.imageViewContent.invalidate()
        }
    }

    fun showDialog(schemaCode: Int = -1, callback: OnTakePhotoCallback? = null) {
        Log.d("deep", "showDialog: ")
        this.schemaCode = schemaCode
        // After show(), the view and binding may not exist yet, so branches 0 and 3 go through
        // checkViewCreated.
        this.show(mContext.supportFragmentManager, mContext.javaClass.name)
        when (schemaCode) {
            0 -> {
                checkViewCreated()
            }
            1 -> {
                // A live bitmap is kept as it is, so reopening the dialog does not ask for a new
                // image.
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
                // With a null callback, no picture is taken.
                callback?.let { takePicture(it) }
            }
            3 -> {
                checkViewCreated()
            }
        }
    }

    /**
     * State is always saved first. releaseDialogData runs only when not keeping data, and mContext
     * must then be an IdeaViewActivity or the cast throws.
     */
    fun dismissDialog(isSaveData: Boolean = false) {
        saveData()
        if (!isSaveData) {
            (mContext as IdeaViewActivity).releaseDialogData()
        }
        this.dismiss()
    }

    private fun saveData() {
        // Each field is copied, or cloned for Mats, so the store holds its own data. Fields never
        // initialised are saved as null instead of throwing.
        IdeaViewSaveData.previewBitmap = if (!this::previewBitmap.isInitialized) null else {

            Bitmap.createBitmap(previewBitmap)
        }
        IdeaViewSaveData.previewHSVMat = if (this::previewHSVMat.isInitialized) {
            previewHSVMat.clone()
        } else {
            null
        }
        IdeaViewSaveData.previewRGBMat = if (this::previewRGBMat.isInitialized) {
            previewRGBMat.clone()
        } else {
            null
        }
        IdeaViewSaveData.previewMaskMat = if (this::previewMaskMat.isInitialized) {
            previewMaskMat.clone()
        } else {
            null
        }
        IdeaViewSaveData.renderMaskMat = if (this::renderMaskMat.isInitialized) {
            renderMaskMat.clone()
        } else {
            null
        }
        IdeaViewSaveData.previewHSVMatList =
            if (this::previewHSVMatList.isInitialized) {
                val cloneList = mutableListOf<Mat>()
                previewHSVMatList.forEach {
                    cloneList.add(it.clone())
                }
                cloneList
            } else {
                null
            }


        IdeaViewSaveData.previewHSVValues =
            if (this::previewHSVValues.isInitialized) {
                val cloneList = mutableListOf<ByteArray>()
                previewHSVValues.forEachIndexed { index, bytes ->
                    Log.d("deep", "saveData: previewHSVValues[$index]:${bytes.size}")
                    cloneList.add(bytes.clone())
                }
                cloneList
            } else {
                null
            }
        IdeaViewSaveData.cleanPreviewHSVValues =
            if (this::cleanPreviewHSVValues.isInitialized) {
                val cloneList = mutableListOf<ByteArray>()
                previewHSVValues.forEachIndexed { index, bytes ->
                    Log.d("deep", "saveData: cleanPreviewHSVValues[$index]:${bytes.size}")
                    cloneList.add(bytes.clone())
                }
                cloneList
            } else {
                null
            }
        IdeaViewSaveData.toolType = toolType
        // The list is new, but it holds the same Layer objects, so later edits to a layer also
        // change the saved state.
        IdeaViewSaveData.layers = mutableListOf<Layer>().apply {
            layers.forEach {
                this.add(it)
            }
        }
        IdeaViewSaveData.clickPoint = clickPoint
        IdeaViewSaveData.lastDrawPoint = lastDrawPoint
        IdeaViewSaveData.isShowLayerPosition=isShowLayerPosition
    }

    fun setTranslateBean(translateBean: TranslateBean){
        this.translateBean=translateBean
    }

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
        // Lists are restored only when they hold exactly three entries; otherwise the field keeps
        // its previous value. Entries are added without clone(), so the dialog and the store share
        // them.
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
        toolType = IdeaViewSaveData.toolType
        Log.d("deep", "setMatData: toolType:$toolType")
        // The saved list replaces all layers, so it must still cover indices 0 to 3 for
        // getSelectLayer.
        layers.clear()
        IdeaViewSaveData.layers.forEach {
            layers.add(it)
        }
        clickPoint = IdeaViewSaveData.clickPoint
        lastDrawPoint = IdeaViewSaveData.lastDrawPoint
        isShowLayerPosition = IdeaViewSaveData.isShowLayerPosition
    }

    fun getSelectLayer(): Layer? {
        // Returns the first checked-in-use layer in the order one, two, three, four, or null when
        // none is in use. Each checkbox tag must parse as an Int from 0 to 3, since it indexes
        // both usedLayers and layers. A non-numeric tag throws NumberFormatException; one outside
        // that range throws IndexOutOfBoundsException.
        return if (usedLayers[mBinding.checkBoxLayerOne.tag.toString().toInt()]) layers[mBinding.checkBoxLayerOne.tag.toString().toInt()] else if (usedLayers[mBinding.checkBoxLayerTwo.tag.toString().toInt()]) layers[mBinding.checkBoxLayerTwo.tag.toString().toInt()] else if (usedLayers[mBinding.checkBoxLayerThree.tag.toString().toInt()]) layers[mBinding.checkBoxLayerThree.tag.toString().toInt()] else if (usedLayers[mBinding.checkBoxLayerFour.tag.toString().toInt()]) layers[mBinding.checkBoxLayerFour.tag.toString().toInt()] else null
    }


    fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 4 is delivered to mContext's onActivityResult, not to this dialog.
        mContext.startActivityForResult(intent, 4)
    }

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
     * Each entry is a comma-separated list of floats, and its index selects a saved layer. Any
     * non-numeric token throws NumberFormatException, and more entries than saved layers throw
     * IndexOutOfBoundsException.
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

    fun initImage(previewBitmap: Bitmap) {
        Log.d("deep", "initImage: ")
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        // Once an image is loaded, the select button is hidden.
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initMat()
    }
}
