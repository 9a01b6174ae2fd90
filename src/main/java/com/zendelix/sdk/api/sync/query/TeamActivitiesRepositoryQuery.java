package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load team activities from the local synced repository.
 */
public class TeamActivitiesRepositoryQuery extends RepositoryQuery {

    private TeamActivitiesRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.TEAM_ACTIVITIES;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for TeamActivitiesRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public TeamActivitiesRepositoryQuery newBlockQuery(int count, int startIndex) {
        // Copies every setting and replaces only count and start index, so paging keeps the same
        // filter, ids and states.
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
     * Creates the {@link TeamActivitiesRepositoryQuery} to load team activities from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, TeamActivitiesRepositoryQuery> {

        public Builder() {
            // Uses the base defaults, so backend ids stay off.
            super();
        }

        public Builder(@NonNull TeamActivitiesRepositoryQuery teamActivitiesRepositoryQuery) {
            // Keeps every value of the source query, including its backend-ids flag.
            super(teamActivitiesRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public TeamActivitiesRepositoryQuery build() {
            return new TeamActivitiesRepositoryQuery(this);
        }

    }

}
