/*
 * Describes a query for starred baskets in the local synced repository. Instances come from the
 * nested Builder, whose no-argument constructor turns backend ids on, while newBuilder and
 * newBlockQuery derive new queries from an existing one without changing it. The query itself
 * holds no state beyond what the base class copies from the builder.
 */
package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load baskets from the local synced repository.
 */
public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    private StarredBasketsRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.STARRED_BASKETS;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Passing this with its concrete static type lets the compiler pick the handle overload
        // for starred basket queries.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public StarredBasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(20, 40) keeps the filter, ids, states and backend ids flag,
        // with count 20 and start index 40.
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
     * Creates the {@link StarredBasketsRepositoryQuery} to load starred baskets from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, StarredBasketsRepositoryQuery> {

        public Builder() {
            super();
            // Runs after super(), so it overrides the base default of false; the copy constructor
            // keeps the source query's flag instead.
            useBackendIds(true);
        }

        public Builder(@NonNull StarredBasketsRepositoryQuery starredBasketsRepositoryQuery) {
            super(starredBasketsRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public StarredBasketsRepositoryQuery build() {
            return new StarredBasketsRepositoryQuery(this);
        }

    }

}
