/*
 * Constants of this enum carry a raw string, set once by the constructor.
 */
package com.zendelix.sdk.objects.ooi;

public enum FamilyInfo {
    ;

    public final String mRawValue;

    FamilyInfo(String rawValue) {
        this.mRawValue = rawValue;
    }
}
