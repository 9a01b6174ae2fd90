/*
 * Describes a query for the challenges repository, built through the nested Builder, whose build
 * hands itself to the constructor. apply gives the query to a RepositoryQueryAction, and
 * newBlockQuery re-creates it through newBuilder with a new count and start index.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ChallengesRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, ChallengesRepositoryQuery> {

        public Builder() {
            super();
        }

        public Builder(ChallengesRepositoryQuery other) {
            super(other);
        }

        @Override
        public ChallengesRepositoryQuery build() {
            return new ChallengesRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * Unlike the builder path, this constructor is public, so callers may also pass a Builder
     * directly.
     */
    public ChallengesRepositoryQuery(Builder builder) {
        super(builder);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public RepositoryQuery.RepositoryQueryBuilder<?, ? extends RepositoryQuery> newBuilder() {
        // Declared with the base builder type, so a caller has to cast to reach
        // ChallengesRepositoryQuery.Builder.
        return new ChallengesRepositoryQuery.Builder(this);
    }

    @Override
    public RepositoryQuery newBlockQuery(int count, int startIndex) {
        // Returns a plain RepositoryQuery; for example, newBlockQuery(10, 0) asks for the first 10
        // entries of a copy.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CHALLENGES;
    }

    public static ChallengesRepositoryQuery.Builder builder() {
        return new ChallengesRepositoryQuery.Builder();
    }

}
