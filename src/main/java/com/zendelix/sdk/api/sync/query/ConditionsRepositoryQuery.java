/*
 * Describes a query for the conditions repository. The nested Builder collects the shared
 * RepositoryQuery settings, and build gives the builder to the private constructor. apply
 * dispatches the query to a RepositoryQueryAction, and newBlockQuery copies it through newBuilder,
 * setting only count and startIndex.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ConditionsRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, ConditionsRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(ConditionsRepositoryQuery other) {
            super(other);
        }

        @Override
        public ConditionsRepositoryQuery build() {
            return new ConditionsRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private ConditionsRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Overload resolution on this picks the action's conditions handler.
        action.handle(this);
    }

    @Override
    public ConditionsRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public ConditionsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(30, 60) builds a copy for 30 entries starting at index 60.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CONDITIONS;
    }

    public static ConditionsRepositoryQuery.Builder builder() {
        return new ConditionsRepositoryQuery.Builder();
    }

}
