/*
 * Holds a waypoint's title, location, icon and description as an immutable value built through its
 * nested Builder. Jackson fills a Builder from JSON keys and then calls build(). newBuilder()
 * seeds a Builder from an existing instance, so an edit yields a new Waypoint and the original
 * keeps its values. isValid() requires only the icon and the point; title and description may be
 * null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint implements Validatable {

    private final String mTitle;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;
    private final String mDescription;

    private Waypoint(Builder builder) {
        mTitle = builder.mTitle;
        mPoint = builder.mPoint;
        mIcon = builder.mIcon;
        mDescription = builder.mDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public WaypointIcon getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean isValid() {
        // Checks presence only; a non-null icon counts here even if that icon's own isValid()
        // returns false.
        return mIcon != null && mPoint != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private ApiLocation mPoint;
        private WaypointIcon mIcon;
        private String mDescription;

        public Builder() {}

        /**
         * Copies references, so a Waypoint built from this Builder shares the same ApiLocation and
         * WaypointIcon objects with the original.
         */
        public Builder(Waypoint original) {
            mTitle = original.mTitle;
            mPoint = original.mPoint;
            mIcon = original.mIcon;
            mDescription = original.mDescription;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(WaypointIcon icon) {
            mIcon = icon;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        public Waypoint build() {
            return new Waypoint(this);
        }

    }

}
