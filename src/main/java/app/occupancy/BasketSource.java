/*
 * Serves the items of one basket as a paged list, either as detailed objects or as snippets, and
 * can be written to and rebuilt from a Parcel. Each fetch first loads the basket snippet for the
 * stored id asynchronously. Its callback takes the basket's item ids, caps them at the requested
 * count, requests those objects and hands the resulting pager to the listener. The pager's context
 * data carries the basket snippet under the "ooi_id" key. The broadcast filters cover the basket
 * types and the content types a basket can hold, both own and foreign.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class BasketSource extends DataSource2 {

  /**
   * Id of the basket whose items are listed; it is the only state this subclass adds, and it is
   * written after the parent's state when parcelled.
   */
  @NonNull
  public final String basketId;

  public BasketSource(@NonNull String basketId) {
    super();

    this.basketId = basketId;
  }

  @NonNull
  public String getBasketId() {
    return basketId;
  }

  @Override
  @NonNull
  public DataSource2.DataSourceType getType() {
    return DataSourceType.BASKET;
  }

  @Override
  @NonNull
  public IntentFilter[] createIntentFilters() {
    // Twenty-nine filters: the recently viewed basket update, then an update and a delete filter
    // for each of fourteen repository types, each with "*" in place of a single id, covering
    // baskets, routes, plans, tracks, POIs, conditions and facilities, own and foreign.
    return new IntentFilter[] {
        BasketsRepository.createRecentlyViewBasketUpdateIntentFilter(),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.ROUTES, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_ROUTES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_ROUTES, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PLANS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.PLANS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_PLANS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_PLANS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
    };
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {
    // Two asynchronous steps: the basket snippet is loaded first, and only inside its callback are
    // the items requested, because their ids come from the snippet. The helper takes maximumCount
    // before startIndex, unlike this method.
    oax.contents().loadBasketSnippet(basketId, cachingOptions)
        .async(basketSnippet -> loadDetailedForBasket(oax, maximumCount, cachingOptions, startIndex, listener, basketSnippet));
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {
    oax.contents().loadBasketSnippet(basketId, cachingOptions)
        .async(basketSnippet -> loadSnippetsForBasket(oax, maximumCount, cachingOptions, startIndex, listener, basketSnippet));
  }

  public final void loadDetailedForBasket(@NonNull OAX oax, int maximumCount, CachingOptions cachingOptions, int startIndex, @NonNull ResultListener<Pager<OoiDetailed>> listener, BasketSnippet basketSnippet) {
    // The id list is capped before the request, so at most maximumCount objects are asked for; the
    // pager is then opened at startIndex.
    Pager<OoiDetailed> pager = oax.contents().loadOois(collectItemIds(basketSnippet, maximumCount), cachingOptions).pager(startIndex);
    // Stores the whole basket snippet, not an id string, under the "ooi_id" key of the pager's
    // context data.
    pager.getContextData().put("ooi_id", basketSnippet);

    listener.onResult(pager);
  }

  public final void loadSnippetsForBasket(@NonNull OAX oax, int maximumCount, @NonNull CachingOptions cachingOptions, int startIndex, @NonNull ResultListener<Pager<OoiSnippet>> listener, BasketSnippet basketSnippet) {
    Pager<OoiSnippet> pager = oax.contents().loadOoiSnippets(collectItemIds(basketSnippet, maximumCount), cachingOptions).pager(startIndex);
    pager.getContextData().put("ooi_id", basketSnippet);

    listener.onResult(pager);
  }

  // A count of -1 keeps all item ids
  @NonNull
  public final List<String> collectItemIds(BasketSnippet basketSnippet, int maximumCount) {
    // A null snippet yields an empty list, so the request goes out with no ids instead of failing
    // here.
    List<String> itemIds = basketSnippet != null ? CollectionUtils.asIdList(basketSnippet.getItems()) : new ArrayList<>();

    // Example: with 5 items, a count of 3 keeps the first 3, a count of 10 keeps all 5 and 0 keeps
    // none. The result is a subList view over the id list. Counts below -1 make subList throw, so
    // callers pass -1 or a non-negative count.
    if (maximumCount != -1) {
      itemIds = itemIds.subList(0, Math.min(maximumCount, itemIds.size()));
    }

    return itemIds;
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<BasketSource> CREATOR = new Parcelable.Creator<BasketSource>() {
    @Override
    public BasketSource createFromParcel(@NonNull Parcel source) {
      // One leading int is consumed and not used; the constructor then reads the parent's state
      // and the basket id.
      source.readInt(); // Ignore
      return new BasketSource(source);
    }

    @Override
    public BasketSource[] newArray(int size) {
      return new BasketSource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Written after the parent's fields; the Parcel constructor reads it in the same position, so
    // both sides must change together.
    dest.writeString(basketId);
  }

  public BasketSource(@NonNull Parcel parcel) {
    super(parcel);

    basketId = parcel.readString();
  }
}
