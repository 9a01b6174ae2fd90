/*
 * Top of a consent tree: an attribute holds sections, each section holds options, and each option
 * holds a list of ConsentSetting values. Jackson fills the nested Builder through its annotated
 * setters, and build() stores the section list after passing it through CollectionUtils.safeCopy.
 * To change one setting, call newBuilder(), then updateConsentSetting, then build(). That call
 * walks every section and option and rebuilds each level, so new objects replace the old ones and
 * no existing instance is changed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(
    builder = ConsentAttribute.Builder.class
)
public class ConsentAttribute {

    /**
     * Two known values for the name field; nothing in this class compares against them.
     */
    public static final String CONSENT_ATTRIBUTE_NAME_NOTIFICATION = "notif";

    public static final String CONSENT_ATTRIBUTE_NAME_PRIVACY = "privacy";

    private final String mTitle;

    private final String mName;

    private final String mDescription;

    private final List<ConsentSection> mSections;

    public static Builder builder() {
        return new Builder();
    }

    public static String readDescription(ConsentAttribute attribute) {
        return attribute.mDescription;
    }

    public static String readName(ConsentAttribute attribute) {
        return attribute.mName;
    }

    public static List readSections(ConsentAttribute attribute) {
        return attribute.mSections;
    }

    public static String readTitle(ConsentAttribute attribute) {
        return attribute.mTitle;
    }

    private ConsentAttribute(Builder builder) {

        mTitle = Builder.readTitle(builder);
        mName = Builder.readName(builder);
        mDescription = Builder.readDescription(builder);
        mSections = CollectionUtils.safeCopy(Builder.readSections(builder));
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    public List<ConsentSection> getSections() {
        return mSections;
    }

    public String getTitle() {
        return mTitle;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mName;

        private String mDescription;

        private List<ConsentSection> mSections;

        public Builder() {
        }

        /**
         * Used by newBuilder(); the section list goes through CollectionUtils.safeCopy, the same
         * call the constructor makes, before the builder keeps it.
         */
        public Builder(ConsentAttribute object) {

            mTitle = ConsentAttribute.readTitle(object);
            mName = ConsentAttribute.readName(object);
            mDescription = ConsentAttribute.readDescription(object);
            mSections = CollectionUtils.safeCopy(ConsentAttribute.readSections(object));
        }

        public static String readDescription(Builder builder) {
            return builder.mDescription;
        }

        public static String readName(Builder builder) {
            return builder.mName;
        }

        public static List readSections(Builder builder) {
            return builder.mSections;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        public ConsentAttribute build() {
            return new ConsentAttribute(this);
        }

        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        /**
         * Stores the given list reference as is; build() is where it passes through
         * CollectionUtils.safeCopy.
         */
        @JsonProperty("sections")
        public Builder sections(List<ConsentSection> sections) {
            mSections = sections;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        // Custom builder methods

        public Builder updateConsentSetting(ConsentSetting setting) {
            // With no sections set the builder is left as it is, so updating an attribute without
            // sections does nothing and raises no error.
            if (mSections != null) {
                List<ConsentSection> newSections = new ArrayList<>();
                for (ConsentSection section : mSections) {
                    // Every section is rebuilt whether or not it holds the key, and the new list
                    // keeps the original order. Each element must be non-null, since newBuilder()
                    // is called on it.
                    newSections.add(section.newBuilder().updateConsentSetting(setting).build());
                }
                mSections = newSections;
            }
            return this;
        }

    }

}
