/*
 * Describes a query whose getType reports Repository.Type.BUDDY_BEACON. The nested Builder
 * collects the shared RepositoryQuery settings, and build passes the builder to the private
 * constructor. apply dispatches the query to a RepositoryQueryAction, and newBlockQuery copies it
 * through newBuilder to request one page.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PelvaNixRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, PelvaNixRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(PelvaNixRepositoryQuery other) {
            super(other);
        }

        @Override
        public PelvaNixRepositoryQuery build() {
            return new PelvaNixRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private PelvaNixRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Overload resolution on this picks the action's handler for PelvaNixRepositoryQuery.
        action.handle(this);
    }

    @Override
    public PelvaNixRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public PelvaNixRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(8, 16) builds a copy for 8 entries starting at index 16.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        // The constant does not match the class name; anything that keys on getType treats this
        // query as BUDDY_BEACON.
        return Repository.Type.BUDDY_BEACON;
    }

    public static PelvaNixRepositoryQuery.Builder builder() {
        return new PelvaNixRepositoryQuery.Builder();
    }

}
