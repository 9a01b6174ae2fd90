/*
 * A data source backed by a fixed list of content ids. Both fetch methods first cut the id list to
 * the requested limit, resolve it through the SDK's contents API into detailed objects or
 * snippets, and pass a pager starting at the given index straight to the listener. For change
 * notifications it registers update and delete filters for a broad set of repository types. When
 * the recently-viewed basket is among the ids, it also adds that basket's own filter. Parceling
 * writes the superclass state and then the ids, and the parcel constructor reads them back in that
 * same order.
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
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IdListSource extends DataSource2 {

    /**
     * Filled by CollectionUtils.safeCopy in the list constructor and by createStringArrayList in
     * the parcel constructor. It is read as-is by limitIds, createIntentFilters and writeToParcel.
     */
    @NonNull
    public final List<String> ids;

    public IdListSource(@Nullable List<String> ids) {
        this.ids = CollectionUtils.safeCopy(ids);
    }

    @NonNull
    public List<String> getIds() {
        return ids;
    }

    @NonNull
    public final List<String> limitIds(@NonNull List<String> ids, int limit) {
        return limit != -1 ? ids.subList(0, Math.min(limit, ids.size())) : ids;
    }

    @Nullable
    @Override
    public IntentFilter[] createIntentFilters() {
        // Only update and delete filters are built here, not create filters. Each pair passes "*"
        // as the second argument for both the own and the FOREIGN_ variant of a type. COMMENTS,
        // CHALLENGES, SOCIAL_GROUPS and TEAM_ACTIVITIES have no FOREIGN_ variant in this list.
        IntentFilter[] intentFilters = {
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.ROUTES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_ROUTES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_ROUTES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
        };

        // Both the local id and the raw value of the recently-viewed basket are checked, so the
        // extra filter is added whichever form the list holds.
        if (ids != null
                && (ids.contains(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId())
                || ids.contains(BasketsRepository.BasketId.RECENTLY_VIEWED.getRawValue()))) {

            // Arrays.asList returns a fixed-size list, so the filters are copied into an ArrayList
            // before the extra filter is appended.
            List<IntentFilter> intentFilterList = new ArrayList<>(Arrays.asList(intentFilters));
            intentFilterList.add(BasketsRepository.createRecentlyViewBasketUpdateIntentFilter());
            return intentFilterList.toArray(new IntentFilter[0]);
        }

        return intentFilters;
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.ID_LIST;
    }

    @Override
    public void fetchDetailed(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {

        // The listener is called directly inside this method with the pager built from the limited
        // ids. The startIndex only sets where the pager begins and does not shorten the id list.
        resultListener.onResult(oax.contents().loadOois(limitIds(ids, limit), cachingOptions).pager(startIndex));
    }

    @Override
    public void fetchSnippets(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {

        // Same flow as fetchDetailed, but snippets are loaded instead of detailed objects.
        resultListener.onResult(oax.contents().loadOoiSnippets(limitIds(ids, limit), cachingOptions).pager(startIndex));
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Must stay after super.writeToParcel, because the parcel constructor reads the superclass
        // state first and the id list second.
        parcel.writeStringList(ids);
    }

    public static final Parcelable.Creator<IdListSource> CREATOR = new Parcelable.Creator<IdListSource>() {
        @Override
        public IdListSource createFromParcel(Parcel parcel) {
            // Reads and discards one int before the parcel constructor runs. Without this, every
            // later read would be shifted by one value.
            parcel.readInt();
            return new IdListSource(parcel);
        }

        @Override
        public IdListSource[] newArray(int size) {
            return new IdListSource[size];
        }
    };

    public IdListSource(@NonNull Parcel parcel) {
        super(parcel);
        // Mirrors writeToParcel by reading the string list that follows the superclass state.
        this.ids = parcel.createStringArrayList();
    }
}
