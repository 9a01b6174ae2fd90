package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The star rating of a lodging, kept as the raw value the server sends (e.g. "3" or "3.5").
 */
public final class StarCategory {

    public final String mRawValue;

    @JsonCreator
    public StarCategory(String rawValue) {
        mRawValue = rawValue;
    }

    @JsonValue
    public String getRawValue() {
        return mRawValue;
    }

    /**
     * The number the raw value starts with; 0 when it starts with none.
     */
    public double stars() {
        int end = 0;
        while (end < mRawValue.length() && (Character.isDigit(mRawValue.charAt(end)) || mRawValue.charAt(end) == '.')) {
            end++;
        }
        try {
            return Double.parseDouble(mRawValue.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
