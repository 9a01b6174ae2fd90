package com.zendelix.sdk.objects.ooi;

/**
 * The mode of the template a track was derived from.
 */
public enum TemplateMode {
    ;

    public final String mRawValue;

    TemplateMode(String rawValue) {
        this.mRawValue = rawValue;
    }
}
