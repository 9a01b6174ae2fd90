package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = InfogramInfo.Builder.class)
public class InfogramInfo {

    /**
     * The ratings are primitive ints. A property missing from the JSON reads as 0, which looks the
     * same as an explicit rating of 0.
     */
    private final int mApresSki;

    private final int mFamily;

    private final int mHiking;

    private final int mNordic;

    private final int mSki;

    private final int mSnowPark;

    /**
     * Get a rating for apres-ski.
     *
     * @return The rating.
     */
    public int getApresSki() {
        return mApresSki;
    }

    /**
     * Get a rating for family.
     *
     * @return The rating.
     */
    public int getFamily() {
        return mFamily;
    }

    /**
     * Get a rating for hiking.
     *
     * @return The rating.
     */
    public int getHiking() {
        return mHiking;
    }

    /**
     * Get a rating for nordic.
     *
     * @return The rating.
     */
    public int getNordic() {
        return mNordic;
    }

    /**
     * Get a rating for ski.
     *
     * @return The rating.
     */
    public int getSki() {
        return mSki;
    }

    /**
     * Get a rating for snow park.
     *
     * @return The rating.
     */
    public int getSnowPark() {
        return mSnowPark;
    }

    /**
     * No range check is applied, so any int, including a negative one, is kept as given.
     */
    private InfogramInfo(final Builder builder) {
        mApresSki = builder.mApresSki;
        mFamily = builder.mFamily;
        mHiking = builder.mHiking;
        mNordic = builder.mNordic;
        mSki = builder.mSki;
        mSnowPark = builder.mSnowPark;
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>InfogramInfo</code> object.
     */
    public static final class Builder {

        /**
         * These default to 0 until a setter runs.
         */
        private int mApresSki;

        private int mFamily;

        private int mHiking;

        private int mNordic;

        private int mSki;

        private int mSnowPark;

        public Builder() {
        }

        /**
         * All six ratings are copied. Adding a rating means updating this constructor, the private
         * constructor and a setter, or the new value is lost on newBuilder().
         */
        public Builder(final InfogramInfo source) {
            this.mApresSki = source.mApresSki;
            this.mFamily = source.mFamily;
            this.mHiking = source.mHiking;
            this.mNordic = source.mNordic;
            this.mSki = source.mSki;
            this.mSnowPark = source.mSnowPark;
        }

        public InfogramInfo build() {
            return new InfogramInfo(this);
        }

        /**
         * @param apresSki the rating for apres-ski
         * @return This {@link Builder} instance.
         */
        @JsonProperty("apresSki")
        public Builder apresSki(final int apresSki) {
            this.mApresSki = apresSki;
            return this;
        }

        /**
         * @param family the rating for family
         * @return This {@link Builder} instance.
         */
        @JsonProperty("family")
        public Builder family(final int family) {
            this.mFamily = family;
            return this;
        }

        /**
         * @param hiking the rating for hiking
         * @return This {@link Builder} instance.
         */
        @JsonProperty("hiking")
        public Builder hiking(final int hiking) {
            this.mHiking = hiking;
            return this;
        }

        /**
         * @param nordic the rating for nordic
         * @return This {@link Builder} instance.
         */
        @JsonProperty("nordic")
        public Builder nordic(final int nordic) {
            this.mNordic = nordic;
            return this;
        }

        /**
         * @param ski the rating for ski
         * @return This {@link Builder} instance.
         */
        @JsonProperty("ski")
        public Builder ski(final int ski) {
            this.mSki = ski;
            return this;
        }

        /**
         * @param snowPark the rating for snow park
         * @return This {@link Builder} instance.
         */
        @JsonProperty("snowPark")
        public Builder snowPark(final int snowPark) {
            this.mSnowPark = snowPark;
            return this;
        }
    }
}
