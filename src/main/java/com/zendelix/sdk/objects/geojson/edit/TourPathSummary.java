/*
 * Holds the aggregate statistics of a tour path as an immutable value built through its nested
 * Builder, which Jackson also uses to deserialize it. The statistics are ascent, descent, length,
 * track distance, duration, altitude range, speeds, moving time and cut times. The static from
 * method walks every segment of a TourPath, summing and comparing per-segment figures while
 * skipping pause segments and segments with one coordinate or fewer. It writes the results over a
 * copy of an earlier summary, so cut times and unknown JSON fields carry over. Getters turn
 * non-finite optional values into null so that they are left out of serialized output.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.AscentDescent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary {

    private final double mAscent;

    private final double mDescent;

    private final double mLength;

    /**
     * Distance over non-pause, non-empty segments; the constructor replaces a zero or negative
     * value with mLength.
     */
    private final double mTrackDistance;

    private final double mDuration;

    /**
     * Optional statistics where null means unknown; the getters below also report NaN or infinite
     * values as null.
     */
    private final Double mMinAltitude;

    private final Double mMaxAltitude;

    private final Double mMaxSpeed;

    private final Double mAverageSpeed;

    private final Double mMovingTime;

    private final Long mCutStartTime;

    private final Long mCutEndTime;

    /**
     * Unknown JSON properties; the constructor stores null rather than an empty map when there are
     * none.
     */
    private final Map<String, Object> mAdditionalFields;

    public double getAscent() {
        return mAscent;
    }

    public double getDescent() {
        return mDescent;
    }

    public double getLength() {
        return mLength;
    }

    public double getTrackDistance() {
        return mTrackDistance;
    }

    public double getDuration() {
        return mDuration;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMinAltitude() {
        // Returns the value only when it is present and finite, so NaN or infinity becomes null
        // and NON_NULL drops the property from JSON.
        return mMinAltitude != null && !mMinAltitude.isNaN() && !mMinAltitude.isInfinite() ? mMinAltitude : null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxAltitude() {
        return mMaxAltitude != null && !mMaxAltitude.isNaN() && !mMaxAltitude.isInfinite() ? mMaxAltitude : null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMaxSpeed() {
        return mMaxSpeed != null && !mMaxSpeed.isNaN() && !mMaxSpeed.isInfinite() ? mMaxSpeed : null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAverageSpeed() {
        // This filter matters for paths with no valid segments, where from computes 0.0 / 0 and
        // stores NaN as the average.
        return mAverageSpeed != null && !mAverageSpeed.isNaN() && !mAverageSpeed.isInfinite() ? mAverageSpeed : null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getMovingTime() {
        return mMovingTime != null && !mMovingTime.isNaN() && !mMovingTime.isInfinite() ? mMovingTime : null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutStartTime() {
        // The from method never computes cut times; they come only from the old summary's builder
        // or from a direct builder call.
        return mCutStartTime;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Long getCutEndTime() {
        return mCutEndTime;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // Falls back to a fresh empty map when none is stored, so callers never get null, but
        // changes made to that fallback map are not kept.
        return mAdditionalFields != null ? mAdditionalFields : new HashMap<>();
    }

    /**
     * Looks up an extra property captured by the builder's any-setter; returns null when the key
     * is absent or no extras exist.
     */
    public Object get(String key) {
        return getAdditionalFields().get(key);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded with this summary's values, including its own copy of the
     * additional fields.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns an updated {@link TourPathSummary} according to the path modifications.
     *
     * @param tourPath The tour path
     * @param oldSummary The old summary for additional information not derived from the tour path or null if no old summary exists
     * @return The updated summary
     */
    public static TourPathSummary from(TourPath tourPath, TourPathSummary oldSummary) {
        // All five totals start at zero, so a path with no segments yields zeros, and the
        // constructor then replaces the zero track distance with the length, which is also zero.
        double ascent = 0;
        double descent = 0;
        double length = 0;
        double trackDistance = 0;
        double duration = 0;

        boolean isGpx = false;
        // For GPX input, ascent and descent come from the joined coordinates of the whole path,
        // read as ascent at index 0 and descent at index 1. The loop below then skips adding
        // per-segment values.
        if (tourPath.getMeta() != null && tourPath.getMeta().getInputType() == InputType.GPX) {
            isGpx = true;

            double[] ascentDescent = AscentDescent.calculateFor(tourPath.asGeoJson().joinedCoordinates());
            ascent = ascentDescent[0];
            descent = ascentDescent[1];
        }

        // Optional results stay null until some segment supplies a value, so when segments report
        // none the result stays unknown.
        Double minAltitude = null;
        Double maxAltitude = null;
        Double maxSpeed = null;
        List<Double> averageSpeeds = new ArrayList<>();
        List<Double> movingTimes = new ArrayList<>();

        int ignoredSegments = 0;
        int pauseSegments = 0;

        for (Segment segment : tourPath.getSegments()) {
            // Length and duration include pause and empty segments, unlike every total accumulated
            // after the two skips below.
            length += segment.getLength();
            duration += segment.getDuration();

            // Ignore pauses for the rest of this algorithm
            if (segment.getMeta() != null && segment.getMeta().isPauseSegment()) {
                pauseSegments++;
                continue;
            }

            // Ignore empty segments for the rest of this algorithm
            if (segment.getMain() != null && segment.getMain().joinedCoordinates().size() <= 1) {
                ignoredSegments++;
                continue;
            }

            // Example: a 1000 m segment plus a 200 m pause gives length 1200 but trackDistance
            // 1000.
            trackDistance += segment.getLength();

            if (!isGpx) {
                ascent += segment.getAscent();
                descent += segment.getDescent();
            }

            Double segmentMinAltitude = segment.getMinAltitude();
            if (segmentMinAltitude != null) {
                // Min and max are folded across segments, with the first non-null value as the
                // starting point, so segments without altitude or speed data are skipped.
                minAltitude = minAltitude != null ? Math.min(segmentMinAltitude, minAltitude) : segmentMinAltitude;
            }

            Double segmentMaxAltitude = segment.getMaxAltitude();
            if (segmentMaxAltitude != null) {
                maxAltitude = maxAltitude != null ? Math.max(segmentMaxAltitude, maxAltitude) : segmentMaxAltitude;
            }

            Double segmentMaxSpeed = segment.getMaxSpeed();
            if (segmentMaxSpeed != null) {
                maxSpeed = maxSpeed != null ? Math.max(segmentMaxSpeed, maxSpeed) : segmentMaxSpeed;
            }

            Double segmentAverageSpeed = segment.getAverageSpeed();
            if (segmentAverageSpeed != null) {
                averageSpeeds.add(segmentAverageSpeed);
            }

            Double segmentMovingTime = segment.getMovingTime();
            if (segmentMovingTime != null) {
                movingTimes.add(segmentMovingTime);
            }
        }

        // Counts the segments that passed both skips; average speed and moving time are only
        // produced when each such segment supplied its value.
        int validSegments = tourPath.getSegments().size() - pauseSegments - ignoredSegments;

        Double averageSpeed = null;
        // The average is unweighted across segments: averages of 10 and 20 give 15 whatever the
        // segment lengths. With no valid segments, the empty list passes this check and the
        // division yields NaN.
        if (averageSpeeds.size() >= validSegments) {
            Double average = 0.0;
            for (Double segmentAverageSpeed : averageSpeeds) {
                average += segmentAverageSpeed;
            }
            averageSpeed = average / averageSpeeds.size();
        }

        Double movingTime = null;
        // With no valid segments this yields 0.0 rather than null, because an empty sum passes the
        // same size check.
        if (movingTimes.size() >= validSegments) {
            movingTime = 0.0;
            for (Double segmentMovingTime : movingTimes) {
                movingTime += segmentMovingTime;
            }
        }

        // Reusing the old summary's builder keeps its cut times and additional fields, while every
        // computed value below is overwritten, with null where this path gave none.
        Builder summaryBuilder = oldSummary != null ? oldSummary.newBuilder() : builder();

        return summaryBuilder.ascent(ascent)
                .descent(descent)
                .length(length)
                .trackDistance(trackDistance)
                .duration(duration)
                .minAltitude(minAltitude)
                .maxAltitude(maxAltitude)
                .maxSpeed(maxSpeed)
                .movingTime(movingTime)
                .averageSpeed(averageSpeed)
                .build();
    }

    private TourPathSummary(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mLength = builder.mLength;
        // A zero or negative track distance falls back to the full length, so a summary
        // deserialized without trackDistance reports its length.
        mTrackDistance = builder.mTrackDistance <= 0 ? builder.mLength : builder.mTrackDistance;
        mDuration = builder.mDuration;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mMaxSpeed = builder.mMaxSpeed;
        mAverageSpeed = builder.mAverageSpeed;
        mMovingTime = builder.mMovingTime;
        mCutStartTime = builder.mCutStartTime;
        mCutEndTime = builder.mCutEndTime;
        // Empty extras are stored as null and non-empty ones are copied, so later set calls on the
        // builder cannot change this instance.
        mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty() ? new HashMap<>(builder.mAdditionalFields) : null;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private double mAscent;

        private double mDescent;

        private double mLength;

        private double mTrackDistance;

        private double mDuration;

        private Double mMinAltitude;

        private Double mMaxAltitude;

        private Double mMaxSpeed;

        private Double mAverageSpeed;

        private Double mMovingTime;

        private Long mCutStartTime;

        private Long mCutEndTime;

        protected Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        public Builder(TourPathSummary tourPathSummary) {
            this.mAscent = tourPathSummary.mAscent;
            this.mDescent = tourPathSummary.mDescent;
            this.mLength = tourPathSummary.mLength;
            this.mTrackDistance = tourPathSummary.mTrackDistance;
            this.mDuration = tourPathSummary.mDuration;
            this.mMinAltitude = tourPathSummary.mMinAltitude;
            this.mMaxAltitude = tourPathSummary.mMaxAltitude;
            this.mMaxSpeed = tourPathSummary.mMaxSpeed;
            this.mAverageSpeed = tourPathSummary.mAverageSpeed;
            this.mMovingTime = tourPathSummary.mMovingTime;
            this.mCutStartTime = tourPathSummary.mCutStartTime;
            this.mCutEndTime = tourPathSummary.mCutEndTime;
            // Copying the map means edits through set do not touch the source summary's extras.
            this.mAdditionalFields = tourPathSummary.mAdditionalFields != null && !tourPathSummary.mAdditionalFields.isEmpty() ? new HashMap<>(tourPathSummary.mAdditionalFields) : null;
        }

        @JsonProperty("ascent")
        public Builder ascent(double ascent) {
            this.mAscent = ascent;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(double descent) {
            this.mDescent = descent;
            return this;
        }

        @JsonProperty("length")
        public Builder length(double length) {
            this.mLength = length;
            return this;
        }

        @JsonProperty("trackDistance")
        public Builder trackDistance(double trackDistance) {
            this.mTrackDistance = trackDistance;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(double duration) {
            this.mDuration = duration;
            return this;
        }

        @JsonProperty("minAltitude")
        public Builder minAltitude(Double minAltitude) {
            this.mMinAltitude = minAltitude;
            return this;
        }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(Double maxAltitude) {
            this.mMaxAltitude = maxAltitude;
            return this;
        }

        @JsonProperty("maxSpeed")
        public Builder maxSpeed(Double maxSpeed) {
            this.mMaxSpeed = maxSpeed;
            return this;
        }

        @JsonProperty("averageSpeed")
        public Builder averageSpeed(Double averageSpeed) {
            this.mAverageSpeed = averageSpeed;
            return this;
        }

        @JsonProperty("movingTime")
        public Builder movingTime(Double movingTime) {
            this.mMovingTime = movingTime;
            return this;
        }

        @JsonProperty("cutStartTime")
        public Builder cutStartTime(Long cutStartTime) {
            this.mCutStartTime = cutStartTime;
            return this;
        }

        @JsonProperty("cutEndTime")
        public Builder cutEndTime(Long cutEndTime) {
            this.mCutEndTime = cutEndTime;
            return this;
        }

        /**
         * Sets an additional field, or removes it if the value is null.
         *
         * @param name A key for the value
         * @param value The value to set
         * @return The builder
         */
        @JsonAnySetter
        public Builder set(String name, Object value) {
            // The map is created lazily, so a builder that never receives extras keeps it null.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }
            // A null value removes the key, so a property explicitly given as null is dropped
            // rather than stored.
            if (value == null) {
                mAdditionalFields.remove(name);
            }
            else {
                mAdditionalFields.put(name, value);
            }
            return this;
        }

        /**
         * Each call creates a new instance from the current state, so one builder can produce
         * several summaries.
         */
        public TourPathSummary build() {
            return new TourPathSummary(this);
        }

    }

}
