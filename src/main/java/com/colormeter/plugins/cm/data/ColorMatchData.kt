package com.colormeter.plugins.cm.data

import java.io.Serializable

/**
 * A saved colour match: Base64 PNGs of the picture and its layer mask, each layer's [r, g, b] and
 * per layer [-1, -1] when used, [-2, -2] when not.
 */
class ColorMatchData(
    val imageData: String,
    val maskImageData: String,
    val layerArray: List<IntArray>,
    val colorArray: List<IntArray>
) : Serializable
