/*
 * Lists the challenges related to one object, identified by its backend id. Each fetch asks the
 * community challenges API for the related challenges and then builds a local pager over the
 * returned list. The pager's id provider holds the list's ids, and its data provider picks the
 * matching elements out of that same list, so page loads are answered from memory through a result
 * request. The detailed and snippet paths differ only in the element type they cast to.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class RelatedChallengesSource extends DataSource2 {

  /**
   * Taken from the snippet at construction; it is the only state this subclass parcels after the
   * parent's.
   */
  public final String backendId;

  public RelatedChallengesSource(OoiSnippet ooiSnippet) {
    super();

    backendId = Utils.getBackendId(ooiSnippet);
  }

  @Override
  @NonNull
  public DataSourceType getType() {
    return DataSourceType.RELATED_CHALLENGES;
  }

  @Override
  @NonNull
  public IntentFilter[] createIntentFilters() {
    return new IntentFilter[] {
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),
    };
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {

    // The request is keyed only by backendId; startIndex and maximumCount are used when the local
    // pager is built from the answer.
    oax.community()
        .challenges()
        .findRelatedChallenges(backendId)
        .async(list -> deliverDetailedPager(startIndex, maximumCount, listener, list));
  }

  // Pages through the already loaded challenges instead of requesting them again
  public static void deliverDetailedPager(
      final int startIndex,
      final int maximumCount,
      @NonNull final ResultListener<Pager<OoiDetailed>> listener, final List list) {

    // Every element of list must be an OoiDetailed, because detailedRequest casts each one when a
    // page is loaded.
    Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(list));
    Pager.DataProvider dataProvider =
        ids -> detailedRequest(list, ids);

    listener.onResult(
        new Pager<>(
            startIndex,
            maximumCount,
            startIndex,
            startIndex,
            dataProvider,
            idProvider));
  }

  public static BaseRequest detailedRequest(List list, final List<String> ids) {
    List<OoiDetailed> data = new ArrayList<>();
    // Results follow the order of the requested ids, not the order of the list. An id with no
    // match is skipped, and when several elements share an id the first one wins. Example: ids [b,
    // a] over a list [a, b, c] give [b, a].
    for (String id : ids) {
      for (Object element : list) {
        OoiDetailed item = (OoiDetailed) element;
        if (item.getId().equals(id)) {
          data.add(item);
          break;
        }
      }
    }
    return RequestFactory.createResultRequest(data);
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {

    oax.community()
        .challenges()
        .findRelatedChallenges(backendId)
        .async(list -> deliverSnippetPager(startIndex, maximumCount, listener, list));
  }

  public static void deliverSnippetPager(
      final int startIndex,
      final int maximumCount,
      @NonNull final ResultListener<Pager<OoiSnippet>> listener, final List list) {
    // On a null list the method returns without calling the listener.
    if (list == null) return;

    Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(list));
    Pager.DataProvider dataProvider =
        ids -> snippetRequest(list, ids);

    listener.onResult(
        new Pager<>(
            startIndex,
            maximumCount,
            startIndex,
            startIndex,
            dataProvider,
            idProvider));
  }

  /**
   * Same lookup as detailedRequest, but each element is cast to OoiSnippet.
   */
  public static BaseRequest snippetRequest(List list, final List<String> ids) {
    List<OoiSnippet> data = new ArrayList<>();
    for (String id : ids) {
      for (Object element : list) {
        OoiSnippet item = (OoiSnippet) element;
        if (item.getId().equals(id)) {
          data.add(item);
          break;
        }
      }
    }
    return RequestFactory.createResultRequest(data);
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<RelatedChallengesSource> CREATOR = new Parcelable.Creator<RelatedChallengesSource>() {
    @Override
    public RelatedChallengesSource createFromParcel(@NonNull Parcel source) {
      // One leading int is consumed and not used before the constructor reads the parent's state
      // and then the backend id.
      source.readInt(); // Ignore
      return new RelatedChallengesSource(source);
    }

    @Override
    public RelatedChallengesSource[] newArray(int size) {
      return new RelatedChallengesSource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(backendId);
  }

  public RelatedChallengesSource(@NonNull Parcel parcel) {
    super(parcel);

    backendId = parcel.readString();
  }
}
