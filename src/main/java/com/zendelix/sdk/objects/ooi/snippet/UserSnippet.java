/*
 * Holds the summary data of a user as an immutable value created through a builder, which Jackson
 * also fills from JSON via @JsonProperty setters and build(). UserBaseBuilder keeps the mutable
 * state, and its generic self type keeps setter chaining typed in subclasses. The two follow flags
 * describe the relation between this user and the logged-in user. isValid adds a rule for a usable
 * user snippet: id, category, title and type must all be present.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The snippet variant of a user.
 */
@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends Ooi {

    private final String mTeaserText;
    private final Set<Label> mLabels;
    private final Set<ProfilePrivacyState> mProfilePrivacyState;
    private final Stats mStats;
    private final boolean mFollowedByLoggedInUser;
    private final boolean mFollowsLoggedInUser;

    /**
     * The label and privacy-state sets pass through CollectionUtils.safeCopy, and the other fields
     * are taken from the builder as they are. Unlike the tour and track snippets, nothing here
     * receives a default value.
     */
    public UserSnippet(UserBaseBuilder<?, ? extends UserSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mProfilePrivacyState = CollectionUtils.safeCopy(builder.mProfilePrivacyState);
        mStats = builder.mStats;
        mFollowedByLoggedInUser = builder.mFollowedByLoggedInUser;
        mFollowsLoggedInUser = builder.mFollowsLoggedInUser;
    }

    /**
     * A set of {@link Label} for this object inside a specific context.
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns {@code true} if this object has the given {@link Label} inside a specific context.
     * See {@link #getLabels()}
     */
    public boolean hasLabel(Label label) {
        // A user built without labels answers false instead of throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * A set of {@link ProfilePrivacyState}s.
     */
    public Set<ProfilePrivacyState> getProfilePrivacyState() {
        return mProfilePrivacyState;
    }

    /**
     * Returns {@code true} if the user's profile contains the given {@link ProfilePrivacyState} flag.
     */
    public boolean hasProfilePrivacyState(ProfilePrivacyState privacyState) {
        // Checks for one flag. Several privacy states can apply at once, since they are held as a
        // set, and an absent set yields false.
        return mProfilePrivacyState != null && mProfilePrivacyState.contains(privacyState);
    }

    /**
     * The stats of this object.
     */
    public Stats getStats() {
        return mStats;
    }

    /**
     * A teaser text for this object.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Returns {@code true} if the logged in user follows this user, else {@code false}.
     */
    @JsonProperty("followedByLoggedInUser")
    public boolean followedByLoggedInUser() {
        // The method name has no get or is prefix, so Jackson would not find it as a getter
        // without this annotation. The name also matches the builder setter.
        return mFollowedByLoggedInUser;
    }

    /**
     * Returns {@code true} if this user follows the logged in user, else {@code false}.
     */
    @JsonProperty("followsLoggedInUser")
    public boolean followsLoggedInUser() {
        return mFollowsLoggedInUser;
    }

    @Override
    public UserBaseBuilder<?, ? extends UserSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new builder instance.
     */
    public static UserBaseBuilder<?, ? extends UserSnippet> builder() {
        return new Builder();
    }

    /**
     * See {@link UserSnippet}
     */
    public abstract static class UserBaseBuilder<T extends UserBaseBuilder<T, V>, V extends UserSnippet>
            extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Set<Label> mLabels;
        private Set<ProfilePrivacyState> mProfilePrivacyState;
        private Stats mStats;
        private boolean mFollowedByLoggedInUser;
        private boolean mFollowsLoggedInUser;

        /**
         * Presets the type to OoiType.USER, so a built snippet carries the user type unless
         * type(...) is called later.
         */
        public UserBaseBuilder() {
            type(OoiType.USER);
        }

        /**
         * The base fields come from the super call, and the two sets go through safeCopy again.
         */
        public UserBaseBuilder(UserSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            mProfilePrivacyState = CollectionUtils.safeCopy(snippet.mProfilePrivacyState);
            mStats = snippet.mStats;
            mFollowedByLoggedInUser = snippet.mFollowedByLoggedInUser;
            mFollowsLoggedInUser = snippet.mFollowsLoggedInUser;
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            // Stores the given reference; the copy is made only when build() runs the snippet
            // constructor.
            mLabels = labels;
            return self();
        }

        @JsonProperty("profilePrivacyState")
        public T profilePrivacyState(Set<ProfilePrivacyState> profilePrivacyState) {
            mProfilePrivacyState = profilePrivacyState;
            return self();
        }

        @JsonProperty("stats")
        public T stats(Stats stats) {
            this.mStats = stats;
            return self();
        }

        @JsonProperty("followedByLoggedInUser")
        public T followedByLoggedInUser(boolean followedByLoggedInUser) {
            this.mFollowedByLoggedInUser = followedByLoggedInUser;
            return self();
        }

        @JsonProperty("followsLoggedInUser")
        public T followsLoggedInUser(boolean followsLoggedInUser) {
            this.mFollowsLoggedInUser = followsLoggedInUser;
            return self();
        }

    }

    /**
     * Fixes the generic self type to Builder so self() returns this. It is also the builder that
     * Jackson uses through the class annotation.
     */
    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {

        public Builder() {
        }

        public Builder(UserSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public UserSnippet build() {
            return new UserSnippet(this);
        }

    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes itself to the action, whose handle overload is chosen at compile time from this
        // class's type.
        ooiSnippetAction.handle(this);
    }

    @Override
    public boolean isValid() {
        // Valid only when all four base values are non-null. For example, a user with an id,
        // category and type but no title fails this check.
        return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
    }
}
