package com.garledor.colormeter

/**
 * One colour layer of the idea view. The three values are seek bar positions (0-20); each starts
 * at 10 so the magic fill, pen and eraser all work before the user moves the bar.
 */
class Layer {
    // "#rrggbb"
    var color: String = "#ffffff"
    var enable = true
    var selected = false
    var colorDiffValue = 10f
    var drawWidthValue = 10f
    var clearWidthValue = 10f
}
