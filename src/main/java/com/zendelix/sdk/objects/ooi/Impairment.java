package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Impairment.Builder.class)
public class Impairment implements Validatable {

    private final String mReportUrl;

    private final String mText;

    private final Tag mClassification;

    private final List<Tag> mProperties;

    /**
     * Some URL that can be used to report an issue.
     *
     * @return A URL or {@code null}.
     */
    public String getReportUrl() {
        return mReportUrl;
    }

    /**
     * Returns the impairment as a text string.
     *
     * @return A text string or {@code null}.
     */
    public String getText() {
        return mText;
    }

    /**
     * Returns the classification of the impairment.
     *
     * @return A {@link Tag} or {@code null}.
     */
    public Tag getClassification() {
        return mClassification;
    }

    /**
     * Some properties that belong to the impairment.
     *
     * @return A list of {@link Tag}s.
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * @return {@code true}, if {@code text} exist, {@code false} otherwise.
     */
    @Override
    public boolean isValid() {
        // Only the text decides validity. The URL, classification and properties may all be null.
        return mText != null;
    }

    private Impairment(final Builder builder) {
        mReportUrl = builder.mReportUrl;
        mText = builder.mText;
        mClassification = builder.mClassification;
        // The properties list is copied with safeCopy at build time, as well as in the setter.
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>Impairment</code> object.
     */
    public static final class Builder {

        private String mReportUrl;

        private String mText;

        private Tag mClassification;

        private List<Tag> mProperties;

        public Builder() {
        }

        public Builder(final Impairment source) {
            this.mReportUrl = source.mReportUrl;
            this.mText = source.mText;
            this.mClassification = source.mClassification;
            // The source's list goes through safeCopy, so the new builder does not share the
            // source's list field.
            this.mProperties = CollectionUtils.safeCopy(source.mProperties);
        }

        public Impairment build() {
            return new Impairment(this);
        }

        /**
         * @param classification The classification of the impairment.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("classification")
        public Builder classification(final Tag classification) {
            this.mClassification = classification;
            return this;
        }

        /**
         * @param properties The properties fields that belong to the impairment.
         * @return This {@link Builder} instance.
         * @see #getProperties()
         */
        @JsonProperty("properties")
        public Builder properties(final List<Tag> properties) {
            // The list is copied when it is set, so later changes to the caller's list do not
            // affect this builder.
            this.mProperties = CollectionUtils.safeCopy(properties);
            return this;
        }

        /**
         * @param reportUrl The URL to report the impairment.
         * @return This {@link Builder} instance.
         * @see #getReportUrl()
         */
        @JsonProperty("reportUrl")
        public Builder reportUrl(final String reportUrl) {
            this.mReportUrl = reportUrl;
            return this;
        }

        /**
         * @param text The impairment as a text string.
         * @return This {@link Builder} instance.
         * @see #getText()
         */
        @JsonProperty("text")
        public Builder text(final String text) {
            this.mText = text;
            return this;
        }
    }
}
