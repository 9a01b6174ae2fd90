/*
 * A single consent switch with a key, a title, the current on or off value, a flag for whether the
 * user has chosen, and messages for switching on and off. Jackson builds it through the nested
 * Builder. A setting passed to the updateConsentSetting methods of ConsentAttribute,
 * ConsentSection and ConsentOption travels down that tree and replaces every stored setting with
 * an equal key. isValid() asks only for a key, the one field that matching reads.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Validity covers only the key, so a setting with a null title or null messages still counts as
 * valid.
 */
@JsonDeserialize(
    builder = ConsentSetting.Builder.class
)
public class ConsentSetting implements Validatable {

    // Known consent setting keys

    public static final String CONSENT_SETTING_KEY_AUTO_PUBLISH_TRACKS = "consent.privacy.autoPublishTracks";

    private final String mTitle;

    private final String mKey;

    /**
     * Primitive, so a builder that never receives value yields false.
     */
    private final boolean mValue;

    /**
     * Kept apart from mValue: a setting can hold value false while userHasChosen is either true or
     * false.
     */
    private final boolean mUserHasChosen;

    /**
     * One message per direction of change; both are copied like the other fields and may be null.
     */
    private final String mChangeToOnMessage;

    private final String mChangeToOffMessage;

    public static Builder builder() {
        return new Builder();
    }

    public static String readChangeToOffMessage(ConsentSetting setting) {
        return setting.mChangeToOffMessage;
    }

    public static String readChangeToOnMessage(ConsentSetting setting) {
        return setting.mChangeToOnMessage;
    }

    public static String readKey(ConsentSetting setting) {
        return setting.mKey;
    }

    public static String readTitle(ConsentSetting setting) {
        return setting.mTitle;
    }

    public static boolean readUserHasChosen(ConsentSetting setting) {
        return setting.mUserHasChosen;
    }

    public static boolean readValue(ConsentSetting setting) {
        return setting.mValue;
    }

    private ConsentSetting(Builder builder) {

        mTitle = Builder.readTitle(builder);
        mKey = Builder.readKey(builder);
        mValue = Builder.readValue(builder);
        mUserHasChosen = Builder.readUserHasChosen(builder);
        mChangeToOnMessage = Builder.readChangeToOnMessage(builder);
        mChangeToOffMessage = Builder.readChangeToOffMessage(builder);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getChangeToOffMessage() {
        return mChangeToOffMessage;
    }

    public String getChangeToOnMessage() {
        return mChangeToOnMessage;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean getUserHasChosen() {
        return mUserHasChosen;
    }

    public boolean getValue() {
        return mValue;
    }

    // Custom methods

    @Override
    public boolean isValid() {
        // ConsentOption.Builder calls equals on getKey() of each stored setting, so a setting that
        // passes this check can be compared there without a NullPointerException.
        return mKey != null;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mKey;

        private boolean mValue;

        private boolean mUserHasChosen;

        private String mChangeToOnMessage;

        private String mChangeToOffMessage;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(): all six fields are taken from the object, so
         * changing only value and rebuilding keeps the same key, which lets the result replace the
         * original in ConsentOption's update.
         */
        public Builder(ConsentSetting object) {

            mTitle = ConsentSetting.readTitle(object);
            mKey = ConsentSetting.readKey(object);
            mValue = ConsentSetting.readValue(object);
            mUserHasChosen = ConsentSetting.readUserHasChosen(object);
            mChangeToOnMessage = ConsentSetting.readChangeToOnMessage(object);
            mChangeToOffMessage = ConsentSetting.readChangeToOffMessage(object);
        }

        public static String readChangeToOffMessage(Builder builder) {
            return builder.mChangeToOffMessage;
        }

        public static String readChangeToOnMessage(Builder builder) {
            return builder.mChangeToOnMessage;
        }

        public static String readKey(Builder builder) {
            return builder.mKey;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        public static boolean readUserHasChosen(Builder builder) {
            return builder.mUserHasChosen;
        }

        public static boolean readValue(Builder builder) {
            return builder.mValue;
        }

        /**
         * No validation runs here; a setting without a key is still built, and only isValid()
         * reports it.
         */
        public ConsentSetting build() {
            return new ConsentSetting(this);
        }

        @JsonProperty("changeToOffMessage")
        public Builder changeToOffMessage(String changeToOffMessage) {
            mChangeToOffMessage = changeToOffMessage;
            return this;
        }

        @JsonProperty("changeToOnMessage")
        public Builder changeToOnMessage(String changeToOnMessage) {
            mChangeToOnMessage = changeToOnMessage;
            return this;
        }

        @JsonProperty("key")
        public Builder key(String key) {
            mKey = key;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Takes a primitive boolean, unlike ConnectedAccount.Builder.isConnected, which takes a
         * Boolean and turns null into false.
         */
        @JsonProperty("userHasChosen")
        public Builder userHasChosen(boolean userHasChosen) {
            mUserHasChosen = userHasChosen;
            return this;
        }

        @JsonProperty("value")
        public Builder value(boolean value) {
            mValue = value;
            return this;
        }

    }

}
