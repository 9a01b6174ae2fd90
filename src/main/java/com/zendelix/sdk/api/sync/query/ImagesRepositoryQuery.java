/*
 * Describes a query for the images repository. The nested Builder holds the shared RepositoryQuery
 * settings, and build passes the builder to the private constructor. apply dispatches the query to
 * a RepositoryQueryAction, and newBlockQuery copies it through newBuilder to request a single
 * page.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ImagesRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, ImagesRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(ImagesRepositoryQuery other) {
            super(other);
        }

        @Override
        public ImagesRepositoryQuery build() {
            return new ImagesRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private ImagesRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The static type of this routes the call to the images overload of handle.
        action.handle(this);
    }

    @Override
    public ImagesRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public ImagesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(12, 24) builds a copy asking for 12 entries starting at 24.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.IMAGES;
    }

    public static ImagesRepositoryQuery.Builder builder() {
        return new ImagesRepositoryQuery.Builder();
    }

}
