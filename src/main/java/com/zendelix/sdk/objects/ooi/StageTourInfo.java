/*
 * Links one tour to the multitour it belongs to and records its stage number and the identifiers
 * of all stages. It is filled through the Builder, from JSON or from code, and build() passes the
 * stage list through CollectionUtils.safeCopy. isValid() lets callers reject entries whose parent
 * reference is missing or itself invalid.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Stage information of a tour which is part of another tour.
 */
@JsonDeserialize(builder = StageTourInfo.Builder.class)
public class StageTourInfo implements Validatable {

    private final IdObject mPartOf;

    /**
     * Primitive int, so a stage that is never set reads as 0.
     */
    private final int mStage;

    private final List<IdObject> mAllStages;

    private StageTourInfo(Builder builder) {
        mPartOf = builder.mPartOf;
        mStage = builder.mStage;
        mAllStages = CollectionUtils.safeCopy(builder.mAllStages);
    }

    /**
     * The multitour this tour is part of.
     */
    @JsonProperty("partOf")
    public IdObject partOf() {
        // The getter has no get prefix, so the @JsonProperty annotation is what makes Jackson
        // serialize it as partOf.
        return mPartOf;
    }

    /**
     * The stage number of this tour part of its multitour.
     */
    public int getStage() {
        return mStage;
    }

    /**
     * All members of the current multitour.
     */
    public List<IdObject> getAllStages() {
        return mAllStages;
    }

    @Override
    public boolean isValid() {
        // Only the parent reference decides validity; stage and allStages are not checked. A null
        // mPartOf short-circuits to false before isValid() is called on it.
        return mPartOf != null && mPartOf.isValid();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private IdObject mPartOf;

        private int mStage;

        private List<IdObject> mAllStages;

        public Builder() {}

        public Builder(StageTourInfo stageTour) {
            mPartOf = stageTour.mPartOf;
            mStage = stageTour.mStage;
            mAllStages = CollectionUtils.safeCopy(stageTour.mAllStages);
        }

        @JsonProperty("partOf")
        public Builder partOf(IdObject partOf) {
            mPartOf = partOf;
            return this;
        }

        @JsonProperty("stage")
        public Builder stage(int stage) {
            mStage = stage;
            return this;
        }

        @JsonProperty("allStages")
        public Builder allStages(List<IdObject> allStages) {
            mAllStages = allStages;
            return this;
        }

        public StageTourInfo build() {
            return new StageTourInfo(this);
        }

    }

}
