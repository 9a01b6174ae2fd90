package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load social followers from the local synced repository.
 */
public class SocialFollowersRepositoryQuery extends RepositoryQuery {

    private SocialFollowersRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.SOCIAL_FOLLOWERS;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for SocialFollowersRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public SocialFollowersRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies every setting, the backend ids flag too, and replaces only count and start index.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build();
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    // Builder

    /**
     * Creates the {@link SocialFollowersRepositoryQuery} to load social followers from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, SocialFollowersRepositoryQuery> {

        public Builder() {
            super();

            // Followers always default to backend ids instead of the base default of false.
            useBackendIds(true);
        }

        public Builder(@NonNull SocialFollowersRepositoryQuery socialFollowersRepositoryQuery) {
            super(socialFollowersRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public SocialFollowersRepositoryQuery build() {
            return new SocialFollowersRepositoryQuery(this);
        }

    }

}
