/*
 * An option with a title, a description and a list of ConsentSetting entries, deserialized through
 * the nested Builder. Its Builder's updateConsentSetting is the step where a new setting replaces
 * an old one, matched by key. ConsentSection calls it for every option it holds.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(
    builder = ConsentOption.Builder.class
)
public class ConsentOption {

    private final String mTitle;

    private final String mDescription;

    private final List<ConsentSetting> mSettings;

    public static Builder builder() {
        return new Builder();
    }

    public static String readDescription(ConsentOption option) {
        return option.mDescription;
    }

    public static List readSettings(ConsentOption option) {
        return option.mSettings;
    }

    public static String readTitle(ConsentOption option) {
        return option.mTitle;
    }

    private ConsentOption(Builder builder) {

        mTitle = Builder.readTitle(builder);
        mDescription = Builder.readDescription(builder);
        mSettings = CollectionUtils.safeCopy(Builder.readSettings(builder));
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getDescription() {
        return mDescription;
    }

    public List<ConsentSetting> getSettings() {
        return mSettings;
    }

    public String getTitle() {
        return mTitle;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mDescription;

        private List<ConsentSetting> mSettings;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(), which ConsentSection.Builder.updateConsentSetting
         * calls for each option before settings are replaced here.
         */
        public Builder(ConsentOption object) {

            mTitle = ConsentOption.readTitle(object);
            mDescription = ConsentOption.readDescription(object);
            mSettings = CollectionUtils.safeCopy(ConsentOption.readSettings(object));
        }

        public static String readDescription(Builder builder) {
            return builder.mDescription;
        }

        public static List readSettings(Builder builder) {
            return builder.mSettings;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        public ConsentOption build() {
            return new ConsentOption(this);
        }

        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        @JsonProperty("settings")
        public Builder settings(List<ConsentSetting> settings) {
            mSettings = settings;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        // Custom builder methods

        public Builder updateConsentSetting(ConsentSetting consentSetting) {
            // A null settings list stays null and nothing is replaced.
            if (mSettings != null) {
                List<ConsentSetting> newSettings = new ArrayList<>();
                // Builds a new list in the original order instead of editing the old one. Example:
                // settings with keys a and b, updated with a setting of key b, become the old a
                // followed by the given setting. With key c, the new list holds the same two
                // settings as before.
                for (ConsentSetting setting : mSettings) {
                    // Every entry whose key matches is replaced, so duplicate keys all receive the
                    // new setting. A stored setting with a null key throws NullPointerException
                    // here, while a null key on the argument matches nothing.
                    if (setting.getKey().equals(consentSetting.getKey())) {
                        newSettings.add(consentSetting);
                    } else {
                        newSettings.add(setting);
                    }
                }
                mSettings = newSettings;
            }

            return this;
        }

    }

}
