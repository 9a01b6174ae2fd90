package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * A user as a search suggestion.
 */
@JsonDeserialize(builder = UserSuggestion.Builder.class)
public class UserSuggestion extends IdObject implements Validatable {

    private final String mFirstName;

    private final String mLastName;

    private final IdObject mPrimaryImage;

    /**
     * The id and other base fields are set by IdObject from the same builder before the user
     * fields.
     */
    private UserSuggestion(Builder builder) {
        super(builder);
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
    }

    /**
     * @return the user's first name.
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @return the user's last name.
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * @return the user's primary image.
     */
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * The builder starts from every field of this object, including the inherited ones, so a
     * modified copy keeps the id.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates an empty {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reuses IdObject's self-typed builder so the inherited setters return this Builder and chain
     * with the user setters.
     */
    public static final class Builder extends IdObject.BaseBuilder<UserSuggestion.Builder, UserSuggestion> {

        private String mFirstName;

        private String mLastName;

        private IdObject mPrimaryImage;

        public Builder() {}

        /**
         * The image is an IdObject shared by reference, not duplicated.
         */
        public Builder(UserSuggestion userSuggestion) {
            super(userSuggestion);
            mFirstName = userSuggestion.mFirstName;
            mLastName = userSuggestion.mLastName;
            mPrimaryImage = userSuggestion.mPrimaryImage;
        }

        /**
         * Sets the first name.
         *
         * @param firstName a {@link String}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            this.mFirstName = firstName;
            return self();
        }

        /**
         * Sets the last name.
         *
         * @param lastName a {@link String}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            this.mLastName = lastName;
            return self();
        }


        /**
         * Sets the primary image.
         *
         * @param primaryImage an {@link IdObject}.
         * @return the current Builder instance, for chaining.
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * @return the new {@link UserSuggestion} object.
         */
        @Override
        public UserSuggestion build() {
            // The first name, last name and image may all still be null; build() leaves any checks
            // to isValid() from IdObject.
            return new UserSuggestion(this);
        }
    }
}
