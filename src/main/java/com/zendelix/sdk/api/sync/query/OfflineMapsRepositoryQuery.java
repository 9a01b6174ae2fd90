/*
 * Describes a query for the offline-maps repository. Its no-argument builder turns on
 * useBackendIds, and build passes the builder to the private constructor. apply hands the query to
 * a RepositoryQueryAction, and newBlockQuery copies it through newBuilder, setting only count and
 * startIndex.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class OfflineMapsRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, OfflineMapsRepositoryQuery> {

        public Builder() {
            super();
            // A fresh builder starts with backend ids on; a caller can still change the setting
            // afterwards, and the copy constructor does not set it again.
            useBackendIds(true);
        }

        public Builder(OfflineMapsRepositoryQuery other) {
            super(other);
        }

        @Override
        public OfflineMapsRepositoryQuery build() {
            return new OfflineMapsRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private OfflineMapsRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The static type of this picks the offline-maps handle overload.
        action.handle(this);
    }

    @Override
    public OfflineMapsRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OfflineMapsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(5, 10) yields a copy for 5 entries from index 10.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.OFFLINE_MAPS;
    }

    public static OfflineMapsRepositoryQuery.Builder builder() {
        return new OfflineMapsRepositoryQuery.Builder();
    }

}
