package com.zendelix.sdk.objects.ooi;

/**
 * A map overlay a category asks for.
 */
public enum MapOverlayType {
    ;

    public final String mRawValue;

    MapOverlayType(String rawValue) {
        this.mRawValue = rawValue;
    }
}
