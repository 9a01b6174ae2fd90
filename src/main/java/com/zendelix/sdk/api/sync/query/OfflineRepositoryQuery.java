/*
 * Describes a query for the offline repository that adds label filters to the shared settings. The
 * Builder keeps a required set and a forbidden set. havingLabel and notHavingLabel grow them one
 * label at a time, while requiredLabels and forbiddenLabels replace them whole. build removes
 * forbidden labels from the required set before the constructor takes each set through
 * CollectionUtils.safeCopy. newBuilder and newBlockQuery carry both sets into a new builder, so a
 * paged copy filters in the same way as the original query.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

public class OfflineRepositoryQuery extends RepositoryQuery {

    public static class Builder extends RepositoryQueryBuilder<Builder, OfflineRepositoryQuery> {

        /**
         * Labels an entry must carry; build subtracts the forbidden set from it, so it may shrink.
         */
        private Set<Label> mRequiredLabels;
        /**
         * Labels an entry must not carry; build only reads this set, and forbiddenLabels stores
         * the given set as it is.
         */
        private Set<Label> mForbiddenLabels;

        public Builder() {
            super();
            // New offline builders start with backend ids on, as the map queries do.
            useBackendIds(true);
        }

        /**
         * Carries both label sets of an existing query, which lets newBlockQuery keep the filters.
         */
        public Builder(OfflineRepositoryQuery other) {
            super(other);
            mRequiredLabels = CollectionUtils.safeCopy(other.getRequiredLabels());
            mForbiddenLabels = CollectionUtils.safeCopy(other.getForbiddenLabels());
        }

        @Override
        public OfflineRepositoryQuery build() {
            // Forbidden wins over required: a label in both sets is dropped from the required set,
            // e.g. required {A, B} and forbidden {B} build as required {A}. This edits the
            // builder's own copy, so a set passed to requiredLabels is left as it was.
            if (mForbiddenLabels != null && mRequiredLabels != null) {
                mRequiredLabels.removeAll(mForbiddenLabels);
            }
            return new OfflineRepositoryQuery(this);
        }

        @Override
        public Builder self() {
            return this;
        }

        public Builder forbiddenLabels(Set<Label> forbiddenLabels) {
            // Replaces the whole forbidden set, unlike notHavingLabel, which adds a single label.
            mForbiddenLabels = forbiddenLabels;
            return this;
        }

        public Builder havingLabel(Label label) {
            // Builds the new set from a safeCopy of the current one and stores it through
            // requiredLabels. For example, havingLabel(A) then havingLabel(B) leaves {A, B}.
            Set<Label> requiredLabels = CollectionUtils.safeCopy(mRequiredLabels);
            requiredLabels.add(label);
            return requiredLabels(requiredLabels);
        }

        public Builder notHavingLabel(Label label) {
            // Same pattern as havingLabel, for the forbidden set. For example, calling
            // havingLabel(B) and notHavingLabel(B) and then build leaves B out of the required
            // set.
            Set<Label> forbiddenLabels = CollectionUtils.safeCopy(mForbiddenLabels);
            forbiddenLabels.add(label);
            return forbiddenLabels(forbiddenLabels);
        }

        /**
         * Replaces any labels added before; the set is copied, not stored as given.
         */
        public Builder requiredLabels(Set<Label> requiredLabels) {
            mRequiredLabels = CollectionUtils.safeCopy(requiredLabels);
            return this;
        }

    }

    /**
     * Set after the builder's build has removed forbidden labels, so no label sits in both fields.
     */
    private final Set<Label> mRequiredLabels;
    private final Set<Label> mForbiddenLabels;

    private OfflineRepositoryQuery(Builder builder) {
        super(builder);
        // Each set comes from the builder through safeCopy rather than being taken as a direct
        // reference.
        mRequiredLabels = CollectionUtils.safeCopy(builder.mRequiredLabels);
        mForbiddenLabels = CollectionUtils.safeCopy(builder.mForbiddenLabels);
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Passes this as an OfflineRepositoryQuery, so the action can read both label sets in its
        // handler.
        action.handle(this);
    }

    public Set<Label> getForbiddenLabels() {
        // Returns the field itself; no further copy is made here.
        return mForbiddenLabels;
    }

    public Set<Label> getRequiredLabels() {
        return mRequiredLabels;
    }

    @Override
    public OfflineRepositoryQuery.Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public OfflineRepositoryQuery newBlockQuery(int count, int startIndex) {
        // The copy goes through the builder again, so build reapplies the forbidden-over-required
        // rule to the page query.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.OFFLINE;
    }

    public static OfflineRepositoryQuery.Builder builder() {
        return new OfflineRepositoryQuery.Builder();
    }

}
