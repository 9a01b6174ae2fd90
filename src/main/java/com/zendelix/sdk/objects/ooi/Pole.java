/*
 * Holds an immutable set of pole attributes: three PlatformDataObject types plus an integer
 * diameter and length. Jackson reads JSON through the nested Builder, calling its @JsonProperty
 * setters for each key present and then build(), which passes the builder through the public
 * marker constructor to the private one that copies every field. newBuilder() goes the other way,
 * seeding a Builder from an existing instance so some values can be changed and a new Pole built.
 * The two copy paths read each other's fields through the paired static xOf accessors.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

@JsonDeserialize(builder = Pole.Builder.class)
public class Pole {

    private final PlatformDataObject mPoleType;
    private final PlatformDataObject mMountingType;
    private final PlatformDataObject mFootingType;
    /**
     * Primitive, so JSON without a "diameter" key, or a builder never given one, yields 0 rather
     * than an absent value; the same holds for mLength.
     */
    private final int mDiameter;
    private final int mLength;

    // The marker argument is unused; this only delegates to the private constructor.
    public Pole(final Builder builder, final PoleAccessMarker marker) {
        this(builder);
    }

    /**
     * Static twin of getDiameter(); Builder(Pole) reads through these static accessors, and a null
     * pole throws NullPointerException.
     */
    public static int diameterOf(final Pole pole) {
        return pole.mDiameter;
    }

    public static PlatformDataObject footingTypeOf(final Pole pole) {
        return pole.mFootingType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static int lengthOf(final Pole pole) {
        return pole.mLength;
    }

    public static PlatformDataObject mountingTypeOf(final Pole pole) {
        return pole.mMountingType;
    }

    public static PlatformDataObject poleTypeOf(final Pole pole) {
        return pole.mPoleType;
    }

    public int getDiameter() {
        return mDiameter;
    }

    public PlatformDataObject getFootingType() {
        return mFootingType;
    }

    public int getLength() {
        return mLength;
    }

    public PlatformDataObject getMountingType() {
        return mMountingType;
    }

    public PlatformDataObject getPoleType() {
        return mPoleType;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Takes the builder's current values once, so setters called on the builder afterwards do not
     * change this instance; the three PlatformDataObject references are the same objects the
     * builder holds.
     */
    private Pole(final Builder builder) {
        this.mPoleType = Builder.poleTypeOf(builder);
        this.mMountingType = Builder.mountingTypeOf(builder);
        this.mFootingType = Builder.footingTypeOf(builder);
        this.mDiameter = Builder.diameterOf(builder);
        this.mLength = Builder.lengthOf(builder);
    }

    public static final class Builder {

        private PlatformDataObject mPoleType;
        private PlatformDataObject mMountingType;
        private PlatformDataObject mFootingType;
        private int mDiameter;
        private int mLength;

        public Builder() {}

        /**
         * Seeds every field from source, so build() on an unchanged copy gives a Pole with the
         * same field values; a null source throws NullPointerException at poleTypeOf.
         */
        public Builder(Pole source) {
            this.mPoleType = Pole.poleTypeOf(source);
            this.mMountingType = Pole.mountingTypeOf(source);
            this.mFootingType = Pole.footingTypeOf(source);
            this.mDiameter = Pole.diameterOf(source);
            this.mLength = Pole.lengthOf(source);
        }

        public static int diameterOf(final Builder builder) {
            return builder.mDiameter;
        }

        public static PlatformDataObject footingTypeOf(final Builder builder) {
            return builder.mFootingType;
        }

        public static int lengthOf(final Builder builder) {
            return builder.mLength;
        }

        public static PlatformDataObject mountingTypeOf(final Builder builder) {
            return builder.mMountingType;
        }

        public static PlatformDataObject poleTypeOf(final Builder builder) {
            return builder.mPoleType;
        }

        /**
         * Jackson calls this by its default build-method name after applying the setters; null is
         * passed as the marker.
         */
        public Pole build() {
            return new Pole(this, null);
        }

        /**
         * The annotation names the JSON key Jackson maps to this setter; the other four setters
         * follow the same pattern and each returns this builder for chaining.
         */
        @JsonProperty("diameter")
        public Builder diameter(final int diameter) {
            this.mDiameter = diameter;
            return this;
        }

        @JsonProperty("footingType")
        public Builder footingType(final PlatformDataObject footingType) {
            this.mFootingType = footingType;
            return this;
        }

        @JsonProperty("length")
        public Builder length(final int length) {
            this.mLength = length;
            return this;
        }

        @JsonProperty("mountingType")
        public Builder mountingType(final PlatformDataObject mountingType) {
            this.mMountingType = mountingType;
            return this;
        }

        @JsonProperty("poleType")
        public Builder poleType(final PlatformDataObject poleType) {
            this.mPoleType = poleType;
            return this;
        }
    }

}
