/*
 * Describes a query for the plans repository. The nested Builder holds the shared RepositoryQuery
 * settings, and build passes the builder to the private constructor. apply hands the query to a
 * RepositoryQueryAction, and newBlockQuery copies it through newBuilder with a new count and start
 * index.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PlansRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, PlansRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(PlansRepositoryQuery other) {
            super(other);
        }

        @Override
        public PlansRepositoryQuery build() {
            return new PlansRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private PlansRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The static type of this selects the plans overload of handle.
        action.handle(this);
    }

    @Override
    public PlansRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public PlansRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(50, 0) returns a copy for the first 50 entries.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.PLANS;
    }

    public static PlansRepositoryQuery.Builder builder() {
        return new PlansRepositoryQuery.Builder();
    }

}
