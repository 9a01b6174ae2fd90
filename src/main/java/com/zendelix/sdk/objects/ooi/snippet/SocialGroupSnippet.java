/*
 * Holds an immutable social group object with its group state, activity categories, participants
 * and texts, on top of the shared fields inherited from Ooi, and is deserialized by Jackson
 * through Builder. The abstract SocialGroupBaseBuilder carries the group fields and uses a
 * self-typed generic so that inherited setters return the concrete builder, while Builder supplies
 * self() and build(). Values move from snapshot to builder and from builder to snapshot through
 * the static extract overloads, and both lists pass through CollectionUtils.safeCopy on each
 * crossing. apply() hands the instance to an OoiSnippetAction for type-specific handling.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Describes a social group snippet
 */
@JsonDeserialize(builder = SocialGroupSnippet.Builder.class)
@SuppressWarnings("WeakerAccess")
public class SocialGroupSnippet
    extends Ooi
{

    /**
     * Given no default, so it stays null when the builder or JSON input never set a group state.
     */
    private final GroupState mGroupState;

    private final List<Category> mActivities;

    private final List<SocialGroupParticipant> mParticipants;

    private final Texts mTexts;

    /**
     * @return Group state
     */
    public GroupState getGroupState()
    {
        return mGroupState;
    }

    /**
     * @return Group activities/categories
     */
    public List<Category> getActivities()
    {
        return mActivities;
    }

    /**
     * @return Group participants
     */
    public List<SocialGroupParticipant> getParticipants()
    {
        return mParticipants;
    }

    /**
     * @return Group texts
     */
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> newBuilder()
    {
        return new Builder( this );
    }

    public static SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder()
    {
        return new Builder();
    }

    /**
     * True only when id, title and type are all non-null; group state, lists and texts are not
     * checked, so an object with none of them still counts as valid.
     */
    @Override
    public boolean isValid()
    {
        return getId() != null && getTitle() != null && getType() != null;
    }

    /**
     * A base builder class for creating an object (fluent API).
     */
    public abstract static class SocialGroupBaseBuilder<T extends SocialGroupBaseBuilder<T, V>, V extends SocialGroupSnippet>
        extends OoiBaseBuilder<T, V>
    {

        private GroupState mGroupState;

        private List<Category> mActivities;

        private List<SocialGroupParticipant> mParticipants;

        private Texts mTexts;

        /**
         * Setting the type here means a builder from builder() already carries SOCIAL_GROUP before
         * any setter is called.
         */
        public SocialGroupBaseBuilder()
        {
            type( OoiType.SOCIAL_GROUP );
        }

        public SocialGroupBaseBuilder( SocialGroupSnippet source )
        {
            // Runs first, so the inherited fields are filled before the group-specific ones are
            // read from the same source.
            super( source );
            mGroupState = extractGroupState( source );
            // The lists go through CollectionUtils.safeCopy here and again in the snippet
            // constructor, whereas the activities() and participants() setters store whatever list
            // reference the caller passes.
            mActivities = CollectionUtils.safeCopy( extractActivities( source ) );
            mParticipants = CollectionUtils.safeCopy( extractParticipants( source ) );
            mTexts = extractTexts( source );
        }

        /**
         * @param groupState {@link #mGroupState}
         * @return this builder
         */
        @JsonProperty("groupState")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public T groupState( GroupState groupState )
        {
            this.mGroupState = groupState;
            // self() returns the concrete builder type, so a chain such as
            // builder().groupState(s).texts(t) keeps its subtype without casts.
            return self();
        }

        /**
         * @param activities {@link #mActivities}
         * @return this builder
         */
        @JsonProperty("activities")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public T activities( List<Category> activities )
        {
            this.mActivities = activities;
            return self();
        }

        /**
         * @param participants {@link #mParticipants}
         * @return this builder
         */
        @JsonProperty("participants")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public T participants( List<SocialGroupParticipant> participants )
        {
            this.mParticipants = participants;
            return self();
        }

        /**
         * @param texts {@link #mTexts}
         * @return this builder
         */
        @JsonProperty("texts")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public T texts( Texts texts )
        {
            this.mTexts = texts;
            return self();
        }
    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
        extends SocialGroupBaseBuilder<Builder, SocialGroupSnippet>
    {

        /**
         * Default public constructor.
         */
        public Builder()
        {
        }

        /**
         * Constructor to keep Data of object
         *
         * @param source the {@link SocialGroupSnippet} object
         */
        public Builder( SocialGroupSnippet source )
        {
            super( source );
        }

        /**
         * Each concrete builder must return itself here; returning another object would send
         * chained setter values to that object instead.
         */
        @Override
        public Builder self()
        {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SocialGroupSnippet build()
        {
            // Hands the builder to the public constructor, which reads its current values at this
            // moment.
            return new SocialGroupSnippet( this );
        }

    }

    /**
     * Constructor from Builder parameter.
     */
    public SocialGroupSnippet( SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder )
    {
        super( builder );
        mGroupState = extractGroupState( builder );
        mActivities = CollectionUtils.safeCopy( extractActivities( builder ) );
        mParticipants = CollectionUtils.safeCopy( extractParticipants( builder ) );
        mTexts = extractTexts( builder );
    }

    public static GroupState extractGroupState( SocialGroupSnippet snippet )
    {
        return snippet.mGroupState;
    }

    /**
     * Declared with the raw List type, so callers get no element type and an assignment to
     * List<Category> is an unchecked conversion.
     */
    public static List extractActivities( SocialGroupSnippet snippet )
    {
        return snippet.mActivities;
    }

    public static List extractParticipants( SocialGroupSnippet snippet )
    {
        return snippet.mParticipants;
    }

    public static Texts extractTexts( SocialGroupSnippet snippet )
    {
        return snippet.mTexts;
    }

    /**
     * Called by the snippet constructor with a builder of any subtype; the wildcard generics let
     * one method serve every SocialGroupBaseBuilder subclass.
     */
    public static GroupState extractGroupState( SocialGroupBaseBuilder<?, ?> builder )
    {
        return builder.mGroupState;
    }

    public static List extractActivities( SocialGroupBaseBuilder<?, ?> builder )
    {
        return builder.mActivities;
    }

    public static List extractParticipants( SocialGroupBaseBuilder<?, ?> builder )
    {
        return builder.mParticipants;
    }

    public static Texts extractTexts( SocialGroupBaseBuilder<?, ?> builder )
    {
        return builder.mTexts;
    }

    @Override
    public void apply( OoiSnippetAction snippetAction )
    {
        // Overload resolution picks the handle method for SocialGroupSnippet at compile time, so
        // the action runs its social group branch without a type check.
        snippetAction.handle( this );
    }
}
