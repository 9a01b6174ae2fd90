package com.zendelix.skyline.main;

/** Told when a tap on the skyline hit no label. */
public interface OnLabelTouchedListener {
    void onLabelNotTouched();
}
