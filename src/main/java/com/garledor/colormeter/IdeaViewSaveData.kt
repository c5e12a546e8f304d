/*
 * Keeps the idea view's pictures, masks, layers and tool choices in a process-wide singleton, so a
 * reopened dialog carries on where it was closed; releaseData frees the native memory and returns
 * each field to its start value.
 */
package com.garledor.colormeter

import android.graphics.Bitmap
import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Dialog state kept between closing and reopening IdeaViewDialog.
 */
object IdeaViewSaveData {
    var previewBitmap: Bitmap? = null
    var previewHSVMat: Mat? = null
    var previewRGBMat: Mat? = null
    var renderMaskMat: Mat? = null
    var previewMaskMat: Mat? = null
    var previewHSVMatList: MutableList<Mat>? = null
    var previewHSVValues: MutableList<ByteArray>? = null
    var cleanPreviewHSVValues: MutableList<ByteArray>? = null
    var toolType = IdeaViewDialog.ToolType.TYPE_MAGIC
    /**
     * Four layers, as many as the dialog's four layer cards.
     */
    var layers: List<Layer> = newLayers()
    var pointIndex = 0
    var clickPoint = Point(-1.0, -1.0)
    var lastDrawPoint = Point(-1.0, -1.0)
    var isShowLayerPosition = true

    /**
     * Builds new Layer objects each time, so a Layer still held elsewhere is not changed by a
     * reset.
     */
    private fun newLayers() = List(4) { Layer() }

    /**
     * Frees the saved bitmap and Mats and returns every field to its start value.
     */
    fun releaseData() {
        previewBitmap?.let { if (!it.isRecycled) it.recycle() }
        // Unset Mats are skipped; the ByteArray lists below hold no native memory and are only
        // dropped.
        listOfNotNull(previewHSVMat, previewRGBMat, renderMaskMat, previewMaskMat).forEach { it.release() }
        previewHSVMatList?.forEach { it.release() }
        previewBitmap = null
        previewHSVMat = null
        previewRGBMat = null
        renderMaskMat = null
        previewMaskMat = null
        previewHSVMatList = null
        previewHSVValues = null
        cleanPreviewHSVValues = null
        toolType = IdeaViewDialog.ToolType.TYPE_MAGIC
        layers = newLayers()
        pointIndex = 0
        clickPoint = Point(-1.0, -1.0)
        lastDrawPoint = Point(-1.0, -1.0)
        isShowLayerPosition = true
    }
}
