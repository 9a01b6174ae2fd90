package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A snippet for a snowshoe track.
 */
@JsonDeserialize(builder = SnowShoeingTrackSnippet.Builder.class)
public class SnowShoeingTrackSnippet
    extends WinterSportsTrackOoi
{

    /**
     * Valid only when id, title and type are all non-null. Track-specific data is not required.
     */
    @Override
    public boolean isValid()
    {
        return getId() != null && getTitle() != null && getType() != null;
    }

    /**
     * Returns a builder pre-filled from this snippet, so a modified copy can be built.
     */
    @Override
    public SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> newBuilder()
    {
        return new Builder( this );
    }

    /**
     * Static method for creating a new builder.
     *
     * @return a new Builder object for use with a fluent API
     */
    public static SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> builder()
    {
        return new Builder();
    }

    /**
     * A base builder class for creating an object (fluent API).
     */
    public abstract static class SnowShoeingTrackBaseBuilder<T extends SnowShoeingTrackBaseBuilder<T, V>, V extends SnowShoeingTrackSnippet>
        extends WintersportsTrackOoiBaseBuilder<T, V>
    {

        /**
         * Default constructor setting the OOI type.
         */
        public SnowShoeingTrackBaseBuilder()
        {
            // Fixes the OOI type so every freshly built snowshoe track passes the type check in
            // isValid.
            type( OoiType.SNOW_SHOEING_TRACK );
        }

        /**
         * Constructor to copy the values of the given object into a new builder
         *
         * @param source the {@link SnowShoeingTrackSnippet} object with the values to copy into the builder
         */
        public SnowShoeingTrackBaseBuilder( SnowShoeingTrackSnippet source )
        {
            // Only inherited fields exist; everything is copied by the superclass.
            super( source );
        }

    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
        extends SnowShoeingTrackBaseBuilder<Builder, SnowShoeingTrackSnippet>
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
         * @param source the {@link SnowShoeingTrackSnippet} object
         */
        public Builder( SnowShoeingTrackSnippet source )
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
        public SnowShoeingTrackSnippet build()
        {
            return new SnowShoeingTrackSnippet( this );
        }

    }

    /**
     * Constructor from Builder parameter.
     */
    public SnowShoeingTrackSnippet( SnowShoeingTrackBaseBuilder<?, ? extends SnowShoeingTrackSnippet> builder )
    {
        // No own fields, so construction is entirely delegated.
        super( builder );
    }

    /**
     * Visitor dispatch; the static type of this selects the snowshoe track overload of handle.
     */
    @Override
    public void apply( OoiSnippetAction snippetAction )
    {
        snippetAction.handle( this );
    }
}
