package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A snippet of a knowledge page object.
 */
@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
public class KnowledgePageSnippet extends Ooi
{
    private final IdObject mTeaserImage;
    private final Set<Label> mLabels;
    private final boolean mProvidesPageLink;
    private final String mName;
    private final String mTeaserText;

    private final String mTeaserTitle;

    public KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder)
    {
        super(builder);

        mName = builder.mName;
        mTeaserTitle = builder.mTeaserTitle;
        mTeaserText = builder.mTeaserText;
        mTeaserImage = builder.mTeaserImage;
        // Labels are copied at build time, so later changes to the builder's set do not reach a
        // snippet that has already been built.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProvidesPageLink = builder.mProvidesPageLink;
    }

    /**
     * Return a builder prefilled with {@link KnowledgePageSnippet} defaults.
     *
     * @return A knowledge page snippet builder.
     */
    public static KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder()
    {
        // The builder constructor sets the type to KNOWLEDGE_PAGE.
        return new KnowledgePageSnippet.Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        // Double dispatch: the action receives the static type KnowledgePageSnippet, so the
        // knowledge page overload is the one called.
        action.handle(this);
    }

    /**
     * Return the labels.
     *
     * @return A set of {@link Label}.
     */
    public Set<Label> getLabels()
    {
        return mLabels;
    }

    /**
     * Return the name. Can be {@code null}.
     *
     * @return The name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Return the teaser image.
     *
     * @return The {@link IdObject}.
     */
    public IdObject getTeaserImage()
    {
        return mTeaserImage;
    }

    /**
     * Return the teaser text. Can be {@code null}.
     *
     * @return The teaser text.
     */
    public String getTeaserText()
    {
        return mTeaserText;
    }

    /**
     * Return the teaser title. Might be different from {@link #getTitle()}. Can be {@code null}.
     *
     * @return The teaser title.
     */
    public String getTeaserTitle()
    {
        return mTeaserTitle;
    }

    /**
     * Returns true if this snippet has the {@link Label} object in {@link #getLabels()}. In case the latter
     * returns {@code null}, this method will return false.
     *
     * @param label Label
     *
     * @return True or false.
     */
    public boolean hasLabel(Label label)
    {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid()
    {
        // A knowledge page also needs a name to be valid, unlike the image and landing page
        // snippets; a null teaser title or teaser text does not make it invalid.
        return getId() != null && getTitle() != null && getName() != null && getType() != null;
    }

    /**
     * Return whether this knowledge page provides a page link.
     *
     * @return True if a page link exists, else false.
     */
    @JsonProperty("providesPageLink")
    public boolean providesPageLink()
    {
        return mProvidesPageLink;
    }

    @Override
    @SuppressWarnings("unchecked")
    public KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> newBuilder()
    {
        return new KnowledgePageSnippet.Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class KnowledgePageBaseBuilder<T extends KnowledgePageBaseBuilder<T, V>, V extends KnowledgePageSnippet>
        extends OoiBaseBuilder<T, V>
    {
        private IdObject mTeaserImage;
        private Set<Label> mLabels;
        /**
         * If the JSON has no providesPageLink key, the value stays false.
         */
        private boolean mProvidesPageLink = false;
        private String mName;
        private String mTeaserTitle;
        private String mTeaserText;

        public KnowledgePageBaseBuilder()
        {
            type(OoiType.KNOWLEDGE_PAGE);
        }

        public KnowledgePageBaseBuilder(KnowledgePageSnippet knowledgePage)
        {
            super(knowledgePage);

            mName = knowledgePage.mName;
            mTeaserTitle = knowledgePage.mTeaserTitle;
            mTeaserText = knowledgePage.mTeaserText;
            mTeaserImage = knowledgePage.mTeaserImage;
            // The labels are copied so that label edits on this builder leave the source snippet
            // unchanged.
            mLabels = CollectionUtils.safeCopy(knowledgePage.mLabels);
            mProvidesPageLink = knowledgePage.mProvidesPageLink;
        }

        /**
         * Add a label.
         *
         * @param label Label
         *
         * @return This builder.
         */
        public T addLabel(Label label)
        {
            // The set is created on the first label added; until then the labels stay null and
            // hasLabel returns false.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            this.mLabels.add(label);
            return self();
        }

        /**
         * Set labels.
         *
         * @param labels Set of {@link Label}
         *
         * @return This builder.
         */
        @JsonProperty("labels")
        public T labels(Set<Label> labels)
        {
            // The given set is kept by reference until build copies it, so addLabel and
            // removeLabel change the caller's set.
            this.mLabels = labels;
            return self();
        }

        /**
         * Set the name.
         *
         * @param name String
         *
         * @return This builder.
         */
        @JsonProperty("name")
        public T name(String name)
        {
            this.mName = name;
            return self();
        }

        /**
         * Set if the page link works for the knowledge page.
         *
         * @param providesPageLink If page link works.
         *
         * @return This builder.
         */
        @JsonProperty("providesPageLink")
        public T providesPageLink(boolean providesPageLink)
        {
            this.mProvidesPageLink = providesPageLink;
            return self();
        }

        /**
         * Remove a label.
         *
         * @param label Label
         *
         * @return This builder.
         */
        public T removeLabel(Label label)
        {
            // Removing from a null set does nothing instead of failing.
            if (mLabels != null) {
                this.mLabels.remove(label);
            }
            return self();
        }

        /**
         * Set the teaser image.
         *
         * @param teaserImage {@link IdObject}
         *
         * @return This builder.
         */
        @JsonProperty("teaserImage")
        public T teaserImage(IdObject teaserImage)
        {
            this.mTeaserImage = teaserImage;
            return self();
        }

        /**
         * Set the teaser text.
         *
         * @param teaserText String
         *
         * @return This builder.
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText)
        {
            this.mTeaserText = teaserText;
            return self();
        }

        /**
         * Set the teaser title.
         *
         * @param teaserTitle String
         *
         * @return This builder.
         */
        @JsonProperty("teaserTitle")
        public T teaserTitle(String teaserTitle)
        {
            this.mTeaserTitle = teaserTitle;
            return self();
        }
    }

    public static final class Builder
        extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet>
    {
        public Builder()
        {
        }

        public Builder(KnowledgePageSnippet knowledgePage)
        {
            super(knowledgePage);
        }

        @Override
        public KnowledgePageSnippet build()
        {
            return new KnowledgePageSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
