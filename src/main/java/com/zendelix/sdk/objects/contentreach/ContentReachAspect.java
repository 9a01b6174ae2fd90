package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * The reach count for a single aspect.
 */
@JsonDeserialize(builder = ContentReachAspect.Builder.class)
public class ContentReachAspect implements Validatable {

    private final String mName;
    private final int mCount;
    private final OoiType mType;
    private final String mId;
    private final String mTimestamp;
    private final ObjectNode mPayload;

    /**
     * Builder for {@link ContentReachAspect}.
     */
    public static final class Builder {

        private String mName;
        private int mCount;
        private OoiType mType;
        private String mId;
        private String mTimestamp;
        private ObjectNode mPayload;

        public Builder() {
        }

        /**
         * The payload node is shared with the sample, not copied, so changing it affects both
         * objects.
         */
        public Builder(ContentReachAspect sample) {
            mName = sample.mName;
            mCount = sample.mCount;

            mType = sample.mType;
            mId = sample.mId;
            mTimestamp = sample.mTimestamp;
            mPayload = sample.mPayload;
        }

        /**
         * @see ContentReachAspect#getName()
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * @see ContentReachAspect#getName()
         */
        public Builder name(Aspect name) {
            // Stores the raw wire name of the Aspect, so typed and custom names end up in the same
            // field.
            mName = name.mRawValue;
            return this;
        }

        /**
         * @see ContentReachAspect#getCount()
         */
        @JsonProperty("count")
        public Builder count(int count) {
            mCount = count;
            return this;
        }

        /**
         * @see ContentReachAspect#getType()
         */
        @JsonProperty("type")
        public Builder type(OoiType type) {
            mType = type;
            return this;
        }

        /**
         * @see ContentReachAspect#getId()
         */
        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        /**
         * @see ContentReachAspect#getTimestamp()
         */
        @JsonProperty("timestamp")
        public Builder timestamp(String timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        /**
         * @see ContentReachAspect#getSecondsAgo()
         */
        @JsonProperty("secondsAgo")
        public Builder secondsAgo(int secondsAgo) {
            // Converts the relative age into an absolute timestamp when the value is read, e.g.
            // secondsAgo 90 yields now minus 90000 ms. Later reads then measure from that fixed
            // moment.
            final long millis = TimeUnit.SECONDS.toMillis(secondsAgo);
            // Overwrites any timestamp set earlier; when both timestamp and secondsAgo are given,
            // the one applied last wins.
            mTimestamp = TimestampUtils.iso8601Timestamp(System.currentTimeMillis() - millis);
            return this;
        }

        /**
         * @see ContentReachAspect#getPayload()
         */
        @JsonProperty("payload")
        public Builder payload(ObjectNode payload) {
            mPayload = payload;
            return this;
        }

        /**
         * @return An immutable {@link ContentReachAspect} instance
         */
        public ContentReachAspect build() {
            return new ContentReachAspect(this);
        }
    }

    /**
     * @return A new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public ContentReachAspect(Builder builder) {
        mName = builder.mName;
        mCount = builder.mCount;

        mType = builder.mType;
        mId = builder.mId;
        mTimestamp = builder.mTimestamp;
        mPayload = builder.mPayload;
    }

    /**
     * @return The {@link Aspect} (or a custom one) for this reach
     */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    /**
     * @return The count of reaches for this {@link #getName()}
     */
    @JsonProperty("count")
    public int getCount() {
        return mCount;
    }

    /**
     * @return An optional {@link OoiType}
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("type")
    public OoiType getType() {
        return mType;
    }

    /**
     * @return An optional id of the respective OOI
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /**
     * @return The timestamp of this aspect in ISO 8601 format
     */
    @JsonIgnore
    public String getTimestamp() {
        // Left out of JSON; the timestamp is written as secondsAgo instead and turned back into a
        // timestamp when read.
        return mTimestamp;
    }

    /**
     * @return The seconds elapsed since the timestamp of this aspect
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("secondsAgo")
    public Integer getSecondsAgo() {
        // With no timestamp, secondsAgo is null and is then left out of the JSON output.
        if (mTimestamp == null) {
            return null;
        }

        // A timestamp in the future is clamped to zero elapsed time, so the result is never
        // negative.
        final long millisAgo = Math.max(0, System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mTimestamp));
        // Adding 500 ms before truncating rounds to the nearest second, e.g. 1499 ms gives 1 and
        // 1500 ms gives 2. The int cast overflows for ages beyond about 68 years.
        return (int)TimeUnit.MILLISECONDS.toSeconds(millisAgo + 500); // fake-rounding
    }

    /**
     * @return An optional payload
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("payload")
    public ObjectNode getPayload() {
        return mPayload;
    }

    @Override
    public boolean isValid() {
        // A count of zero or less counts as invalid, which includes the default 0 when "count" is
        // missing.
        return mName != null &&
               mCount > 0;
    }

    /**
     * Creates a builder prefilled with the properties of this {@link ContentReachAspect}.
     *
     * @return A new Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }
}
