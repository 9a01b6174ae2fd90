/*
 * Describes a query for the baskets repository. The nested Builder holds the settings kept by
 * RepositoryQuery, and build passes the builder to the private constructor. apply hands the query
 * to a RepositoryQueryAction, and newBlockQuery copies it through newBuilder so a page of results
 * can be requested.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class BasketsRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, BasketsRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(BasketsRepositoryQuery other) {
            super(other);
        }

        @Override
        public BasketsRepositoryQuery build() {
            return new BasketsRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private BasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Passing this with its concrete static type makes the compiler pick the action's handle
        // overload for baskets queries.
        action.handle(this);
    }

    @Override
    public BasketsRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public BasketsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Only count and startIndex change; for example, newBlockQuery(20, 40) builds a copy
        // asking for 20 entries from index 40.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.BASKETS;
    }

    public static BasketsRepositoryQuery.Builder builder() {
        return new BasketsRepositoryQuery.Builder();
    }

}
