/*
 * Binds the idea dialog's layout by hand. The constructor looks up each view once by id. The
 * translateBean variable goes through ViewDataBinding's dirty-flag cycle: setting it marks the
 * binding dirty, requestRebind schedules executeBindings, and that pass copies three texts onto
 * the tool selectors. The mDirty flag is only read or written under this object's lock.
 */
package com.garledor.colormeter.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.colormeter.plugins.cm.data.TranslateBean;
import com.garledor.colormeter.R;
import com.garledor.colormeter.customview.LayerSelector;
import com.garledor.colormeter.customview.LockableScrollView;
import com.garledor.colormeter.customview.PointImageView;
import com.garledor.colormeter.customview.Selector;
import com.google.android.material.tabs.TabLayout;

/** Binding for R.layout.dialog_idea_view, written by hand in place of the data-binding compiler's. */
public class DialogIdeaViewBinding extends ViewDataBinding {
    /** Variable id of translateBean (the BR id). */
    public static final int BR_TRANSLATE_BEAN = 1;

    /**
     * Each field is the view with the same id in the layout, found once in the constructor;
     * findViewById gives null where the root holds no such id.
     */
    public final Button imageButtonBack;
    public final Button imageButtonMore;
    public final Button imageButtonColor;
    public final Button imageButtonMeasure;
    public final Button imageButtonMatch;
    public final Button imageButtonSelectImage;
    public final TabLayout tabLayout;
    public final LayerSelector layerSelectorOne;
    public final LayerSelector layerSelectorSecond;
    public final LayerSelector layerSelectorThird;
    public final LayerSelector layerSelectorForth;
    public final LockableScrollView nestedScrollView;
    public final HorizontalScrollView horizontalScrollView;
    public final ConstraintLayout constraintLayoutImgContent;
    public final PointImageView imageViewContent;
    public final ImageButton imageButtonLayerPoint1;
    public final ImageButton imageButtonLayerPoint2;
    public final ImageButton imageButtonLayerPoint3;
    public final ImageButton imageButtonLayerPoint4;
    public final View viewLine;
    public final ConstraintLayout constraintLayoutValueChange;
    public final TextView textViewToolTitle;
    public final SeekBar seekBar;
    public final LinearLayout linearLayoutImagTool;
    public final Selector toolSelectorMagic;
    public final Selector toolSelectorPen;
    public final Selector toolSelectorClear;
    public final LinearLayout linearLayoutLayerPosition;
    public final Switch switchLayerPosition;

    /**
     * Last bean set; null until setTranslateBean is called.
     */
    private TranslateBean mTranslateBean;
    /**
     * True from a change until executeBindings runs; only touched while holding this object's
     * lock.
     */
    private boolean mDirty;

    public DialogIdeaViewBinding(DataBindingComponent bindingComponent, View root) {
        // A local field count of zero means no observable objects are tracked, which is why
        // onFieldChange just returns false.
        super(bindingComponent, root, 0);
        imageButtonBack = root.findViewById(R.id.imageButtonBack);
        imageButtonMore = root.findViewById(R.id.imageButtonMore);
        imageButtonColor = root.findViewById(R.id.imageButtonColor);
        imageButtonMeasure = root.findViewById(R.id.imageButtonMeasure);
        imageButtonMatch = root.findViewById(R.id.imageButtonMatch);
        imageButtonSelectImage = root.findViewById(R.id.imageButtonSelectImage);
        tabLayout = root.findViewById(R.id.tabLayout);
        layerSelectorOne = root.findViewById(R.id.layerSelectorOne);
        layerSelectorSecond = root.findViewById(R.id.layerSelectorSecond);
        layerSelectorThird = root.findViewById(R.id.layerSelectorThird);
        layerSelectorForth = root.findViewById(R.id.layerSelectorForth);
        nestedScrollView = root.findViewById(R.id.nestedScrollView);
        horizontalScrollView = root.findViewById(R.id.horizontalScrollView);
        constraintLayoutImgContent = root.findViewById(R.id.constraintLayoutImgContent);
        imageViewContent = root.findViewById(R.id.imageViewContent);
        imageButtonLayerPoint1 = root.findViewById(R.id.imageButtonLayerPoint1);
        imageButtonLayerPoint2 = root.findViewById(R.id.imageButtonLayerPoint2);
        imageButtonLayerPoint3 = root.findViewById(R.id.imageButtonLayerPoint3);
        imageButtonLayerPoint4 = root.findViewById(R.id.imageButtonLayerPoint4);
        viewLine = root.findViewById(R.id.viewLine);
        constraintLayoutValueChange = root.findViewById(R.id.constraintLayoutValueChange);
        textViewToolTitle = root.findViewById(R.id.textViewToolTitle);
        seekBar = root.findViewById(R.id.seekBar);
        linearLayoutImagTool = root.findViewById(R.id.linearLayoutImagTool);
        toolSelectorMagic = root.findViewById(R.id.toolSelectorMagic);
        toolSelectorPen = root.findViewById(R.id.toolSelectorPen);
        toolSelectorClear = root.findViewById(R.id.toolSelectorClear);
        linearLayoutLayerPosition = root.findViewById(R.id.linearLayoutLayerPosition);
        switchLayerPosition = root.findViewById(R.id.switchLayerPosition);
        // Tags the root with this binding (R.id.dataBinding), where ViewDataBinding looks for it.
        setRootTag(root);
        // Marks the binding dirty so a first pass is scheduled; with no bean yet, that pass leaves
        // the layout's own texts.
        invalidateAll();
    }

    public void setTranslateBean(TranslateBean translateBean) {
        mTranslateBean = translateBean;
        synchronized (this) {
            mDirty = true;
        }
        // requestRebind only schedules the pass; the labels change when executeBindings runs, on
        // the next frame or through executePendingBindings.
        requestRebind();
    }

    public TranslateBean getTranslateBean() {
        return mTranslateBean;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id returns false, telling the caller this binding has no such
        // variable.
        if (variableId != BR_TRANSLATE_BEAN) return false;
        // A value of another type throws ClassCastException here; null is accepted and leaves the
        // labels as they are at the next pass.
        setTranslateBean((TranslateBean) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /** Labels the tool selectors from translateBean. */
    @Override
    protected void executeBindings() {
        TranslateBean bean;
        // Clearing the flag and taking the bean in one locked step means a bean set during this
        // pass marks the binding dirty again and gets its own pass.
        synchronized (this) {
            mDirty = false;
            bean = mTranslateBean;
        }
        // With no bean, the selectors keep whatever text they have; the bean's other texts are not
        // bound here.
        if (bean != null) {
            toolSelectorPen.setText(bean.getPen());
            toolSelectorMagic.setText(bean.getMagic());
            toolSelectorClear.setText(bean.getEraser());
        }
    }
}
