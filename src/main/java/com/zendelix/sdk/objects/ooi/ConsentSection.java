/*
 * Middle level of the consent tree: a section with a title, a description and a list of
 * ConsentOption values, deserialized through the nested Builder. Its Builder's
 * updateConsentSetting only passes the setting down. Each option is copied with newBuilder(),
 * updated by key inside ConsentOption.Builder and rebuilt, and the new list replaces the old one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(
    builder = ConsentSection.Builder.class
)
public class ConsentSection {

    private final String mTitle;

    private final String mDescription;

    private final List<ConsentOption> mOptions;

    public static Builder builder() {
        return new Builder();
    }

    public static String readDescription(ConsentSection section) {
        return section.mDescription;
    }

    public static List readOptions(ConsentSection section) {
        return section.mOptions;
    }

    public static String readTitle(ConsentSection section) {
        return section.mTitle;
    }

    /**
     * CollectionUtils.safeCopy is applied to the options both here and in the Builder copy
     * constructor, so each path from builder to object, or back, goes through it.
     */
    private ConsentSection(Builder builder) {

        mTitle = Builder.readTitle(builder);
        mDescription = Builder.readDescription(builder);
        mOptions = CollectionUtils.safeCopy(Builder.readOptions(builder));
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getDescription() {
        return mDescription;
    }

    public List<ConsentOption> getOptions() {
        return mOptions;
    }

    public String getTitle() {
        return mTitle;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mDescription;

        private List<ConsentOption> mOptions;

        public Builder() {
        }

        public Builder(ConsentSection object) {

            mTitle = ConsentSection.readTitle(object);
            mDescription = ConsentSection.readDescription(object);
            mOptions = CollectionUtils.safeCopy(ConsentSection.readOptions(object));
        }

        public static String readDescription(Builder builder) {
            return builder.mDescription;
        }

        public static List readOptions(Builder builder) {
            return builder.mOptions;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        public ConsentSection build() {
            return new ConsentSection(this);
        }

        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        /**
         * Keeps the caller's list reference until build() passes it to CollectionUtils.safeCopy.
         */
        @JsonProperty("options")
        public Builder options(List<ConsentOption> options) {
            mOptions = options;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        // Custom builder methods

        public Builder updateConsentSetting(ConsentSetting setting) {
            // A section whose options were never set is returned unchanged.
            if (mOptions != null) {
                List<ConsentOption> newOptions = new ArrayList<>();
                for (ConsentOption option : mOptions) {
                    // Each option is rebuilt even when none of its settings has the key, so the
                    // result holds new ConsentOption instances in the same order. A null element
                    // throws NullPointerException at newBuilder().
                    newOptions.add(option.newBuilder().updateConsentSetting(setting).build());
                }
                mOptions = newOptions;
            }
            return this;
        }

    }

}
