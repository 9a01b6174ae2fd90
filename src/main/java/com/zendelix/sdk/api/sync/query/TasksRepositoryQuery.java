package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.sync.Repository;

/**
 * These are {@link RepositoryQuery} parameters that can be used to load tasks from the local synced repository.
 */
public class TasksRepositoryQuery extends RepositoryQuery {

    private TasksRepositoryQuery(@NonNull Builder builder) {
        super(builder);
    }

    @NonNull
    @Override
    public Repository.Type getType() {
        return Repository.Type.TASKS;
    }

    @Override
    public void apply(@NonNull RepositoryQueryAction action) {
        // Dispatches to the action's overload for TasksRepositoryQuery.
        action.handle(this);
    }

    @NonNull
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public TasksRepositoryQuery newBlockQuery(int count, int startIndex) {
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
     * Creates the {@link TasksRepositoryQuery} to load tasks from the local synced repository.
     *
     * @see RepositoryQueryBuilder
     */
    public static class Builder
        extends RepositoryQueryBuilder<Builder, TasksRepositoryQuery> {

        public Builder() {
            // Uses the base defaults, so backend ids stay off.
            super();
        }

        public Builder(@NonNull TasksRepositoryQuery tasksRepositoryQuery) {
            // Keeps every value of the source query, including its backend-ids flag.
            super(tasksRepositoryQuery);
        }

        @NonNull
        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public TasksRepositoryQuery build() {
            return new TasksRepositoryQuery(this);
        }

    }

}
