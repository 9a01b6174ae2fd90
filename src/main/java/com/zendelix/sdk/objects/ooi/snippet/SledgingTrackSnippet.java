package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A snippet for a sledging track.
 */
@JsonDeserialize(builder = SledgingTrackSnippet.Builder.class)
public class SledgingTrackSnippet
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
    public SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> newBuilder()
    {
        return new Builder( this );
    }

    /**
     * Static method for creating a new builder.
     *
     * @return a new Builder object for use with a fluent API
     */
    public static SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> builder()
    {
        return new Builder();
    }

    /**
     * A base builder class for creating an object (fluent API).
     */
    public abstract static class SledgingTrackBaseBuilder<T extends SledgingTrackBaseBuilder<T, V>, V extends SledgingTrackSnippet>
        extends WintersportsTrackOoiBaseBuilder<T, V>
    {

        /**
         * Default constructor setting the OOI type.
         */
        public SledgingTrackBaseBuilder()
        {
            // Fixes the OOI type so every freshly built sledging track passes the type check in
            // isValid.
            type( OoiType.SLEDGING_TRACK );
        }

        /**
         * Constructor to copy the values of the given object into a new builder
         *
         * @param source the {@link SledgingTrackSnippet} object with the values to copy into the builder
         */
        public SledgingTrackBaseBuilder( SledgingTrackSnippet source )
        {
            // Only inherited fields exist; everything is copied by the superclass.
            super( source );
        }

    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
        extends SledgingTrackBaseBuilder<Builder, SledgingTrackSnippet>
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
         * @param source the {@link SledgingTrackSnippet} object
         */
        public Builder( SledgingTrackSnippet source )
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
        public SledgingTrackSnippet build()
        {
            return new SledgingTrackSnippet( this );
        }

    }

    /**
     * Constructor from Builder parameter.
     */
    public SledgingTrackSnippet( SledgingTrackBaseBuilder<?, ? extends SledgingTrackSnippet> builder )
    {
        // No own fields, so construction is entirely delegated.
        super( builder );
    }

    /**
     * Visitor dispatch; the static type of this selects the sledging track overload of handle.
     */
    @Override
    public void apply( OoiSnippetAction snippetAction )
    {
        snippetAction.handle( this );
    }
}
