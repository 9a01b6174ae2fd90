package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load social followees from the local synced repository.
 */
public class SocialFollowingRepositoryQuery extends RepositoryQuery {

    private SocialFollowingRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.SOCIAL_FOLLOWING;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for SocialFollowingRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public SocialFollowingRepositoryQuery newBlockQuery(int count, int startIndex) {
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
     * Creates the {@link SocialFollowingRepositoryQuery} to load social followees from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, SocialFollowingRepositoryQuery> {

        public Builder() {
            super();

            // Followees default to backend ids instead of the base default of false.
            useBackendIds(true);
        }

        public Builder(@NonNull SocialFollowingRepositoryQuery socialFollowingRepositoryQuery) {
            super(socialFollowingRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public SocialFollowingRepositoryQuery build() {
            return new SocialFollowingRepositoryQuery(this);
        }

    }

}
