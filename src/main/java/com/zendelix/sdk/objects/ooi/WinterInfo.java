/*
 * Holds winter data: a set of cross-country skiing techniques and a last-grooming value kept as a
 * raw String, built immutably through Builder or by Jackson from JSON. Both the constructor and
 * the copy constructor pass the technique set through CollectionUtils.safeCopy. The set therefore
 * runs through that helper when building and again when newBuilder() seeds a Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;
    /**
     * Kept as the String read from JSON; no parsing happens in this class.
     */
    private final String mLastGrooming;

    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(builder.mCrossCountrySkiingTechniques);
        mLastGrooming = builder.mLastGrooming;
    }

    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() {
        return mCrossCountrySkiingTechniques;
    }

    public String getLastGrooming() {
        return mLastGrooming;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() {}

        public Builder(WinterInfo original) {
            mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(original.mCrossCountrySkiingTechniques);
            mLastGrooming = original.mLastGrooming;
        }

        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> crossCountrySkiingTechniques) {
            // Keeps the passed Set reference; build() then runs it through safeCopy.
            mCrossCountrySkiingTechniques = crossCountrySkiingTechniques;
            return this;
        }

        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String lastGrooming) {
            mLastGrooming = lastGrooming;
            return this;
        }

        public WinterInfo build() {
            return new WinterInfo(this);
        }

    }

}
