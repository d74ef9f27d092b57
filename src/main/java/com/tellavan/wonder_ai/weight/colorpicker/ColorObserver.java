package com.tellavan.wonder_ai.weight.colorpicker;

/**
 * Gets the colours picked on a ColorPickerView.
 */
public interface ColorObserver {
    /**
     * @param color    the picked colour, opaque ARGB
     * @param fromUser true when picked by a touch
     */
    void onColor(int color, boolean fromUser);
}
