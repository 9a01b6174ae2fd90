package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A snippet of a literature object.
 */
@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends Ooi
{
    private final BoundingBox mBbox;
    private final Set<Label> mLabels;
    private final String mIsbn;
    private final PriceInfo mPriceInfo;
    private final Offerer mPublisher;

    public LiteratureSnippet(LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder)
    {
        super(builder);

        mBbox = builder.mBbox;
        mIsbn = builder.mIsbn;
        mPriceInfo = builder.mPriceInfo;
        mPublisher = builder.mPublisher;
        // Labels are copied at build time, so later changes to the builder do not reach a snippet
        // that has already been built.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Return a builder prefilled with {@link LiteratureSnippet} defaults.
     *
     * @return A literature snippet builder.
     */
    public static LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder()
    {
        // The builder constructor sets the type to LITERATURE.
        return new LiteratureSnippet.Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        // Double dispatch: the action receives the static type LiteratureSnippet, so the
        // literature overload is the one called.
        action.handle(this);
    }

    /**
     * Return the bounding box.
     *
     * @return The {@link BoundingBox}.
     */
    public BoundingBox getBbox()
    {
        return mBbox;
    }

    /**
     * Return the ISBN.
     *
     * @return The ISBN.
     */
    public String getIsbn()
    {
        return mIsbn;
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
     * Return the price info.
     *
     * @return The {@link PriceInfo}.
     */
    public PriceInfo getPriceInfo()
    {
        return mPriceInfo;
    }

    /**
     * Return the publisher.
     *
     * @return The {@link Offerer}.
     */
    public Offerer getPublisher()
    {
        return mPublisher;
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
        // A null label set counts as having no labels.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    @SuppressWarnings("unchecked")
    public LiteratureBaseBuilder<?, ? extends LiteratureSnippet> newBuilder()
    {
        return new LiteratureSnippet.Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class LiteratureBaseBuilder<T extends LiteratureBaseBuilder<T, V>, V extends LiteratureSnippet>
        extends OoiBaseBuilder<T, V>
    {
        private BoundingBox mBbox;
        private Set<Label> mLabels;
        private String mIsbn;
        private PriceInfo mPriceInfo;
        private Offerer mPublisher;

        public LiteratureBaseBuilder()
        {
            type(OoiType.LITERATURE);
        }

        public LiteratureBaseBuilder(LiteratureSnippet literature)
        {
            super(literature);

            mBbox = literature.mBbox;
            mIsbn = literature.mIsbn;
            mPriceInfo = literature.mPriceInfo;
            mPublisher = literature.mPublisher;
            // The labels are copied so that label edits on this builder leave the source snippet
            // unchanged.
            mLabels = CollectionUtils.safeCopy(literature.mLabels);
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
            // The set is created on the first label added; until then the labels stay null.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            this.mLabels.add(label);
            return self();
        }

        /**
         * Set the {@link BoundingBox}.
         *
         * @param bbox {@link BoundingBox}
         *
         * @return This builder.
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox)
        {
            this.mBbox = bbox;
            return self();
        }

        /**
         * Set the ISBN.
         *
         * @param isbn String
         *
         * @return This builder.
         */
        @JsonProperty("isbn")
        public T isbn(String isbn)
        {
            this.mIsbn = isbn;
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
         * Set the price info.
         *
         * @param priceInfo {@link PriceInfo}
         *
         * @return This builder.
         */
        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo)
        {
            this.mPriceInfo = priceInfo;
            return self();
        }

        /**
         * Set the publisher.
         *
         * @param publisher {@link Offerer}
         *
         * @return This builder.
         */
        @JsonProperty("publisher")
        public T publisher(Offerer publisher)
        {
            this.mPublisher = publisher;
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
    }

    public static final class Builder
        extends LiteratureBaseBuilder<Builder, LiteratureSnippet>
    {
        public Builder()
        {
        }

        public Builder(LiteratureSnippet literature)
        {
            super(literature);
        }

        @Override
        public LiteratureSnippet build()
        {
            return new LiteratureSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
