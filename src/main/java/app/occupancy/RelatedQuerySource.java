/*
 * Loads objects related to other content, as described by a RelatedQuery, through the SDK's
 * related-content API. A null query gives an empty pager without any API call. Otherwise the query
 * is rebuilt with the requested count, and default caching options are chosen for follower and
 * following lists when the caller passes none. createIntentFilters picks broadcast filters from
 * the query's types. When the types are null it takes every group. Parceling wraps the query in a
 * RelatedQueryWrapper, and a missing wrapper reads back as a null query.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.RelatedQueryWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link DataSource2} implementation for a {@link RelatedQuery}
 */
public class RelatedQuerySource extends DataSource2 {

    /**
     * A null query makes both fetch methods return an empty pager and makes createIntentFilters
     * return null.
     */
    @Nullable
    public final RelatedQuery query;

    public RelatedQuerySource(@Nullable RelatedQuery query) {
        this.query = query;
    }

    @Nullable
    public RelatedQuery getQuery() {
        return query;
    }

    @Nullable
    public final CachingOptions resolveCachingOptions(@Nullable CachingOptions cachingOptions, @Nullable RelatedQuery relatedQuery) {
        if (cachingOptions != null) {
            return cachingOptions;
        }

        if (relatedQuery != null
                && relatedQuery.getTypes() != null
                && (relatedQuery.getTypes().contains(RelatedQuery.Type.FOLLOWERS)
                || relatedQuery.getTypes().contains(RelatedQuery.Type.FOLLOWING))) {

            // Social lists: update from the server, but fall back to stale cached data on failure
            return CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .allowStaleDataBeforeFailing(true)
                    .build();
        }

        return null;
    }

    @Nullable
    public final RelatedQuery limitQuery(@NonNull RelatedQuery relatedQuery, int count) {
        // A count of -1 returns the query unchanged. Any other count rebuilds the query through
        // newBuilder with count set to that value.
        return count != -1 ? relatedQuery.newBuilder().count(count).build() : relatedQuery;
    }

    @Nullable
    @Override
    public IntentFilter[] createIntentFilters() {
        if (query != null) {
            // Filters are gathered per group of query types. Several related types can map to the
            // same repository, so one group can cover more than one type.
            Set<IntentFilter> intentFilters = new HashSet<>();

            Set<RelatedQuery.Type> queryTypes = query.getTypes();

            // Null types count as all types, so every branch below runs. Comments, reviews,
            // questions and community images all map to the COMMENTS repository, which has no
            // foreign variant here.
            if (queryTypes == null
                    || queryTypes.contains(RelatedQuery.Type.COMMENTS)
                    || queryTypes.contains(RelatedQuery.Type.REVIEWS)
                    || queryTypes.contains(RelatedQuery.Type.QUESTIONS)
                    || queryTypes.contains(RelatedQuery.Type.COMMUNITY_IMAGES)) {

                Repository.Type forType = Repository.Type.COMMENTS;
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forType, "*"));
            }

            // Conditions and tasks each register the own and the FOREIGN_ repository type.
            if (queryTypes == null || queryTypes.contains(RelatedQuery.Type.CONDITIONS)) {
                Repository.Type forType = Repository.Type.CONDITIONS;
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forType, "*"));

                Repository.Type forForeignType = Repository.Type.FOREIGN_CONDITIONS;
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forForeignType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forForeignType, "*"));
            }

            if (queryTypes == null || queryTypes.contains(RelatedQuery.Type.TASKS)) {
                Repository.Type forType = Repository.Type.TASKS;
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forType, "*"));

                Repository.Type forForeignType = Repository.Type.FOREIGN_TASKS;
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forForeignType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forForeignType, "*"));
            }

            if (queryTypes == null
                    || queryTypes.contains(RelatedQuery.Type.FOLLOWERS)
                    || queryTypes.contains(RelatedQuery.Type.FOLLOWING)) {

                // Unlike the groups above, the social group also registers create filters. It
                // covers both SOCIAL_FOLLOWERS and SOCIAL_FOLLOWING, whichever of the two query
                // types is present.
                Repository.Type forType = Repository.Type.SOCIAL_FOLLOWERS;
                intentFilters.add(Repository.Broadcast.createCreateIntentFilterFor(forType, "*"));
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forType, "*"));

                Repository.Type forForeignType = Repository.Type.SOCIAL_FOLLOWING;
                intentFilters.add(Repository.Broadcast.createCreateIntentFilterFor(forForeignType, "*"));
                intentFilters.add(Repository.Broadcast.createUpdateIntentFilterFor(forForeignType, "*"));
                intentFilters.add(Repository.Broadcast.createDeleteIntentFilterFor(forForeignType, "*"));
            }

            // A non-null query whose types contain none of the checked values returns null instead
            // of an empty array.
            return intentFilters.isEmpty() ? null : intentFilters.toArray(new IntentFilter[0]);
        }

        return null;
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.RELATED_QUERY;
    }

    @Override
    public void fetchDetailed(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {

        // Returns early with an empty pager, so neither limitQuery nor the OAX API is reached when
        // there is no query.
        if (this.query == null) {
            resultListener.onResult(emptyPager(startIndex, limit));
            return;
        }
        // The limited query is passed to resolveCachingOptions, which looks only at its types, so
        // changing the count does not affect the choice of caching options.
        RelatedQuery query = limitQuery(this.query, limit);
        CachingOptions realCachingOptions = resolveCachingOptions(cachingOptions, query);
        // The listener receives the pager directly from this call.
        resultListener.onResult(oax.contents().related().findOois(query, realCachingOptions).pager(startIndex));
    }

    @Override
    public void fetchSnippets(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {

        if (this.query == null) {
            // Same null-query early return as in fetchDetailed, for snippets.
            resultListener.onResult(emptyPager(startIndex, limit));
            return;
        }
        RelatedQuery query = limitQuery(this.query, limit);
        CachingOptions realCachingOptions = resolveCachingOptions(cachingOptions, query);
        resultListener.onResult(oax.contents().related().findOoiSnippets(query, realCachingOptions).pager(startIndex));
    }

    /** A pager whose providers return empty data and empty id lists, for a source without a query. */
    private static <T extends Identifiable> Pager<T> emptyPager(int startIndex, int limit) {
        // Uses the four-argument Pager constructor. Both providers delegate to the static
        // empty-request helpers of OfflineMapsDataSource.
        return new Pager<>(startIndex, limit,
                ids -> OfflineMapsDataSource.emptyRequest(ids), (c, l) -> OfflineMapsDataSource.emptyIdListRequest(c, l));
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The query is always written inside a wrapper, even when it is null. The parcel
        // constructor unwraps it after reading the superclass state.
        parcel.writeParcelable(new RelatedQueryWrapper(query), flags);
    }

    public static final Parcelable.Creator<RelatedQuerySource> CREATOR = new Parcelable.Creator<RelatedQuerySource>() {
        @Override
        public RelatedQuerySource createFromParcel(Parcel parcel) {
            // Discards one int before the parcel constructor, keeping later reads aligned.
            parcel.readInt();
            return new RelatedQuerySource(parcel);
        }

        @Override
        public RelatedQuerySource[] newArray(int size) {
            return new RelatedQuerySource[size];
        }
    };

    public RelatedQuerySource(@NonNull Parcel parcel) {
        super(parcel);

        RelatedQueryWrapper wrapper = parcel.readParcelable(RelatedQueryWrapper.class.getClassLoader());
        // A missing wrapper leaves the query null, which the fetch methods and createIntentFilters
        // treat as having no query.
        query = wrapper != null ? wrapper.value() : null;
    }
}
