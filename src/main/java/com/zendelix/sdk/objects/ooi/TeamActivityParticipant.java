/*
 * An immutable participant record that adds three flags to the id handled by IdObject, and Jackson
 * deserializes it through the builder's annotated setters. The builder extends
 * IdObject.BaseBuilder with itself as the self type, so setters from the base class and from this
 * class chain on one type. The constructor hands the builder to super before it reads the flags,
 * and newBuilder copies both parts back into a fresh builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Object describing a participant in a team activity.
 */
@JsonDeserialize(builder = TeamActivityParticipant.Builder.class)
public class TeamActivityParticipant extends IdObject {

    private final boolean mIsAccepted;
    private final boolean mIsInvited;
    private final boolean mIsRequestor;

    private TeamActivityParticipant(Builder builder) {
        // Java requires the super call first; the base class gets the same builder.
        super(builder);
        mIsAccepted = builder.mIsAccepted;
        mIsInvited = builder.mIsInvited;
        mIsRequestor = builder.mIsRequestor;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonProperty("isAccepted")
    public boolean isAccepted() {
        return mIsAccepted;
    }

    @JsonProperty("isInvited")
    public boolean isInvited() {
        return mIsInvited;
    }

    @JsonProperty("isRequestor")
    public boolean isRequestor() {
        return mIsRequestor;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, TeamActivityParticipant> {

        /**
         * Flags left unset on the builder stay false, as do any flags absent from the JSON.
         */
        private boolean mIsAccepted;
        private boolean mIsInvited;
        private boolean mIsRequestor;

        public Builder() {}

        public Builder(TeamActivityParticipant participant) {
            super(participant);
            mIsAccepted = participant.mIsAccepted;
            mIsInvited = participant.mIsInvited;
            mIsRequestor = participant.mIsRequestor;
        }

        /**
         * Returning this typed as Builder lets the base-class setters keep returning this subclass
         * while chaining.
         */
        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("isAccepted")
        public Builder isAccepted(boolean isAccepted) {
            mIsAccepted = isAccepted;
            return self();
        }

        @JsonProperty("isInvited")
        public Builder isInvited(boolean isInvited) {
            mIsInvited = isInvited;
            return self();
        }

        @JsonProperty("isRequestor")
        public Builder isRequestor(boolean isRequestor) {
            mIsRequestor = isRequestor;
            return self();
        }

        @Override
        public TeamActivityParticipant build() {
            return new TeamActivityParticipant(this);
        }
    }
}
