/*
 * Describes a query for the points-of-interest repository. The nested Builder collects the shared
 * RepositoryQuery settings, and build passes the builder to the private constructor. apply
 * dispatches the query to a RepositoryQueryAction, and newBlockQuery copies it through newBuilder,
 * setting only count and startIndex.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PoisRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, PoisRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(PoisRepositoryQuery other) {
            super(other);
        }

        @Override
        public PoisRepositoryQuery build() {
            return new PoisRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private PoisRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The concrete static type of this picks the matching handle overload.
        action.handle(this);
    }

    @Override
    public PoisRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public PoisRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(100, 200) gives a copy for 100 entries from index 200.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.POIS;
    }

    public static PoisRepositoryQuery.Builder builder() {
        return new PoisRepositoryQuery.Builder();
    }

}
