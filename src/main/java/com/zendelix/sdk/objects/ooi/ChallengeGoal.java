/*
 * Holds the targets a challenge sets: distance, time, track count, elevation gain and POI count,
 * plus the POIs to collect. Jackson reads it through Builder's @JsonProperty setters and writes it
 * through the getters. The five numeric getters are marked NON_NULL, so an unset target is left
 * out of the output instead of being written as null. newBuilder copies an instance into a Builder
 * so one target can be changed and the goal rebuilt.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ChallengeGoal.Builder.class)
public class ChallengeGoal {
    /**
     * Boxed types let each target be absent (null) rather than defaulting to zero, so a goal can
     * set any subset, for example only distance and time.
     */
    private final Double mDistance;
    private final Double mTime;
    private final Integer mTrackCount;
    private final Double mElevationGain;
    private final Integer mPoiCount;
    private final List<OoiSnippet> mCollectingPois;

    /**
     * Returns the list of collecting POIs as {@link OoiSnippet}s.
     */
    public List<OoiSnippet> getCollectingPois() {
        // Unlike the numeric getters, this one carries no @JsonInclude rule of its own.
        return mCollectingPois;
    }

    /**
     * NON_NULL omits the distance key from serialized JSON when no distance target was set; the
     * other four numeric getters follow the same rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistance() {
        return mDistance;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGain() {
        return mElevationGain;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoiCount() {
        return mPoiCount;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTime() {
        return mTime;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCount() {
        return mTrackCount;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    //<editor-fold desc="Boilerplate">
    public static Builder builder() {
        return new Builder();
    }

    private ChallengeGoal(Builder builder) {
        mDistance = builder.mDistance;
        mTime = builder.mTime;
        mTrackCount = builder.mTrackCount;
        mElevationGain = builder.mElevationGain;
        mPoiCount = builder.mPoiCount;
        // The collecting list passes through CollectionUtils.safeCopy here, at build(), because
        // the collectingPois setter stores the list exactly as given.
        mCollectingPois = CollectionUtils.safeCopy(builder.mCollectingPois);
    }

    public static final class Builder {
        private Double mDistance;
        private Double mTime;
        private Integer mTrackCount;
        private Double mElevationGain;
        private Integer mPoiCount;
        private List<OoiSnippet> mCollectingPois;

        public Builder() {
        }

        public Builder(ChallengeGoal goal) {
            mDistance = goal.mDistance;
            mTime = goal.mTime;
            mTrackCount = goal.mTrackCount;
            mElevationGain = goal.mElevationGain;
            mPoiCount = goal.mPoiCount;
            // Copies every target from the existing goal; the boxed numbers are immutable, so
            // sharing the references needs no copy.
            mCollectingPois = CollectionUtils.safeCopy(goal.mCollectingPois);
        }

        public ChallengeGoal build() {
            return new ChallengeGoal(this);
        }

        @JsonProperty("collectingPois")
        public Builder collectingPois(List<OoiSnippet> collectingPois) {
            // Stored as given; the pass through CollectionUtils.safeCopy happens in the
            // ChallengeGoal constructor when build() runs.
            mCollectingPois = collectingPois;
            return this;
        }

        @JsonProperty("distance")
        public Builder distance(Double distance) {
            mDistance = distance;
            return this;
        }

        @JsonProperty("elevationGain")
        public Builder elevationGain(Double elevationGain) {
            mElevationGain = elevationGain;
            return this;
        }

        @JsonProperty("poiCount")
        public Builder poiCount(Integer poiCount) {
            mPoiCount = poiCount;
            return this;
        }

        @JsonProperty("time")
        public Builder time(Double time) {
            mTime = time;
            return this;
        }

        @JsonProperty("trackCount")
        public Builder trackCount(Integer trackCount) {
            mTrackCount = trackCount;
            return this;
        }
    }
    //</editor-fold>
}
