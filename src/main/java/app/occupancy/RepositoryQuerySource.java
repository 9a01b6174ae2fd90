/*
 * Loads objects from local repositories through RepositoryManager, as described by a
 * RepositoryQuery, into pagers starting at a given index. The query is first rebuilt with the
 * requested count unless that count is -1. createIntentFilters subscribes to create, update and
 * delete broadcasts for the query's repository type. It widens MY_MAP to several content types and
 * adds the recently-viewed filter for BASKETS. Buddy-beacon snippets take a separate path through
 * the PelvaNix repository and are mapped to snippets. Parceling wraps the query in a
 * RepositoryQueryWrapper.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.parcelable.RepositoryQueryWrapper;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.fragments.SnippetFactory;

/**
 * A {@link DataSource2} implementation for a {@link RepositoryQuery}
 */
public class RepositoryQuerySource extends DataSource2 {

    @NonNull
    public final RepositoryQuery query;

    public RepositoryQuerySource(@NonNull RepositoryQuery query) {
        this.query = query;
    }

    @NonNull
    public final IntentFilter[] createFiltersFor(@NonNull Repository.Type type) {
        if (type == Repository.Type.BASKETS) {
            return new IntentFilter[]{
                    BasketsRepository.createRecentlyViewBasketUpdateIntentFilter(),
                    Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
            };
        } else {
            return new IntentFilter[]{
                    Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
            };
        }
    }

    @NonNull
    public RepositoryQuery getQuery() {
        return query;
    }

    @Nullable
    public final RepositoryQuery limitQuery(@NonNull RepositoryQuery repositoryQuery, int count) {
        // A count of -1 returns the same query. Any other count rebuilds it through newBuilder
        // with that count.
        return count != -1 ? repositoryQuery.newBuilder().count(count).build() : repositoryQuery;
    }

    @Nullable
    @Override
    public IntentFilter[] createIntentFilters() {
        // A query without a type yields null, so no filters are registered.
        if (query != null && query.getType() != null) {
            if (query.getType() == Repository.Type.MY_MAP) {
                // My map shows content of several repositories, so listen to changes in all of them
                List<IntentFilter> intentFilters = new ArrayList<>();

                // MY_MAP gets its own filters plus those of ten content types. Each call adds
                // three filters, so the result holds 33.
                intentFilters.addAll(Arrays.asList(createFiltersFor(query.getType())));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.ROUTES)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.TRACKS)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.CONDITIONS)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FACILITIES)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.POIS)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FOREIGN_ROUTES)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FOREIGN_TRACKS)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FOREIGN_CONDITIONS)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FOREIGN_FACILITIES)));
                intentFilters.addAll(Arrays.asList(createFiltersFor(Repository.Type.FOREIGN_POIS)));

                return intentFilters.toArray(new IntentFilter[0]);
            } else {
                // Any other type gets three filters, or four for BASKETS.
                return createFiltersFor(query.getType());
            }
        }

        return null;
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.REPOSITORY_QUERY;
    }

    @Override
    public void fetchDetailed(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {

        // The query is limited before loading, and the listener receives the pager directly from
        // this call.
        resultListener.onResult(RepositoryManager.instance(oax.getContext())
                .loadOois(limitQuery(query, limit), cachingOptions)
                .pager(startIndex));
    }

    @Override
    public void fetchSnippets(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {

        // This branch casts the limited query to PelvaNixRepositoryQuery, so a BUDDY_BEACON query
        // must be that subtype, whether limitQuery returns it as-is or rebuilds it. Pager.copy
        // turns each loaded item into a snippet with SnippetFactory::pelvaNixSnippet.
        if (query.getType() == Repository.Type.BUDDY_BEACON) {
            resultListener.onResult(Pager.copy(RepositoryManager.instance(oax.getContext())
                    .getPelvaNix()
                    .loadBuddyBeacons((PelvaNixRepositoryQuery) limitQuery(query, limit), cachingOptions)
                    .pager(startIndex),
                    SnippetFactory::pelvaNixSnippet));
        } else {
            resultListener.onResult(RepositoryManager.instance(oax.getContext())
                    .loadOoiSnippets(limitQuery(query, limit), cachingOptions)
                    .pager(startIndex));
        }
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written after the superclass state, in the order the parcel constructor expects.
        parcel.writeParcelable(new RepositoryQueryWrapper(query), flags);
    }

    public static final Parcelable.Creator<RepositoryQuerySource> CREATOR = new Parcelable.Creator<RepositoryQuerySource>() {
        @Override
        public RepositoryQuerySource createFromParcel(Parcel parcel) {
            // Discards one int so that the parcel constructor starts at the superclass state.
            parcel.readInt();
            return new RepositoryQuerySource(parcel);
        }

        @Override
        public RepositoryQuerySource[] newArray(int size) {
            return new RepositoryQuerySource[size];
        }
    };

    public RepositoryQuerySource(@NonNull Parcel parcel) {
        super(parcel);
        // Unwraps the wrapper immediately, so this constructor relies on writeToParcel having
        // written one.
        this.query = parcel.<RepositoryQueryWrapper>readParcelable(RepositoryQueryWrapper.class.getClassLoader()).value();
    }
}
