/*
 * Holds a story snippet's teaser text, label set and tag property list on top of the shared Ooi
 * data, and pairs it with a fluent builder. Jackson fills a Builder through its @JsonProperty
 * setters and calls build(); code uses builder() or newBuilder(). The snippet constructor reads
 * the builder's fields through the builder's static accessors. The builder's copy constructor
 * reads a snippet's fields back through the snippet's static accessors, so a snippet can be
 * reopened, edited and rebuilt.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A lightweight representation (i.e. a snippet) of a story.
 */
@JsonDeserialize(builder = StorySnippet.Builder.class)
public class StorySnippet extends Ooi {

    private final String mTeaserText;

    private final Set<Label> mLabels;

    private final List<Tag> mProperties;

    /**
     * Runs the base constructor for the common fields first, then takes the story fields from the
     * builder; both collections pass through CollectionUtils.safeCopy, while the teaser text is
     * used as given.
     */
    public StorySnippet(StoryBaseBuilder<?, ? extends StorySnippet> baseBuilder) {
        super(baseBuilder);

        mTeaserText = StoryBaseBuilder.teaserTextOf(baseBuilder);
        mLabels = CollectionUtils.safeCopy(StoryBaseBuilder.labelsOf(baseBuilder));
        mProperties = CollectionUtils.safeCopy(StoryBaseBuilder.propertiesOf(baseBuilder));
    }

    /* Accessors used by the builder */

    public static Set labelsOf(StorySnippet snippet) {
        return snippet.mLabels;
    }

    public static List propertiesOf(StorySnippet snippet) {
        return snippet.mProperties;
    }

    public static String teaserTextOf(StorySnippet snippet) {
        return snippet.mTeaserText;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * A set of {@link Label}s that belong to this story.
     *
     * @see Label
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * A list of extended properties.
     *
     * @see Tag
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * Returns {@code true} if the given <i>label</i> is set for this object.
     *
     * @see #getLabels()
     */
    public boolean hasLabel(Label label) {
        // The null check covers a snippet whose label set is null, so the method returns false
        // instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Hands itself to the action with the static type StorySnippet, so the action's handling for
     * stories applies without a type check.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Returns a builder preloaded with this snippet's fields, so callers can change a few of them
     * and build a new snippet.
     */
    @Override
    public StoryBaseBuilder<?, ? extends StorySnippet> newBuilder() {
        return new Builder(this);
    }

    public static StoryBaseBuilder<?, ? extends StorySnippet> builder() {
        return new Builder();
    }

    /* Builder */

    public abstract static class StoryBaseBuilder<T extends StoryBaseBuilder<T, V>, V extends StorySnippet>
        extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        private Set<Label> mLabels;

        private List<Tag> mProperties;

        /**
         * Presets the type to STORY, so every fresh builder, including one Jackson creates, yields
         * a story even when the JSON names no type.
         */
        public StoryBaseBuilder() {
            type(OoiType.STORY);
        }

        /**
         * Creates the label set lazily on first use, so a builder that never touches labels keeps
         * a null set; returning self() lets calls chain on the concrete builder type.
         */
        public T addLabel(Label label) {
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(label);

            return self();
        }

        /**
         * Does nothing when no label set exists yet, so removing from an empty builder is
         * harmless.
         */
        public T removeLabel(Label label) {
            if (mLabels != null) {
                mLabels.remove(label);
            }

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;

            return self();
        }

        /**
         * Stores the given set as it is, so later addLabel or removeLabel calls on this builder
         * act on that same set instance.
         */
        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;

            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            mProperties = properties;

            return self();
        }

        /* Accessors used by the snippet */

        public static String teaserTextOf(StoryBaseBuilder<?, ?> builder) {
            return builder.mTeaserText;
        }

        public static Set labelsOf(StoryBaseBuilder<?, ?> builder) {
            return builder.mLabels;
        }

        public static List propertiesOf(StoryBaseBuilder<?, ?> builder) {
            return builder.mProperties;
        }

        public StoryBaseBuilder(StorySnippet snippet) {
            super(snippet);

            mTeaserText = StorySnippet.teaserTextOf(snippet);
            mLabels = CollectionUtils.safeCopy(StorySnippet.labelsOf(snippet));
            mProperties = CollectionUtils.safeCopy(StorySnippet.propertiesOf(snippet));
        }

    }

    /**
     * Concrete builder that names itself as T, so every inherited setter returns Builder; Jackson
     * creates it through the no-argument constructor.
     */
    public static final class Builder
        extends StoryBaseBuilder<Builder, StorySnippet> {

        @Override
        public Builder self() {
            return this;
        }

        public Builder(StorySnippet snippet) {
            super(snippet);
        }

        @Override
        public StorySnippet build() {
            return new StorySnippet(this);
        }

        public Builder() {}

    }

}
