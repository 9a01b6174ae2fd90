/*
 * Holds one message with a position, speed, course, accuracy, battery level, device details and
 * timestamps as an immutable value. A Builder collects the fields, either set by hand or filled by
 * Jackson, which the class-level JsonDeserialize points at the builder and whose JsonProperty
 * setters map each JSON key. build() copies the builder's fields into the final fields, and
 * newBuilder() goes the other way so a message can be edited into a new one. Null fields are left
 * out when serializing. Two getters turn the stored ISO 8601 strings into seconds relative to the
 * system clock, so their results change from call to call.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Messages for the "buddy beacon" feature.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = PelvaNixMessage.Builder.class)
public class PelvaNixMessage {

    /**
     * New builder for {@link PelvaNixMessage} objects.
     */
    public static final class Builder {
        /**
         * A primitive, so a builder that never receives this key yields false, while every other
         * field stays null when unset.
         */
        private boolean mIsSharingHistory;

        private ApiLocation mPoint;

        private Buddy mBuddy;

        private DeviceInfo mDeviceInfo;

        /**
         * Boxed types let an absent value stay null, so the class-level NON_NULL rule leaves it
         * out of the JSON instead of writing 0.
         */
        private Integer mBatteryPercent;

        private Double mSpeed;

        private Double mCourse;

        private Double mAccuracy;

        private GeoJson mGeoJson;

        /**
         * Both timestamps are kept as the raw strings received; they are only parsed on demand by
         * getSecondsAgo and getExpectNext.
         */
        private String mMessageDateTime;

        private String mExpectNextDateTime;

        /**
         * Builds an empty new message.
         */
        public Builder() {}

        /**
         * Convenience method to copy all properties from the given {@link PelvaNixMessage}.
         */
        public Builder(PelvaNixMessage message) {
            // Only references are copied, so the builder and the source message share the same
            // ApiLocation, Buddy, DeviceInfo and GeoJson instances.
            this.mIsSharingHistory = message.isSharingHistory();
            this.mPoint = message.getPoint();
            this.mBuddy = message.getBuddy();
            this.mDeviceInfo = message.getDeviceInfo();
            this.mBatteryPercent = message.getBatteryPercent();
            this.mSpeed = message.getSpeed();
            this.mCourse = message.getCourse();
            this.mAccuracy = message.getAccuracy();
            this.mGeoJson = message.getGeoJson();
            this.mMessageDateTime = message.getMessageDateTime();
            this.mExpectNextDateTime = message.getExpectNextDateTime();
        }

        /**
         * @see PelvaNixMessage#getAccuracy()
         */
        @JsonProperty("accuracy")
        public Builder accuracy(Double accuracy) {
            mAccuracy = accuracy;
            return this;
        }

        /**
         * @see PelvaNixMessage#getBatteryPercent()
         */
        @JsonProperty("batteryPercent")
        public Builder batteryPercent(Integer batteryPercent) {
            mBatteryPercent = batteryPercent;
            return this;
        }

        /**
         * @see PelvaNixMessage#getBuddy()
         */
        @JsonProperty("buddy")
        public Builder buddy(Buddy buddy) {
            mBuddy = buddy;
            return this;
        }

        /**
         * Builds the message.
         */
        public PelvaNixMessage build() {
            // No validation happens here; a message with every field null can be built.
            return new PelvaNixMessage(this);
        }

        /**
         * @see PelvaNixMessage#getCourse()
         */
        @JsonProperty("course")
        public Builder course(Double course) {
            mCourse = course;
            return this;
        }

        /**
         * @see PelvaNixMessage#getDeviceInfo()
         */
        @JsonProperty("deviceInfo")
        public Builder deviceInfo(DeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;
            return this;
        }

        /**
         * @see PelvaNixMessage#getExpectNextDateTime()
         */
        @JsonProperty("expectNextDateTime")
        public Builder expectNextDateTime(String expectNextDateTime) {
            mExpectNextDateTime = expectNextDateTime;
            return this;
        }

        /**
         * @see PelvaNixMessage#getGeoJson()
         */
        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) {
            mGeoJson = geoJson;
            return this;
        }

        /**
         * @see PelvaNixMessage#isSharingHistory()
         */
        @JsonProperty("isSharingHistory")
        public Builder isSharingHistory(boolean isSharingHistory) {
            mIsSharingHistory = isSharingHistory;
            return this;
        }

        /**
         * @see PelvaNixMessage#getMessageDateTime()
         */
        @JsonProperty("messageDateTime")
        public Builder messageDateTime(String messageDateTime) {
            mMessageDateTime = messageDateTime;
            return this;
        }

        /**
         * @see PelvaNixMessage#getPoint()
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        /**
         * @see PelvaNixMessage#getSpeed()
         */
        @JsonProperty("speed")
        public Builder speed(Double speed) {
            mSpeed = speed;
            return this;
        }
    }

    private final boolean mIsSharingHistory;

    private final ApiLocation mPoint;

    private final Buddy mBuddy;

    private final DeviceInfo mDeviceInfo;

    private final Integer mBatteryPercent;

    private final Double mSpeed;

    private final Double mCourse;

    private final Double mAccuracy;

    private final GeoJson mGeoJson;

    private final String mMessageDateTime;

    private final String mExpectNextDateTime;

    /**
     * Convenience constructor to copy all properties from the given builder.
     */
    private PelvaNixMessage(Builder builder) {
        // Later setter calls on the builder replace its fields, so they do not change a message
        // already built, though referenced objects stay shared.
        mIsSharingHistory = builder.mIsSharingHistory;
        mPoint = builder.mPoint;
        mBuddy = builder.mBuddy;
        mDeviceInfo = builder.mDeviceInfo;
        mBatteryPercent = builder.mBatteryPercent;
        mSpeed = builder.mSpeed;
        mCourse = builder.mCourse;
        mAccuracy = builder.mAccuracy;
        mGeoJson = builder.mGeoJson;
        mMessageDateTime = builder.mMessageDateTime;
        mExpectNextDateTime = builder.mExpectNextDateTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return optional
     */
    public Double getAccuracy() {
        return mAccuracy;
    }

    /**
     * @return optional
     */
    public Integer getBatteryPercent() {
        return mBatteryPercent;
    }

    /**
     * @return optional
     */
    public Buddy getBuddy() {
        return mBuddy;
    }

    /**
     * @return optional
     */
    public Double getCourse() {
        return mCourse;
    }

    /**
     * @return optional
     */
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Calculates how many seconds (rounded, never negative) remain until the next message is expected
     */
    public Integer getExpectNext() {
        // Returns null rather than 0 so that an unknown expectation stays distinct from one that
        // is due now.
        if (mExpectNextDateTime == null) {
            return null;
        }

        // A deadline already in the past is clamped to 0 milliseconds. Adding 500 before the
        // truncating toSeconds rounds to the nearest second: 1,400 ms becomes 1,900 and gives 1
        // second, while 1,600 ms becomes 2,100 and gives 2 seconds.
        long millis = Math.max(0, TimestampUtils.millisFromIso8601Timestamp(mExpectNextDateTime) - System.currentTimeMillis());
        return (int) TimeUnit.MILLISECONDS.toSeconds(millis + 500);
    }

    /**
     * @return optional
     */
    public String getExpectNextDateTime() {
        return mExpectNextDateTime;
    }

    /**
     * @return optional
     */
    public GeoJson getGeoJson() {
        return mGeoJson;
    }

    /**
     * @return optional
     */
    public String getMessageDateTime() {
        return mMessageDateTime;
    }

    /**
     * @return optional
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Returns the seconds since this message has been created
     */
    public Integer getSecondsAgo() {
        // A missing creation time gives null instead of an age.
        if (mMessageDateTime == null) {
            return null;
        }

        // Unlike getExpectNext this neither clamps nor rounds: toSeconds truncates toward zero, so
        // 2,999 ms gives 2 seconds, and a timestamp later than the local clock gives a negative
        // result, for example -1,500 ms gives -1.
        long millis = System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mMessageDateTime);
        return (int) TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    /**
     * @return optional
     */
    public Double getSpeed() {
        return mSpeed;
    }

    /**
     * @return optional. Default: false
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("isSharingHistory")
    public boolean isSharingHistory() {
        // NON_DEFAULT on this getter leaves false out of the serialized JSON; when the key is
        // absent, reading it back falls to the builder's default of false, so the value survives
        // the round trip.
        return mIsSharingHistory;
    }

    /**
     * Returns a new builder with the current values of this instance.
     */
    public Builder newBuilder() {
        // Calling build() on the returned builder without changes gives a message with the same
        // field values and the same shared references.
        return new Builder(this);
    }
}
