/*
 * Loads the objects that match a content query through the community API, as detailed objects or
 * as snippets, and parcels the query through its wrapper. Both fetches hand the listener a pager
 * directly, with no prior lookup, after the requested count has been applied to a copy of the
 * query.
 */
package app.occupancy;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ContentQueryWrapper;

public class ContentQuerySource extends DataSource2 {

  @NonNull
  public final ContentQuery contentQuery;

  public ContentQuerySource(@NonNull ContentQuery contentQuery) {
    super();

    this.contentQuery = contentQuery;
  }

  @Override
  @NonNull
  public DataSourceType getType() {
    return DataSourceType.CONTENT_QUERY;
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {
    // The stored query field is final, and withCount returns a rebuilt copy when a limit applies,
    // so fetches with different counts do not change the stored query.
    listener.onResult(
        oax.community().loadOois(withCount(contentQuery, maximumCount), cachingOptions)
            .pager(startIndex));
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(
        oax.community().loadOoiSnippets(withCount(contentQuery, maximumCount), cachingOptions)
            .pager(startIndex));
  }

  // A count of -1 leaves the query unlimited
  @NonNull
  public final ContentQuery withCount(@NonNull ContentQuery query, int maximumCount) {
    // Example: a count of 25 returns a rebuilt query with count 25, while -1 returns the same
    // instance unchanged.
    if (maximumCount != -1) {
      query = query.newBuilder().count(maximumCount).build();
    }

    return query;
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<ContentQuerySource> CREATOR = new Parcelable.Creator<ContentQuerySource>() {
    @Override
    public ContentQuerySource createFromParcel(@NonNull Parcel source) {
      source.readInt(); // Ignore
      return new ContentQuerySource(source);
    }

    @Override
    public ContentQuerySource[] newArray(int size) {
      return new ContentQuerySource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The query is written with writeParcelable through its wrapper. The Parcel constructor reads
    // it back with the wrapper's class loader and unwraps it with value().
    dest.writeParcelable(new ContentQueryWrapper(contentQuery), flags);
  }

  public ContentQuerySource(@NonNull Parcel parcel) {
    super(parcel);

    contentQuery = ((ContentQueryWrapper) parcel.readParcelable(ContentQueryWrapper.class.getClassLoader())).value();
  }
}
