package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.Constants;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Map;

/**
 * Data class that contains synchronization related settings.
 */
@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = SyncSettings.Builder.class)
public class SyncSettings {

    private final int mGlobalLimit;

    @NonNull
    private final Map<String, Integer> mLimits;

    /**
     * Copying the limits map means later changes to the builder's map do not reach this instance.
     */
    private SyncSettings(Builder builder) {
        mGlobalLimit = builder.mGlobalLimit;
        mLimits = CollectionUtils.safeCopy(builder.mLimits);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the suggested limit for synchronization if a limit is not explicitly stated by
     * a given object type.
     */
    public int getGlobalLimit() {
        return mGlobalLimit;
    }

    /**
     * Gets the limit for the specified object type, using the global limit as fallback
     */
    public int getLimit(@NonNull String type) {
        // A type with no entry falls back to the global limit.
        Integer limit = mLimits.get(type);
        if (limit == null) {
            limit = mGlobalLimit;
        }
        // Any negative limit means no limit at all, so the largest int is returned.
        if (limit < 0) {
            //All items
            return Integer.MAX_VALUE;
        }
        // A limit never drops below one verbose request block, so a small limit such as 1 still
        // syncs a full block.
        return Math.max(limit, Constants.ooiRequestBlockSize(DisplayOption.VERBOSE));
    }

    /**
     * Returns the limits for synchronization, by object type.
     */
    @NonNull
    public Map<String, Integer> getLimits() {
        return mLimits;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mGlobalLimit;

        @Nullable
        private Map<String, Integer> mLimits;

        public Builder() {}

        /**
         * The limits map is copied, so editing it through the builder leaves the original settings
         * unchanged.
         */
        public Builder(@NonNull SyncSettings syncSettings) {
            mGlobalLimit = syncSettings.getGlobalLimit();
            mLimits = CollectionUtils.safeCopy(syncSettings.getLimits());
        }

        @NonNull
        @JsonProperty("globalLimit")
        public Builder globalLimit(int globalLimit) {
            mGlobalLimit = globalLimit;
            return this;
        }

        @NonNull
        @JsonProperty("limits")
        public Builder limits(@Nullable Map<String, Integer> limits) {
            // Stored without copying; the copy is made in build().
            mLimits = limits;
            return this;
        }

        @NonNull
        public SyncSettings build() {
            return new SyncSettings(this);
        }

    }
}
