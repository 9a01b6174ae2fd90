package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;

/**
 * A ski run snippet.
 */
@JsonDeserialize(builder = SkiRunSnippet.Builder.class)
public class SkiRunSnippet
    extends WinterSportsTrackOoi
{

    /**
     * Never null after construction; see the constructor's default.
     */
    private final DifficultyLabel mDifficulty;

    /**
     * @return The {@link DifficultyLabel difficulty label}.
     */
    public DifficultyLabel getDifficulty()
    {
        return mDifficulty;
    }

    @Override
    public SkiRunBaseBuilder<?, ? extends SkiRunSnippet> newBuilder()
    {
        return new Builder( this );
    }

    /**
     * Static method for creating a new builder.
     *
     * @return a new Builder object for use with a fluent API
     */
    public static SkiRunBaseBuilder<?, ? extends SkiRunSnippet> builder()
    {
        return new Builder();
    }

    /**
     * A base builder class for creating an object (fluent API).
     */
    public abstract static class SkiRunBaseBuilder<T extends SkiRunBaseBuilder<T, V>, V extends SkiRunSnippet>
        extends WintersportsTrackOoiBaseBuilder<T, V>
    {

        private DifficultyLabel mDifficulty;

        /**
         * Default constructor setting the OOI type.
         */
        public SkiRunBaseBuilder()
        {
            // The OOI type is set at construction, so isValid's type check passes for builders
            // created this way.
            type( OoiType.SKI_RUN );
        }

        /**
         * Constructor to copy the values of the given object into a new builder
         *
         * @param source the {@link SkiRunSnippet} object with the values to copy into the builder
         */
        public SkiRunBaseBuilder( SkiRunSnippet source )
        {
            super( source );
            // Copied after super(source) so the winter sports track fields are already in place.
            mDifficulty = extractDifficulty( source );
        }

        /**
         * @param difficulty {@link #mDifficulty}
         * @return this builder
         */
        @JsonProperty("difficulty")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public T difficulty( DifficultyLabel difficulty )
        {
            this.mDifficulty = difficulty;
            return self();
        }

    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
        extends SkiRunBaseBuilder<Builder, SkiRunSnippet>
    {

        /**
         * Default public no args constructor.
         */
        public Builder()
        {
        }

        /**
         * Constructor to keep Data of object
         *
         * @param source the {@link SkiRunSnippet} object
         */
        public Builder( SkiRunSnippet source )
        {
            super( source );
        }

        @Override
        public Builder self()
        {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SkiRunSnippet build()
        {
            return new SkiRunSnippet( this );
        }

    }

    /**
     * Constructor from Builder parameter.
     */
    public SkiRunSnippet( SkiRunBaseBuilder<?, ? extends SkiRunSnippet> builder )
    {
        super( builder );
        // A missing difficulty becomes DifficultyLabel.UNKNOWN, so getDifficulty() never returns
        // null.
        mDifficulty = extractDifficulty( builder ) != null ? extractDifficulty( builder ) : DifficultyLabel.UNKNOWN;
    }

    @Override
    public boolean isValid()
    {
        // Valid only when id, title and type are all present. No other field is checked.
        return getId() != null && getTitle() != null && getType() != null;
    }

    public static DifficultyLabel extractDifficulty( SkiRunSnippet skiRunSnippet )
    {
        return skiRunSnippet.mDifficulty;
    }

    public static DifficultyLabel extractDifficulty( SkiRunBaseBuilder<?, ?> builder )
    {
        return builder.mDifficulty;
    }

    /**
     * Visitor dispatch; the static type of this selects the ski run overload of handle.
     */
    @Override
    public void apply( OoiSnippetAction snippetAction )
    {
        snippetAction.handle( this );
    }
}
