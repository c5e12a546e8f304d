package com.garledor.colormeter

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintSet
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    /**
     * This stays null until a layer is switched, after which it is (-1, -1) until a point is set.
     */
    private var clickPoint: Point? = null


    private lateinit var mBinding: DialogIdeaViewBinding
    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }

    private lateinit var translateBean: TranslateBean

    private lateinit var layerPositionPoints: List<FloatArray>
    private fun initLayerPosition() {
        mBinding.switchLayerPosition.setOnCheckedChangeListener { compoundButton, isChoose: Boolean ->
            switchLayerPosition(isChoose)
        }
        // If isShowLayerPosition is true, layerPositionPoints must already be assigned, or this
        // throws. Setting isChecked afterwards fires the listener only when the state changes, so
        // this may run twice.
        switchLayerPosition(isShowLayerPosition)
        mBinding.switchLayerPosition.isChecked = isShowLayerPosition
    }

    // Tabs are switched from code only, so the tab views ignore direct taps.
    private fun setTabLayoutUnClick() {
        // This assumes the TabLayout's first child is the LinearLayout strip holding the tab
        // views. Any other child makes this cast throw.
        val slidingTabStrip = mBinding.tabLayout.getChildAt(0) as LinearLayout
        val childCount = slidingTabStrip.childCount
        for (i in 0 until childCount) {
            val child = slidingTabStrip.getChildAt(i)
            child?.isClickable = false
        }
    }

    private fun switchLayerPosition(isShow: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (isShow) {
            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE

            val constraintSet = ConstraintSet()
            // Cloning keeps every existing constraint, so applyTo below changes only the biases.
            // Applying a fresh set would drop the layout's other constraints.
            constraintSet.clone(mBinding.constraintLayoutImgContent)
            // Biases are applied only when exactly four points exist. Otherwise the buttons become
            // visible wherever the layout already places them. Each FloatArray is [horizontal,
            // vertical] bias from 0 to 1. For example, [0.25, 0.5] puts a button a quarter of the
            // way across and halfway down.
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
     * Tags map to layers 0–3 and to the tab at the same index. An unknown tag leaves the layer and
     * tab unchanged but still resets clickPoint and the seek bar.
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

    private fun switchTool(tag: String) {
        Log.d("deep", "switchTool: $tag")
        Log.d("deep", "switchTool: translateBean ${translateBean.eraser}")
        Log.d(
            "deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}"
        )
        // An unknown tag leaves toolType and the title unchanged. Only the magic tool leaves the
        // scroll view scrollable; pen and eraser lock it.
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

    private var isShowLayerPosition = false

    private var toolType = ToolType.TYPE_PEN




    /**
     * A null selectIndex highlights the first button. An index outside the list highlights none.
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
     * The seek bar shows the selected layer's value for the current tool: width for pen and
     * eraser, colour difference for magic. With no selected layer the progress stays as it was.
     * toInt truncates, so 12.7 shows as 12.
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
}
