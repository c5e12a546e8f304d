package com.garledor.colormeter.customview;

import java.util.HashMap;
import java.util.Map;

/** Groups of {@link Selector}s under a group tag; with choiceMode 1 each group has one selection. */
public class SelectorGroup {
    public interface StateListener {
        void onStateChange(String groupTag, String tag, boolean isSelected);
    }

    /** 1: single choice. */
    public int choiceMode;
    private StateListener stateListener;
    private final Map<String, Selector> selected = new HashMap<>();

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /** Sets the selector's state (in single choice, deselecting the group's previous one) and tells the listener. */
    public void setSelected(boolean isSelected, Selector selector) {
        String groupTag = selector.getGroupTag();
        Selector pre = selected.get(groupTag);
        if (isSelected) {
            if (choiceMode == 1 && pre != null && pre != selector) pre.setSelected(false);
            selected.put(groupTag, selector);
        } else if (pre == selector) {
            selected.remove(groupTag);
        }
        selector.setSelected(isSelected);
        if (stateListener != null) stateListener.onStateChange(groupTag, selector.getSelectorTag(), isSelected);
    }

    /** The group's selected selector, or null. */
    public Selector getPreSelector(String groupTag) {
        return selected.get(groupTag);
    }
}
