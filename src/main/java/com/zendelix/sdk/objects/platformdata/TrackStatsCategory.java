/*
 * Extends a track stats entry, which has a name and a title, with a list of child entries. This
 * forms a tree in which a category may hold plain entries or further categories. Its Builder
 * extends TrackStatsEntryBaseBuilder, so name(), title() and children() are chained on one builder
 * before build(). The child list passes through CollectionUtils.safeCopy both when an instance is
 * built and when newBuilder() copies one back.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A track stats category.
 */
@JsonDeserialize(builder = TrackStatsCategory.Builder.class)
public class TrackStatsCategory
    extends TrackStatsEntry
    implements Validatable
{
    private final List<TrackStatsEntry> mChildren;

    private TrackStatsCategory(Builder builder)
    {
        // The base constructor takes the name and title from this same builder.
        super(builder);

        mChildren = CollectionUtils.safeCopy(builder.mChildren);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The child stats entries.
     *
     * @return The child stats entries
     */
    public List<TrackStatsEntry> getChildren()
    {
        return mChildren;
    }

    @Override
    public boolean isValid()
    {
        // A category needs a name, a title and at least one child. For example, a set name and
        // title with an empty children list gives false.
        return super.isValid() &&
            mChildren != null &&
            !mChildren.isEmpty();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link TrackStatsCategory} objects.
     *
     * @see TrackStatsCategory#newBuilder()
     */
    public static final class Builder
        extends TrackStatsEntry.TrackStatsEntryBaseBuilder<Builder, TrackStatsCategory>
    {
        private List<TrackStatsEntry> mChildren;

        public Builder()
        {
        }

        public Builder(TrackStatsCategory trackStatsCategory)
        {
            super(trackStatsCategory);

            mChildren = CollectionUtils.safeCopy(trackStatsCategory.mChildren);
        }

        @Override
        public TrackStatsCategory build()
        {
            return new TrackStatsCategory(this);
        }

        /**
         * The child stats entries.
         *
         * @param children The child stats entries
         *
         * @return The builder
         */
        @JsonProperty("children")
        public Builder children(List<TrackStatsEntry> children)
        {
            this.mChildren = children;
            return this;
        }

        @Override
        public Builder self()
        {
            // The base setters name() and title() return self(), so returning this hands back this
            // Builder and lets children() follow in the chain.
            return this;
        }

    }
}
