package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load social groups from the local synced repository.
 */
public class SocialGroupsRepositoryQuery extends RepositoryQuery {

    private SocialGroupsRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.SOCIAL_GROUPS;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for SocialGroupsRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public SocialGroupsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies every setting and replaces only count and start index, so paging keeps the same
        // filter, ids and states.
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
     * Creates the {@link SocialGroupsRepositoryQuery} to load social groups from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, SocialGroupsRepositoryQuery> {

        public Builder() {
            // Uses the base defaults, so backend ids stay off, unlike the followers and following
            // builders.
            super();
        }

        public Builder(@NonNull SocialGroupsRepositoryQuery socialGroupsRepositoryQuery) {
            // Keeps every value of the source query, including its backend-ids flag.
            super(socialGroupsRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public SocialGroupsRepositoryQuery build() {
            return new SocialGroupsRepositoryQuery(this);
        }

    }

}
