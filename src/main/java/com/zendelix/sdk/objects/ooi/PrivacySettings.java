/*
 * Stores two boolean flags immutably and maps them to and from JSON under the keys
 * "isSearchableProfile" and "hasAcceptedDataTransfer". Jackson reads through the Builder's
 * annotated setters and then build(), which passes null as the marker to reach the private
 * constructor. newBuilder() copies an instance back into a Builder so one flag can be changed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PrivacySettings.Builder.class)
public class PrivacySettings {

    /**
     * Both flags default to false when the JSON key is missing or the builder setter is never
     * called.
     */
    private final boolean mIsSearchableProfile;
    private final boolean mHasAcceptedDataTransfer;

    // The marker argument is unused; this only delegates to the private constructor.
    public PrivacySettings(final Builder builder, final PrivacySettingsAccessMarker marker) {
        this(builder);
    }

    public static boolean hasAcceptedDataTransferOf(final PrivacySettings privacySettings) {
        return privacySettings.mHasAcceptedDataTransfer;
    }

    public static boolean isSearchableProfileOf(final PrivacySettings privacySettings) {
        return privacySettings.mIsSearchableProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Without the annotation Jackson would not detect this method as a property, since its name
     * has neither a get nor an is prefix.
     */
    @JsonProperty("hasAcceptedDataTransfer")
    public boolean hasAcceptedDataTransfer() {
        return mHasAcceptedDataTransfer;
    }

    /**
     * Jackson's default for an is-getter would drop the prefix and write "searchableProfile"; the
     * annotation keeps "isSearchableProfile" so output matches the builder key.
     */
    @JsonProperty("isSearchableProfile")
    public boolean isSearchableProfile() {
        return mIsSearchableProfile;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private PrivacySettings(final Builder builder) {
        this.mIsSearchableProfile = Builder.isSearchableProfileOf(builder);
        this.mHasAcceptedDataTransfer = Builder.hasAcceptedDataTransferOf(builder);
    }

    public static final class Builder {

        private boolean mIsSearchableProfile;
        private boolean mHasAcceptedDataTransfer;

        public Builder() {}

        public Builder(PrivacySettings source) {
            // A null source throws NullPointerException here.
            this.mIsSearchableProfile = PrivacySettings.isSearchableProfileOf(source);
            this.mHasAcceptedDataTransfer = PrivacySettings.hasAcceptedDataTransferOf(source);
        }

        public static boolean hasAcceptedDataTransferOf(final Builder builder) {
            return builder.mHasAcceptedDataTransfer;
        }

        public static boolean isSearchableProfileOf(final Builder builder) {
            return builder.mIsSearchableProfile;
        }

        public PrivacySettings build() {
            return new PrivacySettings(this, null);
        }

        @JsonProperty("hasAcceptedDataTransfer")
        public Builder hasAcceptedDataTransfer(final boolean hasAcceptedDataTransfer) {
            this.mHasAcceptedDataTransfer = hasAcceptedDataTransfer;
            return this;
        }

        @JsonProperty("isSearchableProfile")
        public Builder isSearchableProfile(final boolean isSearchableProfile) {
            this.mIsSearchableProfile = isSearchableProfile;
            return this;
        }
    }

}
