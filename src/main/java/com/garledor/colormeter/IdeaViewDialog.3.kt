package com.garledor.colormeter

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import com.colormeter.plugins.cm.data.TranslateBean
import com.garledor.colormeter.customview.FullScreenDialog
import com.garledor.colormeter.customview.SelectorGroup
import com.garledor.colormeter.databinding.DialogIdeaViewBinding
import android.content.DialogInterface

class IdeaViewDialog : FullScreenDialog(),
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }

    private var moreMenuTitles: List<String>? = null

    private lateinit var toolType: ToolType

    internal lateinit var previewBitmap: Bitmap
    private lateinit var translateBean: TranslateBean

    private lateinit var layers: List<Layer>

    private var contentHeight: Int = 0
    private var contentWidth: Int = 0

    /**
     * Picks the UI mode, 0 to 3. Must be set before initView, which reads it once.
     */
    internal var schemaCode: Int = 0
    private var isShowLayerPosition: Boolean = false

    private lateinit var mBinding: DialogIdeaViewBinding

    /**
     * Needs mBinding, translateBean, layers and toolType set first. Reading any unset lateinit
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
        // The seek bar runs from 0 to 20.
        mBinding.seekBar.max = 20
        mBinding.seekBar.setOnSeekBarChangeListener(this)
        mBinding.horizontalScrollView.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        mBinding.nestedScrollView.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        mBinding.imageViewContent.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        // Mode 0 shows layer position dots; modes 1 and 2 show the image tools and value panel;
        // mode 3 shows tools but disables all three. Any other value changes no visibility and
        // leaves isShowLayerPosition false.
        when (schemaCode) {
            0 -> {
                mBinding.linearLayoutImagTool.visibility = View.GONE
                mBinding.linearLayoutLayerPosition.visibility = View.VISIBLE
                mBinding.constraintLayoutValueChange.visibility = View.GONE
                mBinding.viewLine.visibility = View.GONE
                mBinding.toolSelectorMagic.isEnabled = true
                mBinding.toolSelectorPen.isEnabled = true
                mBinding.toolSelectorClear.isEnabled = true
                isShowLayerPosition = true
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
        initLayerColor()
    }

    private fun initMoreTitles() {
        // Modes 0 and 3 offer only save and share. Every other mode adds save-match and reset.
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

    private fun initLayerSelector() {
        Log.d("deep", "initLayerSelector: ")
        val mSelectorGroupTabLayout = SelectorGroup()
        setTabLayoutUnClick()
        // single choice
        mSelectorGroupTabLayout.choiceMode = 1
        // Every tab change also moves the highlight among the four position dots, so the two
        // controls stay in step.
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
        // Only the first four layers map to selectors. Any layer past index 3 gets no tab.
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
        if (tabSelect == null) {
            if (schemaCode == 3) {
                // Walking from the last index down to 0 means each enabled layer overwrites the
                // previous pick, so tabSelect ends at the lowest enabled index; if no layer is
                // enabled it stays null and the tab row is hidden below.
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
            // A saved index above 3 selects no tab but still leaves the tab row visible.
            when (tabSelect) {
                0 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorOne)
                1 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorSecond)
                2 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorThird)
                3 -> mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorForth)
            }
        } else {
            mBinding.tabLayout.visibility = View.INVISIBLE
        }
        // The null-safe chain skips switchLayer when the group holds no selector, as when no tab
        // was chosen above.
        mSelectorGroupTabLayout.getPreSelector("single")?.selectorTag?.let { switchLayer(it) }
        // The dots route through the tab group, so they fire the same listener as a tab tap.
        mBinding.imageButtonLayerPoint1.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorOne) }
        mBinding.imageButtonLayerPoint2.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorSecond) }
        mBinding.imageButtonLayerPoint3.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorThird) }
        mBinding.imageButtonLayerPoint4.setOnClickListener { mSelectorGroupTabLayout.setSelected(true, mBinding.layerSelectorForth) }

    }

    private fun initToolSelector() {
        Log.d("deep", "initToolSelector: ")
        val mSelectorGroupTabLayout = SelectorGroup()
        // single choice
        mSelectorGroupTabLayout.choiceMode = 1
        mSelectorGroupTabLayout.setStateListener { _, tag, _ ->
            switchTool(tag)
        }
        mBinding.toolSelectorMagic.setGroup("single", mSelectorGroupTabLayout)
        mBinding.toolSelectorPen.setGroup("single", mSelectorGroupTabLayout)
        mBinding.toolSelectorClear.setGroup("single", mSelectorGroupTabLayout)
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                mSelectorGroupTabLayout.setSelected(true, mBinding.toolSelectorMagic)
            }
            ToolType.TYPE_PEN -> {
                mSelectorGroupTabLayout.setSelected(true, mBinding.toolSelectorPen)
            }
            ToolType.TYPE_CLEAR -> {
                mSelectorGroupTabLayout.setSelected(true, mBinding.toolSelectorClear)
            }
        }
        // No null check here. The when over toolType covers every value, so one tool selector has
        // always just been selected.
        mSelectorGroupTabLayout.getPreSelector("single").selectorTag.let { switchTool(it) }
    }


    private fun initImageView() {
        // The preview bitmap is optional. The select-image button is hidden only when a bitmap is
        // set and not yet recycled.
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

}
