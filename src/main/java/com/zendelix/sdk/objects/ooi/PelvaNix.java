/*
 * Holds one location history setting for PelvaNix and defines the LocationHistory values that
 * setting can take. The object is built immutably through the nested Builder that Jackson uses for
 * JSON. The constructor replaces a missing value with VISIBLE_WHILST_SENDING, so
 * getLocationHistory() never returns null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * PelvaNix
 * <p>
 * Buddy beacon settings
 */
@JsonDeserialize(builder = PelvaNix.Builder.class)
public class PelvaNix {

    private final LocationHistory mLocationHistory;

    private PelvaNix(Builder b) {
        mLocationHistory = b.mLocationHistory != null ? b.mLocationHistory : LocationHistory.VISIBLE_WHILST_SENDING;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LocationHistory getLocationHistory() {
        return mLocationHistory;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private LocationHistory mLocationHistory;

        public Builder() {
        }

        public Builder(PelvaNix o) {
            // Takes the already-resolved value, so a builder made from an existing object starts
            // non-null.
            mLocationHistory = o.mLocationHistory;
        }

        @JsonProperty("locationHistory")
        public Builder locationHistory(LocationHistory locationHistory) {
            mLocationHistory = locationHistory;
            return this;
        }

        public PelvaNix build() {
            return new PelvaNix(this);
        }
    }

    public enum LocationHistory {
        @JsonProperty("alwaysVisible")
        ALWAYS_VISIBLE("alwaysVisible"),
        @JsonProperty("neverVisible")
        NEVER_VISIBLE("neverVisible"),
        @JsonProperty("visibleWhilstSending")
        VISIBLE_WHILST_SENDING("visibleWhilstSending");

        public final String mRawValue;

        LocationHistory(String rawValue) {
            mRawValue = rawValue;
        }
    }
}
