/*
 * Holds five integer counts, one per star level from one to five, in an immutable object. The
 * class annotation makes Jackson deserialize through the nested Builder: each JSON property such
 * as "threeStar" goes to the setter carrying that name, and build() then produces the instance.
 * newBuilder() seeds a Builder with the current counts, so a changed copy can be built while the
 * original stays untouched.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingDetails.Builder.class)
public class RatingDetails {

    /**
     * Final fields are set only once, in the private constructor; a count that the JSON omits or
     * that is never set on the Builder stays at the int default 0.
     */
    private final int mOneStar;
    private final int mTwoStar;
    private final int mThreeStar;
    private final int mFourStar;
    private final int mFiveStar;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a RatingDetails instance.
     */
    public static final class Builder {

        private int mOneStar;
        private int mTwoStar;
        private int mThreeStar;
        private int mFourStar;
        private int mFiveStar;

        public Builder() {
        }

        /**
         * Copies every count field by field, so calling build() straight away yields an instance
         * with the same values as the source.
         */
        public Builder(RatingDetails details) {
            mOneStar = details.mOneStar;
            mTwoStar = details.mTwoStar;
            mThreeStar = details.mThreeStar;
            mFourStar = details.mFourStar;
            mFiveStar = details.mFiveStar;
        }

        @JsonProperty("oneStar")
        public Builder oneStar(int oneStar) {
            mOneStar = oneStar;
            return this;
        }

        @JsonProperty("twoStar")
        public Builder twoStar(int twoStar) {
            mTwoStar = twoStar;
            return this;
        }

        @JsonProperty("threeStar")
        public Builder threeStar(int threeStar) {
            mThreeStar = threeStar;
            return this;
        }

        @JsonProperty("fourStar")
        public Builder fourStar(int fourStar) {
            mFourStar = fourStar;
            return this;
        }

        @JsonProperty("fiveStar")
        public Builder fiveStar(int fiveStar) {
            mFiveStar = fiveStar;
            return this;
        }

        /**
         * Reads the builder's values at call time, so the same builder can build again and a later
         * build reflects any setter calls made in between.
         */
        public RatingDetails build() {
            return new RatingDetails(this);
        }
    }

    private RatingDetails(RatingDetails.Builder builder) {
        mOneStar = builder.mOneStar;
        mTwoStar = builder.mTwoStar;
        mThreeStar = builder.mThreeStar;
        mFourStar = builder.mFourStar;
        mFiveStar = builder.mFiveStar;
    }

    public int getOneStar() {
        return mOneStar;
    }

    public int getTwoStar() {
        return mTwoStar;
    }

    public int getThreeStar() {
        return mThreeStar;
    }

    public int getFourStar() {
        return mFourStar;
    }

    public int getFiveStar() {
        return mFiveStar;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

}
