/*
 * Describes a query for the gastronomies repository. The nested Builder collects the shared
 * RepositoryQuery settings, and build passes the builder to the private constructor. apply hands
 * the query to a RepositoryQueryAction, and newBlockQuery copies the query through newBuilder,
 * changing only count and startIndex.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class GastronomiesRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, GastronomiesRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(GastronomiesRepositoryQuery other) {
            super(other);
        }

        @Override
        public GastronomiesRepositoryQuery build() {
            return new GastronomiesRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private GastronomiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Passing this typed as GastronomiesRepositoryQuery selects the matching handle overload.
        action.handle(this);
    }

    @Override
    public GastronomiesRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public GastronomiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(40, 80) yields a copy for 40 entries from index 80.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.GASTRONOMIES;
    }

    public static GastronomiesRepositoryQuery.Builder builder() {
        return new GastronomiesRepositoryQuery.Builder();
    }

}
