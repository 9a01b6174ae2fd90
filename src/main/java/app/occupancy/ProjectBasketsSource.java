/*
 * Loads the baskets returned by a project query, as detailed objects or as snippets, and applies
 * the requested count to a copy of the query before each request. Each result pager passes through
 * Pager.copy before it reaches the listener. The query is parcelled through its wrapper type and
 * unwrapped again on reading.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ProjectBasketsQueryWrapper;

public class ProjectBasketsSource extends DataSource2 {

  @NonNull
  public final ProjectBasketsQuery query;

  public ProjectBasketsSource(@NonNull ProjectBasketsQuery query) {
    super();

    this.query = query;
  }

  @NonNull
  @Override
  public DataSource2.DataSourceType getType() {
    return DataSourceType.PROJECT_BASKETS_QUERY;
  }

  @Override
  public IntentFilter[] createIntentFilters() {
    return null;
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {
    // The listener is called within this method, unlike the sources that must first load a parent
    // object.
    listener.onResult(
        Pager.copy(
            oax.project().loadBaskets(withCount(query, maximumCount), cachingOptions)
                .pager(startIndex)));
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(
        Pager.copy(
            oax.project().loadBasketSnippets(withCount(query, maximumCount), cachingOptions)
                .pager(startIndex)));
  }

  // A count of -1 leaves the query unlimited
  @NonNull
  public final ProjectBasketsQuery withCount(@NonNull ProjectBasketsQuery query, int maximumCount) {
    // Example: a count of 10 yields a rebuilt query limited to 10, while -1 returns the same query
    // object.
    if (maximumCount != -1) {
      query = query.newBuilder().count(maximumCount).build();
    }

    return query;
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<ProjectBasketsSource> CREATOR = new Parcelable.Creator<ProjectBasketsSource>() {
    @Override
    public ProjectBasketsSource createFromParcel(@NonNull Parcel source) {
      // One leading int is consumed and not used before the constructor reads the parent's state
      // and then the query.
      source.readInt(); // Ignore
      return new ProjectBasketsSource(source);
    }

    @Override
    public ProjectBasketsSource[] newArray(int size) {
      return new ProjectBasketsSource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(new ProjectBasketsQueryWrapper(query), flags);
  }

  public ProjectBasketsSource(@NonNull Parcel parcel) {
    super(parcel);

    // Reads with the wrapper's class loader and unwraps with value(); this read must stay after
    // super(parcel) to match the order in writeToParcel.
    query = ((ProjectBasketsQueryWrapper) parcel.readParcelable(ProjectBasketsQueryWrapper.class.getClassLoader())).value();
  }
}
