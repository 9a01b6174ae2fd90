package com.zendelix.sdk.objects.contentreach;

/**
 * A typed content reach aspect name; its raw value is what is sent.
 */
public enum Aspect {
    ;

    public final String mRawValue;

    Aspect(String rawValue) {
        this.mRawValue = rawValue;
    }
}
