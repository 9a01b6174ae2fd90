/*
 * Describes a waypoint's icon as a symbolic Name, a title and an icon class string, built
 * immutably through Builder or by Jackson from JSON. The constructor replaces a missing name with
 * Name.UNKNOWN, so getName() never returns null. isValid() reports only whether an icon class was
 * given.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = WaypointIcon.Builder.class)
public class WaypointIcon implements Validatable {

    public enum Name {
        @JsonProperty("waypointDirRightComb")
        DIRECTION_RIGHT("waypointDirRightComb"),
        @JsonProperty("waypointDirLeftComb")
        DIRECTION_LEFT("waypointDirLeftComb"),
        @JsonProperty("waypointFlagComb")
        FLAG("waypointFlagComb"),
        @JsonProperty("waypointUpComb")
        UP("waypointUpComb"),

        UNKNOWN("unknown");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

    }

    private final Name mName;
    private final String mTitle;
    private final String mIconClass;

    private WaypointIcon(Builder builder) {
        // Example: a JSON object without a name key, or builder().build(), gives getName() ==
        // Name.UNKNOWN.
        mName = builder.mName != null ? builder.mName : Name.UNKNOWN;
        mTitle = builder.mTitle;
        mIconClass = builder.mIconClass;
    }

    public Name getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconClass() {
        return mIconClass;
    }

    @Override
    public boolean isValid() {
        return mIconClass != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Name mName;
        private String mTitle;
        private String mIconClass;

        /**
         * Private, so outside code obtains a Builder only through builder() or newBuilder().
         */
        private Builder() {}

        private Builder(WaypointIcon original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mIconClass = original.mIconClass;
        }

        @JsonProperty("name")
        public Builder name(Name name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("iconClass")
        public Builder iconClass(String iconClass) {
            mIconClass = iconClass;
            return this;
        }

        public WaypointIcon build() {
            return new WaypointIcon(this);
        }

    }

}
