package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load routes from the local synced repository.
 */
public class RoutesRepositoryQuery extends RepositoryQuery {

    private RoutesRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.ROUTES;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for RoutesRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public RoutesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Every other setting carries over from this query. Only count and start index change,
        // which gives the next block of the same query.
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
     * Creates the {@link RoutesRepositoryQuery} to load routes from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, RoutesRepositoryQuery> {

        /**
         * Uses the base defaults, so backend ids stay off.
         */
        public Builder() {
            super();
        }

        /**
         * Keeps every value of the source query, including its backend-ids flag.
         */
        public Builder(@NonNull RoutesRepositoryQuery routesRepositoryQuery) {
            super(routesRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public RoutesRepositoryQuery build() {
            return new RoutesRepositoryQuery(this);
        }

    }

}
