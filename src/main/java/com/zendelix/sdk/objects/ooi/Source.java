package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Contains properties about a source.
 * <p>
 * A source is valid if it has a name.
 */
@JsonDeserialize(builder = Source.Builder.class)
public class Source implements Validatable {

    /**
     * Only the name decides validity; every other field may be null.
     */
    private final Logo mLogo;

    private final Logo mFavicon;

    private final String mId;

    private final String mName;

    private final String mUrl;

    private final Meta.WorkflowState mWorkflow;

    /**
     * Holds a copy made through CollectionUtils.safeCopy at build time, so later changes to the
     * set passed to the builder do not reach this object.
     */
    private final Set<Label> mLabels;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the favicon for this source.
     *
     * @return the favicon for this source. Will be null if not set.
     */
    public Logo getFavicon() {
        return mFavicon;
    }

    /**
     * Returns the ID of this source.
     *
     * @return the ID for this source. Will be null if not set.
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the labels applied to this source.
     *
     * @return the labels applied to this source.
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns the logo image for this source.
     *
     * @return the logo image for this source. Will be null if not set.
     */
    public Logo getLogo() {
        return mLogo;
    }

    /**
     * Returns the name of this source.
     *
     * @return the name of this source. Will be null if not set.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the url of this source.
     *
     * @return the url of this source. Will be null if not set.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the workflow-state for this source.
     *
     * @return the workflow-state of this source. Will be null if not set.
     */
    public Meta.WorkflowState getWorkflow() {
        return mWorkflow;
    }

    /**
     * Checks if this source contains a given label.
     *
     * @return true if the given label is applied to this source.
     */
    public boolean hasLabel(Label label) {
        // Guards against a null label set, so the lookup returns false instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Only a missing name makes a source invalid; an empty string still counts as valid.
     */
    @Override
    public boolean isValid() {
        return mName != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private Source(Builder builder) {
        mLogo = builder.mLogo;
        mFavicon = builder.mFavicon;
        mId = builder.mId;
        mName = builder.mName;
        mUrl = builder.mUrl;
        mWorkflow = builder.mWorkflow;
        // Copied rather than shared, so one builder can produce several sources without them
        // sharing a mutable set.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static final class Builder {

        private Logo mLogo;

        private Logo mFavicon;

        private String mId;

        private String mName;

        private String mUrl;

        private Meta.WorkflowState mWorkflow;

        private Set<Label> mLabels;

        /**
         * Returns a new Source.Builder
         */
        public Builder() {}

        /**
         * Copies the labels again so that edits made through this builder do not reach the
         * original source.
         */
        public Builder(Source source) {
            mLogo = source.mLogo;
            mFavicon = source.mFavicon;
            mId = source.mId;
            mName = source.mName;
            mUrl = source.mUrl;
            mWorkflow = source.mWorkflow;
            mLabels = CollectionUtils.safeCopy(source.mLabels);
        }

        /**
         * Returns the Source instance based on the values of this builder
         */
        public Source build() {
            return new Source(this);
        }

        /**
         * Sets the favicon for this source.
         *
         * @param favicon the favicon for this source.
         *
         * @return this builder
         */
        @JsonProperty("favicon")
        public Builder favicon(Logo favicon) {
            this.mFavicon = favicon;
            return this;
        }

        /**
         * Sets the ID for this source.
         *
         * @param id the ID for this source.
         *
         * @return this builder
         */
        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        /**
         * Sets the labels for this source.
         *
         * @param labels the labels for this source.
         *
         * @return this builder
         */
        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            // Stores the caller's set by reference; the copy is made in build(), so changes to the
            // set before build() still count.
            this.mLabels = labels;
            return this;
        }

        /**
         * Sets the logo image for this source.
         *
         * @param logo the logo image for this source.
         *
         * @return this builder
         */
        @JsonProperty("logo")
        public Builder logo(Logo logo) {
            this.mLogo = logo;
            return this;
        }

        /**
         * Sets the name for this source.
         *
         * @param name the name for this source.
         *
         * @return this builder
         */
        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        /**
         * Sets the url for this source.
         *
         * @param url the url for this source.
         *
         * @return this builder
         */
        @JsonProperty("url")
        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        /**
         * Sets the workflow for this source.
         *
         * @param workflow the workflow for this source.
         *
         * @return this builder
         */
        @JsonProperty("workflow")
        public Builder workflow(Meta.WorkflowState workflow) {
            this.mWorkflow = workflow;
            return this;
        }

    }

}
