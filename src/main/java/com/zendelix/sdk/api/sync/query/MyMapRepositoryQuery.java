/*
 * Describes a query for the my-map repository. Unlike the plain queries, a new builder turns on
 * useBackendIds before anything else is set. build gives the builder to the private constructor,
 * apply dispatches the query to a RepositoryQueryAction, and newBlockQuery copies the query
 * through newBuilder for paging.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class MyMapRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, MyMapRepositoryQuery> {

        public Builder() {
            super();
            // Only the no-argument constructor sets this flag; the copy constructor below leaves
            // it to super(other).
            useBackendIds(true);
        }

        public Builder(MyMapRepositoryQuery other) {
            super(other);
        }

        @Override
        public MyMapRepositoryQuery build() {
            return new MyMapRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private MyMapRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The call picks the action's handle overload for my-map queries.
        action.handle(this);
    }

    @Override
    public MyMapRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public MyMapRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(10, 30) gives a copy for 10 entries from index 30.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.MY_MAP;
    }

    public static MyMapRepositoryQuery.Builder builder() {
        return new MyMapRepositoryQuery.Builder();
    }

}
