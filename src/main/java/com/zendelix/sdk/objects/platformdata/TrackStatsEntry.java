package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A track stats entry.
 */
@JsonDeserialize(builder = TrackStatsEntry.Builder.class)
public class TrackStatsEntry
    implements Validatable
{
    private final String mName;
    private final String mTitle;

    /**
     * Public so subclass builders such as TrackStatsCategory's can reach the shared fields through
     * super.
     */
    public TrackStatsEntry(TrackStatsEntryBaseBuilder<?, ? extends TrackStatsEntry> builder)
    {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    /**
     * Typed as the base builder so subclasses can return their own builders from overrides.
     */
    public static TrackStatsEntryBaseBuilder<?, ? extends TrackStatsEntry> builder()
    {
        return new Builder();
    }

    /**
     * The name.
     *
     * @return The name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * The title.
     *
     * @return The title
     */
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public boolean isValid()
    {
        // Both name and title are required; subclasses add their own checks on top of this.
        return mName != null && mTitle != null;
    }

    /**
     * Subclasses override this to return their own builder; here it always makes a plain entry
     * builder.
     */
    public TrackStatsEntryBaseBuilder<?, ? extends TrackStatsEntry> newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A base builder for {@link TrackStatsEntry} objects.
     * <p>
     * Used to implement inheritance in the builders.
     *
     * @see #newBuilder()
     */
    public abstract static class TrackStatsEntryBaseBuilder<T extends TrackStatsEntryBaseBuilder<T, V>, V>
    {
        private String mName;
        private String mTitle;

        public TrackStatsEntryBaseBuilder()
        {
        }

        public TrackStatsEntryBaseBuilder(TrackStatsEntry trackStatsEntry)
        {
            mName = trackStatsEntry.mName;
            mTitle = trackStatsEntry.mTitle;
        }

        /**
         * Each concrete builder picks which entry type gets built.
         */
        public abstract V build();

        /**
         * The name.
         *
         * @param name The name
         *
         * @return The builder
         */
        @JsonProperty("name")
        public T name(String name)
        {
            this.mName = name;
            // Returns self() rather than this so the static type stays T.
            return self();
        }

        /**
         * The title.
         *
         * @param title The title
         *
         * @return The builder
         */
        @JsonProperty("title")
        public T title(String title)
        {
            this.mTitle = title;
            return self();
        }

        /**
         * Must return this; any other object would make chained calls set fields on a different
         * builder.
         */
        public abstract T self();
    }

    /**
     * A builder for {@link TrackStatsEntry} objects.
     *
     * @see TrackStatsEntry#newBuilder()
     */
    public static final class Builder
        extends TrackStatsEntry.TrackStatsEntryBaseBuilder<Builder, TrackStatsEntry>
    {
        public Builder()
        {
        }

        public Builder(TrackStatsEntry trackStatsEntry)
        {
            super(trackStatsEntry);
        }

        @Override
        public TrackStatsEntry build()
        {
            return new TrackStatsEntry(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
