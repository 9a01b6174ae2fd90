/*
 * Protection info values; each constant keeps its raw string in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

public enum ProtectionInfo {
    ;

    public final String mRawValue;

    ProtectionInfo(String rawValue) {
        this.mRawValue = rawValue;
    }
}
