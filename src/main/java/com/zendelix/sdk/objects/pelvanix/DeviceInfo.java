package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Additional info about the device.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo {

    /**
     * New builder for {@link DeviceInfo} objects.
     */
    public static final class Builder {
        private String mName;

        private String mModel;

        private String mVersion;

        private String mAppVersion;

        private String mExternalId;

        /**
         * Builds an empty new device info.
         */
        public Builder() {}

        /**
         * Convenience method to copy all properties from the given {@link DeviceInfo}.
         */
        public Builder(DeviceInfo deviceInfo) {
            // Every field is a string, so this copy shares no mutable state with the source.
            this.mName = deviceInfo.getName();
            this.mModel = deviceInfo.getModel();
            this.mVersion = deviceInfo.getVersion();
            this.mAppVersion = deviceInfo.getAppVersion();
            this.mExternalId = deviceInfo.getExternalId();
        }

        /**
         * @see DeviceInfo#getAppVersion()
         */
        @JsonProperty("appVersion")
        public Builder appVersion(String appVersion) {
            mAppVersion = appVersion;
            return this;
        }

        /**
         * Builds the device info.
         */
        public DeviceInfo build() {
            // Performs no checks; all fields may be null.
            return new DeviceInfo(this);
        }

        /**
         * @see DeviceInfo#getExternalId()
         */
        @JsonProperty("externalId")
        public Builder externalId(String externalId) {
            mExternalId = externalId;
            return this;
        }

        /**
         * @see DeviceInfo#getModel()
         */
        @JsonProperty("model")
        public Builder model(String model) {
            mModel = model;
            return this;
        }

        /**
         * @see DeviceInfo#getName()
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * @see DeviceInfo#getVersion()
         */
        @JsonProperty("version")
        public Builder version(String version) {
            mVersion = version;
            return this;
        }
    }

    private final String mName;

    private final String mModel;

    private final String mVersion;

    private final String mAppVersion;

    private final String mExternalId;

    /**
     * Convenience constructor to copy all properties from the given builder.
     */
    private DeviceInfo(Builder builder) {
        // Fields are final and set only here, so an instance never changes after it is built.
        mName = builder.mName;
        mModel = builder.mModel;
        mVersion = builder.mVersion;
        mAppVersion = builder.mAppVersion;
        mExternalId = builder.mExternalId;
    }

    /**
     * Starts with every field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return optional
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * @return optional
     */
    public String getExternalId() {
        return mExternalId;
    }

    /**
     * @return optional
     */
    public String getModel() {
        return mModel;
    }

    /**
     * @return optional
     */
    public String getName() {
        return mName;
    }

    /**
     * @return optional
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns a new builder with the current values of this instance.
     */
    public Builder newBuilder() {
        // Changes made through the returned builder leave this instance untouched.
        return new Builder(this);
    }
}
