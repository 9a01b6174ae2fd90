/*
 * Describes a query for the comments repository. The nested Builder gathers the shared
 * RepositoryQuery settings, and build passes the builder to the private constructor. apply hands
 * the query to a RepositoryQueryAction, and newBlockQuery copies it through newBuilder to request
 * one page.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class CommentsRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, CommentsRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(CommentsRepositoryQuery other) {
            super(other);
        }

        @Override
        public CommentsRepositoryQuery build() {
            return new CommentsRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private CommentsRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The static type of this selects the comments overload of handle.
        action.handle(this);
    }

    @Override
    public CommentsRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public CommentsRepositoryQuery newBlockQuery(int count, int startIndex) {
        // For example, newBlockQuery(25, 50) yields a copy asking for 25 entries from index 50.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.COMMENTS;
    }

    public static CommentsRepositoryQuery.Builder builder() {
        return new CommentsRepositoryQuery.Builder();
    }

}
