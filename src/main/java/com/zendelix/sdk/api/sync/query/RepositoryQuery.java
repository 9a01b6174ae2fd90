package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The query to use for loading objects from a {@link Repository}.
 */
public abstract class RepositoryQuery implements IdBlockQuery<RepositoryQuery> {

    /**
     * Null means no parent restriction was set.
     */
    @Nullable
    public final String mParentId;
    /**
     * Stays -1 unless the builder's startIndex was called.
     */
    public final int mStartIndex;
    /**
     * Stays -1 unless the builder's count was called.
     */
    public final int mCount;
    @NonNull
    public final Set<String> mIncludedIds;
    @NonNull
    public final Set<String> mExcludedIds;
    @NonNull
    public final Set<SyncObject.State> mSyncStates;
    public final boolean mGenerateSuggestions;
    @NonNull
    public final FilterQueryX mFilterQuery;
    public final boolean mUseBackendIds;

    /**
     * All state comes from the builder. The sets are copied and wrapped as unmodifiable, so later
     * builder changes cannot reach a built query.
     */
    public RepositoryQuery(@NonNull RepositoryQueryBuilder<?, ? extends RepositoryQuery> builder) {
        this.mParentId = builder.mParentId;
        this.mStartIndex = builder.mStartIndex;
        this.mCount = builder.mCount;
        this.mIncludedIds = Collections.unmodifiableSet(CollectionUtils.safeCopy(builder.mIncludedIds));
        this.mExcludedIds = Collections.unmodifiableSet(CollectionUtils.safeCopy(builder.mExcludedIds));
        this.mSyncStates = Collections.unmodifiableSet(CollectionUtils.safeCopy(builder.mSyncStates));
        this.mGenerateSuggestions = builder.mGenerateSuggestions;
        // The builder accepts filterQuery(null), so this fallback keeps mFilterQuery non-null with
        // an empty filter.
        this.mFilterQuery = builder.mFilterQuery != null ? builder.mFilterQuery : FilterQueryX.builder().build();
        this.mUseBackendIds = builder.mUseBackendIds;
    }

    @NonNull
    public abstract Repository.Type getType();

    /**
     * Each subclass passes itself to the action, so the action's handler for that concrete query
     * type is chosen at compile time.
     */
    public abstract void apply(@NonNull RepositoryQueryAction action);

    /**
     * Returns a builder that starts from this query's values, for making a changed copy.
     */
    @NonNull
    public abstract RepositoryQueryBuilder<?, ? extends RepositoryQuery> newBuilder();

    /**
     * Boxed to fit the IdBlockQuery contract. This is -1 when no count was set.
     */
    @NonNull
    @Override
    public Integer getCount() {
        return mCount;
    }

    // Builder

    /**
     * The builder to build the {@link RepositoryQuery}.
     */
    public static abstract class RepositoryQueryBuilder<T extends RepositoryQueryBuilder<T, V>, V extends RepositoryQuery> {

        @Nullable
        private String mParentId;
        private int mStartIndex;
        private int mCount;
        @Nullable
        private Set<String> mIncludedIds;
        @Nullable
        private Set<String> mExcludedIds;
        @Nullable
        private Set<SyncObject.State> mSyncStates;
        private boolean mGenerateSuggestions;
        private boolean mUseBackendIds;
        @Nullable
        protected FilterQueryX mFilterQuery;

        /**
         * Start index and count begin at -1 and keep it until set, so readers must handle -1.
         * Suggestions are on by default and backend ids are off.
         */
        public RepositoryQueryBuilder() {
            this.mStartIndex = -1;
            this.mCount = -1;
            this.mGenerateSuggestions = true;
            this.mUseBackendIds = false;
            this.mFilterQuery = FilterQueryX.builder().build();
        }

        /**
         * Copies the query's sets so edits on this builder leave the source query unchanged. The
         * filter is shared, not copied.
         */
        public RepositoryQueryBuilder(@NonNull RepositoryQuery query) {
            this.mParentId = query.mParentId;
            this.mStartIndex = query.mStartIndex;
            this.mCount = query.mCount;
            this.mIncludedIds = CollectionUtils.safeCopy(query.mIncludedIds);
            this.mExcludedIds = CollectionUtils.safeCopy(query.mExcludedIds);
            this.mSyncStates = CollectionUtils.safeCopy(query.mSyncStates);
            this.mGenerateSuggestions = query.mGenerateSuggestions;
            this.mUseBackendIds = query.mUseBackendIds;
            this.mFilterQuery = query.mFilterQuery != null ? query.mFilterQuery : FilterQueryX.builder().build();
        }

        @NonNull
        public abstract T self();

        @NonNull
        public abstract V build();

        /**
         * Only objects with this parent will be contained in the response.
         */
        @NonNull
        public T parentId(@Nullable String parentId) {
            this.mParentId = parentId;

            return self();
        }

        /**
         * Sets the filter for the query.
         */
        @NonNull
        public T filterQuery(@Nullable FilterQueryX filterQuery) {
            // Null is accepted here. The query constructor later replaces it with an empty filter.
            this.mFilterQuery = filterQuery;

            return self();
        }

        /**
         * Adds a {@link FilterSuggestion}'s parameters to the filter query.
         */
        @NonNull
        public T apply(@NonNull FilterSuggestion filterSuggestion) {
            // If filterQuery(null) was called before this, the suggestion is applied to an empty
            // filter.
            FilterQueryX base = this.mFilterQuery != null ? this.mFilterQuery : FilterQueryX.builder().build();
            this.mFilterQuery = base.newBuilder()
                .apply(filterSuggestion)
                .build();

            return self();
        }

        /**
         * Sets the position of the first search result in the response.
         */
        @NonNull
        public T startIndex(int startIndex) {
            this.mStartIndex = startIndex;

            return self();
        }

        /**
         * Sets the maximum number of search hits in the response.
         */
        @NonNull
        public T count(int count) {
            this.mCount = count;

            return self();
        }

        /**
         * Specify which matching items to return.
         *
         * @param ids The collection of ids to include
         */

        @NonNull
        public T includeIds(@Nullable Collection<String> ids) {
            // Null clears the restriction. Copying into a HashSet removes duplicate ids and
            // detaches the set from the caller's collection.
            this.mIncludedIds = ids != null ? new HashSet<>(ids) : null;

            return self();
        }

        /**
         * Convenience method, see {@link #includeIds(Collection)}.
         *
         * @param ids The ids to include
         */
        @NonNull
        public T includeIds(String... ids) {
            // A null array makes Arrays.asList throw NullPointerException. To clear the ids, pass
            // a null Collection instead.
            return includeIds(Arrays.asList(ids));
        }

        /**
         * Specify which matching items to exclude in the response.
         *
         * @param ids The collection of ids to exclude
         */
        @NonNull
        public T excludeIds(@Nullable Collection<String> ids) {
            // Null clears the exclusion. The ids are copied into a HashSet, so duplicates
            // collapse.
            this.mExcludedIds = ids != null ? new HashSet<>(ids) : null;

            return self();
        }

        /**
         * Convenience method, see {@link #excludeIds(Collection)}.
         *
         * @param ids The ids to exclude
         */
        @NonNull
        public T excludeIds(String... ids) {
            // A null array makes Arrays.asList throw NullPointerException. Use the Collection
            // overload with null to clear.
            return excludeIds(Arrays.asList(ids));
        }

        /**
         * Specify which sync states to include in the result.
         *
         * @see SyncObject.State
         */
        @NonNull
        public T syncStates(@Nullable Collection<SyncObject.State> syncStates) {
            // Null clears the state restriction. The states are copied into a HashSet.
            this.mSyncStates = syncStates != null ? new HashSet<>(syncStates) : null;

            return self();
        }

        /**
         * Convenience method, see {@link #syncStates(Collection)}.
         *
         * @see SyncObject.State
         */
        @NonNull
        public T syncStates(SyncObject.State... syncStates) {
            // A null array makes Arrays.asList throw NullPointerException.
            return syncStates(Arrays.asList(syncStates));
        }

        /**
         * Whether results should trigger suggestion generation, default <code>true</code>.
         */
        public T generateSuggestions(boolean generateSuggestions) {
            this.mGenerateSuggestions = generateSuggestions;

            return self();
        }

        /**
         * Whether to use backend IDs or local IDs for SyncObjects.
         */
        public T useBackendIds(boolean useBackendIds) {
            // Some subclass builders set this to true in their constructors, which overrides the
            // default of false.
            this.mUseBackendIds = useBackendIds;

            return self();
        }

    }

}
