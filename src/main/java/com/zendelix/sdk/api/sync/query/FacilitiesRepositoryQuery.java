/*
 * Describes a query for the facilities repository. The nested Builder gathers the shared
 * RepositoryQuery settings, and build passes the builder to the private constructor. apply sends
 * the query to a RepositoryQueryAction, and newBlockQuery re-creates it through newBuilder with a
 * given count and start index.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class FacilitiesRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, FacilitiesRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(FacilitiesRepositoryQuery other) {
            super(other);
        }

        @Override
        public FacilitiesRepositoryQuery build() {
            return new FacilitiesRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private FacilitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The concrete type of this decides which handle overload the action runs.
        action.handle(this);
    }

    @Override
    public FacilitiesRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public FacilitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(15, 45) returns a copy asking for 15 entries from index 45.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.FACILITIES;
    }

    public static FacilitiesRepositoryQuery.Builder builder() {
        return new FacilitiesRepositoryQuery.Builder();
    }

}
