package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load tracks from the local synced repository.
 */
public class TracksRepositoryQuery extends RepositoryQuery {

    private TracksRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.TRACKS;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for TracksRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public TracksRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies every setting and replaces only count and start index, so each block keeps the
        // same filter, ids and states.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build();
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    // Builder

    /**
     * Creates the {@link TracksRepositoryQuery} to load tracks from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, TracksRepositoryQuery> {

        public Builder() {
            // Uses the base defaults, so backend ids stay off.
            super();
        }

        public Builder(@NonNull TracksRepositoryQuery tracksRepositoryQuery) {
            // Keeps every value of the source query, including its backend-ids flag.
            super(tracksRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public TracksRepositoryQuery build() {
            return new TracksRepositoryQuery(this);
        }

    }

}
