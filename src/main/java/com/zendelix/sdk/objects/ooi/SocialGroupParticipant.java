package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object describing a participant in a social group.
 */
@JsonDeserialize(builder = SocialGroupParticipant.Builder.class)
public class SocialGroupParticipant extends IdObject implements Validatable {

    private final boolean mIsOrganizer;

    private final boolean mIsAdmin;

    private final boolean mIsAccepted;

    private final String mInvitedById;

    private final boolean mIsRequestor;

    private final boolean mIsInvited;

    public static Builder builder() {
        return new Builder();
    }

    public String getInvitedById() {
        return mInvitedById;
    }

    /**
     * The "is" prefix in the JSON name is set explicitly because Jackson would otherwise derive
     * the property name "accepted" from this getter.
     */
    @JsonProperty("isAccepted")
    public boolean isAccepted() {
        return mIsAccepted;
    }

    @JsonProperty("isAdmin")
    public boolean isAdmin() {
        return mIsAdmin;
    }

    @JsonProperty("isInvited")
    public boolean isInvited() {
        return mIsInvited;
    }

    @JsonProperty("isOrganizer")
    public boolean isOrganizer() {
        return mIsOrganizer;
    }

    @JsonProperty("isRequestor")
    public boolean isRequestor() {
        return mIsRequestor;
    }

    /**
     * Adds no rule of its own; validity rests only on the checks made in IdObject.
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

    /**
     * Overrides the base so the returned builder carries both the IdObject fields and the
     * participant flags.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * super(builder) must run first, as Java requires, and takes over the fields the base builder
     * holds.
     */
    private SocialGroupParticipant(Builder builder) {
        super(builder);
        mIsOrganizer = builder.mIsOrganizer;
        mIsAdmin = builder.mIsAdmin;
        mIsAccepted = builder.mIsAccepted;
        mInvitedById = builder.mInvitedById;
        mIsRequestor = builder.mIsRequestor;
        mIsInvited = builder.mIsInvited;
    }

    /**
     * The self type parameter lets setters inherited from the base builder return this concrete
     * Builder, so chained calls keep access to the participant setters.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, SocialGroupParticipant> {

        private boolean mIsOrganizer;

        private boolean mIsAdmin;

        private boolean mIsAccepted;

        private String mInvitedById;

        private boolean mIsRequestor;

        private boolean mIsInvited;

        public Builder() {}

        /**
         * super(participant) copies the inherited IdObject state before the participant's own
         * fields are copied.
         */
        public Builder(SocialGroupParticipant participant) {
            super(participant);
            mIsOrganizer = participant.mIsOrganizer;
            mIsAdmin = participant.mIsAdmin;
            mIsAccepted = participant.mIsAccepted;
            mInvitedById = participant.mInvitedById;
            mIsRequestor = participant.mIsRequestor;
            mIsInvited = participant.mIsInvited;
        }

        /**
         * Returns this typed as the subclass, which is what the generic base builder needs for
         * fluent chaining.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * The id of the inviting party is stored as given; null is allowed and is the default.
         */
        @JsonProperty("invitedById")
        public Builder invitedById(String invitedById) {
            this.mInvitedById = invitedById;
            return self();
        }

        /**
         * Sets whether the participant has accepted.
         *
         * @param isAccepted true if the participant has accepted
         *
         * @return this builder
         */
        @JsonProperty("isAccepted")
        public Builder isAccepted(boolean isAccepted) {
            this.mIsAccepted = isAccepted;
            return self();
        }

        /**
         * Sets whether the participant is an administrator of this group.
         *
         * @param isAdmin true if the participant is an administrator
         *
         * @return this builder
         */
        @JsonProperty("isAdmin")
        public Builder isAdmin(boolean isAdmin) {
            this.mIsAdmin = isAdmin;
            return self();
        }

        /**
         * Sets whether the participant is invited to this group.
         *
         * @param isInvited true if the participant is invited
         *
         * @return this builder
         */
        @JsonProperty("isInvited")
        public Builder isInvited(boolean isInvited) {
            this.mIsInvited = isInvited;
            return self();
        }

        /**
         * Sets whether the participant is an organizer of this group.
         *
         * @param isOrganizer true if the participant is an organizer
         *
         * @return this builder
         */
        @JsonProperty("isOrganizer")
        public Builder isOrganizer(boolean isOrganizer) {
            this.mIsOrganizer = isOrganizer;
            return self();
        }

        /**
         * Sets whether the participant is a requestor.
         *
         * @param isRequestor true if the participant is a requestor
         *
         * @return this builder
         */
        @JsonProperty("isRequestor")
        public Builder isRequestor(boolean isRequestor) {
            this.mIsRequestor = isRequestor;
            return self();
        }

        @Override
        public SocialGroupParticipant build() {
            return new SocialGroupParticipant(this);
        }

    }

}
