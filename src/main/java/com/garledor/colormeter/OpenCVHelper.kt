package com.garledor.colormeter

import android.graphics.Color
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat

object OpenCVHelper {
    @Volatile
    private var loaded = false

    /**
     * Loads OpenCV's native library once. A failure is not remembered, so a later call tries again.
     */
    @Synchronized
    fun ensureLoaded(): Boolean {
        if (!loaded) loaded = try {
            OpenCVLoader.initDebug()
        } catch (e: Throwable) {
            false
        }
        return loaded
    }

    /**
     * A zero mask one pixel bigger than mat on every side: CV_8UC1 (floodFill's mask) for type 1,
     * CV_16UC1 (render and preview masks) for type 2.
     */
    fun createMask(mat: Mat, type: Int = 1): Mat =
        Mat.zeros(mat.rows() + 2, mat.cols() + 2, if (type == 2) CvType.CV_16UC1 else CvType.CV_8UC1)

    private fun readable(mat: Mat?, depths: IntArray) =
        mat != null && !mat.empty() && mat.channels() == 1 && mat.depth() in depths

    /**
     * A one-channel 8-bit Mat's elements in row order; Mat.get copies a submat row by row.
     */
    fun matToByteArray(mat: Mat?): ByteArray? {
        if (!readable(mat, intArrayOf(CvType.CV_8U, CvType.CV_8S))) return null
        return ByteArray(mat!!.rows() * mat.cols()).also { mat.get(0, 0, it) }
    }

    fun matToShortArray(mat: Mat?): ShortArray? {
        if (!readable(mat, intArrayOf(CvType.CV_16U, CvType.CV_16S))) return null
        return ShortArray(mat!!.rows() * mat.cols()).also { mat.get(0, 0, it) }
    }

    /**
     * [h 0-180, s 0-255, v 0-255] per ARGB colour, the scale of the preview's HSV Mats.
     */
    fun colorToHsv(colors: IntArray): List<IntArray> = colors.map {
        val hsv = FloatArray(3)
        Color.colorToHSV(it, hsv)
        intArrayOf((hsv[0] / 360f * 180f).toInt(), (hsv[1] * 255f).toInt(), (hsv[2] * 255f).toInt())
    }

    /**
     * The pixel takes the colour's hue and saturation and keeps its own brightness.
     */
    fun applyColor(h: ByteArray, s: ByteArray, v: ByteArray, hsvColor: IntArray, index: Int) {
        h[index] = hsvColor[0].toByte()
        s[index] = hsvColor[1].toByte()
    }

    /**
     * Colours values[0..2][index] from the uncoloured pixel, so repainting never compounds.
     */
    fun applyColor(
        values: List<ByteArray>, cleanH: ByteArray, cleanS: ByteArray, cleanV: ByteArray,
        hsvColor: IntArray, index: Int
    ) {
        values[0][index] = hsvColor[0].toByte()
        values[1][index] = hsvColor[1].toByte()
        values[2][index] = cleanV[index]
    }

    /**
     * Puts the uncoloured pixel back.
     */
    fun clearColor(values: List<ByteArray>, cleanH: ByteArray, cleanS: ByteArray, cleanV: ByteArray, index: Int) {
        values[0][index] = cleanH[index]
        values[1][index] = cleanS[index]
        values[2][index] = cleanV[index]
    }

    /**
     * Bresenham: the integer points from (x0, y0) to (x1, y1), both ends included.
     */
    fun calcInLinePoint(x0: Int, y0: Int, x1: Int, y1: Int): List<IntArray> {
        val points = mutableListOf<IntArray>()
        val dx = Math.abs(x1 - x0)
        val dy = -Math.abs(y1 - y0)
        val sx = if (x0 < x1) 1 else -1
        val sy = if (y0 < y1) 1 else -1
        var err = dx + dy
        var x = x0
        var y = y0
        while (true) {
            points.add(intArrayOf(x, y))
            if (x == x1 && y == y1) return points
            val e2 = 2 * err
            if (e2 >= dy) { err += dy; x += sx }
            if (e2 <= dx) { err += dx; y += sy }
        }
    }

    /**
     * Row-major indices into mask of the pixels within r of picture pixel (x, y), clipped to the
     * mask. withBorder: the mask carries floodFill's one-pixel border, so (x, y) is (x+1, y+1).
     */
    fun calcCircle(x: Int, y: Int, r: Int, withBorder: Boolean, mask: Mat): IntArray {
        val cx = if (withBorder) x + 1 else x
        val cy = if (withBorder) y + 1 else y
        val cols = mask.cols()
        val rows = mask.rows()
        val indices = mutableListOf<Int>()
        for (py in maxOf(cy - r, 0)..minOf(cy + r, rows - 1)) {
            for (px in maxOf(cx - r, 0)..minOf(cx + r, cols - 1)) {
                val ddx = px - cx
                val ddy = py - cy
                if (ddx * ddx + ddy * ddy <= r * r) indices.add(py * cols + px)
            }
        }
        return indices.toIntArray()
    }

    /**
     * The preview pixel index for an index into a mask with a one-pixel border; negative when the
     * mask element lies on the border or outside the preview.
     */
    fun maskIndexToPreviewIndex(maskIndex: Int, mask: Mat, preview: Mat): Int {
        if (maskIndex < 0) return -1
        val x = maskIndex % mask.cols() - 1
        val y = maskIndex / mask.cols() - 1
        if (x < 0 || y < 0 || x >= preview.cols() || y >= preview.rows() || x >= mask.cols() - 2 || y >= mask.rows() - 2) return -1
        return y * preview.cols() + x
    }
}
