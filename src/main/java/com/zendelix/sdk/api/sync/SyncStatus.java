package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync status.
 *
 * @see Builder
 */
public class SyncStatus {

    /**
     * Is sync currently running?
     */
    private final boolean mRunning;

    /**
     * The last complete sync timestamp.
     */
    private final String mLastCompleteSyncTimestamp;

    /**
     * The sync's current repositories.
     */
    private final List<Repository.Type> mCurrentRepositories;

    /**
     * The queried repositories.
     */
    private final List<Repository.Type> mQueriedRepositories;

    /**
     * The done repositories.
     */
    private final List<Repository.Type> mDoneRepositories;

    /**
     * The sync's unsynced object ids.
     */
    private final Map<Repository.Type, List<String>> mUnsyncedObjectIds;

    /**
     * The optional sync error.
     */
    private final SyncError mSyncError;

    /**
     * Creates a builder initialized with this object's values.
     *
     * @return A new {@link Builder} with the values of this object
     */
    public Builder newBuilder() {
        // The builder copies the lists and the map, so edits to it never reach this status.
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder of {@link SyncStatus} objects.
     */
    public static final class Builder {

        private boolean mRunning;
        private String mLastCompleteSyncTimestamp;
        private List<Repository.Type> mCurrentRepositories;
        private List<Repository.Type> mQueriedRepositories;
        private List<Repository.Type> mDoneRepositories;
        private Map<Repository.Type, List<String>> mUnsyncedObjectIds;
        private SyncError mSyncError;

        /**
         * Lists and each map value are copied through safeCopy. The map itself is always a new
         * HashMap, so a null template map becomes an empty one.
         */
        public Builder(SyncStatus builderTemplate) {
            this.mRunning = builderTemplate.isRunning();
            this.mLastCompleteSyncTimestamp = builderTemplate.getLastCompleteSyncTimestamp();
            this.mCurrentRepositories = CollectionUtils.safeCopy(builderTemplate.getCurrentRepositories());
            this.mQueriedRepositories = CollectionUtils.safeCopy(builderTemplate.getQueriedRepositories());
            this.mDoneRepositories = CollectionUtils.safeCopy(builderTemplate.getDoneRepositories());

            this.mUnsyncedObjectIds = new HashMap<>();
            if (builderTemplate.getUnsyncedObjectIds() != null) {
                for (Map.Entry<Repository.Type, List<String>> entry : builderTemplate.getUnsyncedObjectIds().entrySet()) {
                    this.mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
                }
            }

            // The error object is shared, not copied.
            this.mSyncError = builderTemplate.getSyncError();
        }

        /**
         * All fields start unset: false, null lists, null map and no error.
         */
        public Builder() {
        }

        /**
         * Builds new {@link SyncStatus} objects.
         *
         * @return A new {@link SyncStatus} object
         */
        public SyncStatus build() {
            return new SyncStatus(this);
        }

        /**
         * Add the sync's current repositories to the builder.
         *
         * @param currentRepositories The sync's current repositories
         *
         * @return This builder for easy method chaining
         */
        public Builder currentRepositories(List<Repository.Type> currentRepositories) {
            // The list is stored as given; it is copied only when build() runs.
            this.mCurrentRepositories = currentRepositories;
            return this;
        }

        /**
         * Add the sync's done repositories to the builder.
         *
         * @param doneRepositories The sync's done repositories
         *
         * @return This builder for easy method chaining
         */
        public Builder doneRepositories(List<Repository.Type> doneRepositories) {
            this.mDoneRepositories = doneRepositories;
            return this;
        }

        /**
         * Add the last complete sync timestamp to the builder.
         *
         * @param timestamp The last complete sync timestamp
         *
         * @return This builder for easy method chaining
         */
        public Builder lastCompleteSyncTimestamp(String timestamp) {
            this.mLastCompleteSyncTimestamp = timestamp;
            return this;
        }

        /**
         * Add the sync's queried repositories to the builder.
         *
         * @param queriedRepositories The sync's queried repositories
         *
         * @return This builder for easy method chaining
         */
        public Builder queriedRepositories(List<Repository.Type> queriedRepositories) {
            this.mQueriedRepositories = queriedRepositories;
            return this;
        }

        /**
         * Flag to indicate if sync is currently running.
         *
         * @param running If sync is currently running
         *
         * @return This builder for easy method chaining
         */
        public Builder running(boolean running) {
            this.mRunning = running;
            return this;
        }

        /**
         * Add the sync error to the builder.
         *
         * @param syncError The sync error
         * @return This builder for easy method chaining
         */
        public Builder syncError(SyncError syncError) {
            this.mSyncError = syncError;
            return this;
        }

        /**
         * Add the unsynced object ids to the builder.
         *
         * @param unsyncedObjectIds The unsynced object ids per repository type
         * @return This builder for easy method chaining
         */
        public Builder unsyncedObjectIds(Map<Repository.Type, List<String>> unsyncedObjectIds) {
            // A null map is allowed here and becomes an empty map in the built status.
            this.mUnsyncedObjectIds = unsyncedObjectIds;
            return this;
        }

    }

    /**
     * Every collection is copied again here, so a builder reused after build() cannot change an
     * already built status.
     */
    private SyncStatus(Builder builder) {
        this.mRunning = builder.mRunning;
        this.mLastCompleteSyncTimestamp = builder.mLastCompleteSyncTimestamp;
        this.mCurrentRepositories = CollectionUtils.safeCopy(builder.mCurrentRepositories);
        this.mQueriedRepositories = CollectionUtils.safeCopy(builder.mQueriedRepositories);
        this.mDoneRepositories = CollectionUtils.safeCopy(builder.mDoneRepositories);

        // getUnsyncedObjectIds() therefore never returns null, though it can be empty.
        this.mUnsyncedObjectIds = new HashMap<>();
        if (builder.mUnsyncedObjectIds != null) {
            for (Map.Entry<Repository.Type, List<String>> entry : builder.mUnsyncedObjectIds.entrySet()) {
                this.mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
            }
        }

        this.mSyncError = builder.mSyncError;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public String getLastCompleteSyncTimestamp() {
        return mLastCompleteSyncTimestamp;
    }

    public List<Repository.Type> getCurrentRepositories() {
        return mCurrentRepositories;
    }

    public List<Repository.Type> getQueriedRepositories() {
        return mQueriedRepositories;
    }

    public List<Repository.Type> getDoneRepositories() {
        return mDoneRepositories;
    }

    /**
     * This returns the internal map itself, not a copy.
     */
    public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
        return mUnsyncedObjectIds;
    }

    public SyncError getSyncError() {
        return mSyncError;
    }

}
