/*
 * Names what started a sync and converts it to and from the lowercase string stored in an Intent
 * extra, with from() reversing putTo().
 */
package com.zendelix.sdk.api.sync;

import android.content.Intent;

import androidx.annotation.Nullable;

public enum SyncTrigger {
    AUTOMATIC("automatic"),
    USER("user"),
    FORCED("forced");

    public final String mRawValue;

    SyncTrigger(String rawValue) {
        mRawValue = rawValue;
    }

    public boolean isForcedSync() {
        return this == FORCED;
    }

    public void putTo(Intent intent, String key) {
        intent.putExtra(key, mRawValue);
    }

    /**
     * Null or unknown input yields null, since no raw value equals it.
     */
    @Nullable
    public static SyncTrigger from(@Nullable String rawValue) {
        for (SyncTrigger trigger : values()) {
            if (trigger.mRawValue.equals(rawValue)) {
                return trigger;
            }
        }
        return null;
    }
}
