/*
 * Describes a titled zone around an ApiLocation point with an optional Integer distance, built
 * through a Builder that Jackson uses for JSON input. The constructor taking a Builder is public,
 * build() calls it directly without a marker, and the Builder class is not final. newBuilder()
 * copies an instance back into a Builder. The class is Serializable, so Java serialization writes
 * its three fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.io.Serializable;

@JsonDeserialize(builder = PrivateZone.Builder.class)
public class PrivateZone implements Serializable {

    /**
     * Java serialization writes this field, so serializing a PrivateZone throws
     * NotSerializableException unless the ApiLocation held is itself serializable.
     */
    private final ApiLocation mPoint;

    /**
     * Boxed: null means no distance, and the getter's NON_NULL rule leaves it out of JSON output.
     */
    private final Integer mDistance;
    private final String mTitle;

    /**
     * Copies the builder's three values; the point is the same ApiLocation reference the builder
     * holds.
     */
    public PrivateZone(final Builder builder) {
        this.mPoint = Builder.pointOf(builder);
        this.mDistance = Builder.distanceOf(builder);
        this.mTitle = Builder.titleOf(builder);
    }

    public static Integer distanceOf(final PrivateZone privateZone) {
        return privateZone.mDistance;
    }

    public static ApiLocation pointOf(final PrivateZone privateZone) {
        return privateZone.mPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static String titleOf(final PrivateZone privateZone) {
        return privateZone.mTitle;
    }

    /**
     * A null distance makes Jackson omit the "distance" key instead of writing null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getDistance() {
        return mDistance;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private ApiLocation mPoint;

        private Integer mDistance;
        private String mTitle;

        public Builder() {}

        /**
         * Seeds from source for newBuilder(); a null source throws NullPointerException.
         */
        public Builder(PrivateZone source) {
            this.mPoint = PrivateZone.pointOf(source);
            this.mDistance = PrivateZone.distanceOf(source);
            this.mTitle = PrivateZone.titleOf(source);
        }

        public static Integer distanceOf(final Builder builder) {
            return builder.mDistance;
        }

        public static ApiLocation pointOf(final Builder builder) {
            return builder.mPoint;
        }

        public static String titleOf(final Builder builder) {
            return builder.mTitle;
        }

        public PrivateZone build() {
            return new PrivateZone(this);
        }

        @JsonProperty("distance")
        public Builder distance(final Integer distance) {
            this.mDistance = distance;
            return this;
        }

        @JsonProperty("point")
        public Builder point(final ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        @JsonProperty("title")
        public Builder title(final String title) {
            this.mTitle = title;
            return this;
        }
    }

}
