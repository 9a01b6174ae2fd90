/*
 * Describes a query for the purchases repository. The nested Builder gathers the shared
 * RepositoryQuery settings, and build gives the builder to the private constructor. apply hands
 * the query to a RepositoryQueryAction, and newBlockQuery re-creates it through newBuilder to
 * fetch one page.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PurchasesRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, PurchasesRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(PurchasesRepositoryQuery other) {
            super(other);
        }

        @Override
        public PurchasesRepositoryQuery build() {
            return new PurchasesRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private PurchasesRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Passing this typed as PurchasesRepositoryQuery chooses the purchases handle overload.
        action.handle(this);
    }

    @Override
    public PurchasesRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public PurchasesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(20, 0) yields a copy for the first 20 entries.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.PURCHASES;
    }

    public static PurchasesRepositoryQuery.Builder builder() {
        return new PurchasesRepositoryQuery.Builder();
    }

}
