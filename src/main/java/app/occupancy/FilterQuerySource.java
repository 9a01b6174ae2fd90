/*
 * Runs a filter query for objects, detailed or as snippets, after adjusting it to the user's
 * distance units and the requested count. The query is parcelled as its query string and rebuilt
 * from that string. applyPager turns the query that a pager actually used back into a new source.
 * It drops the count and start index from that query and carries over the selection and
 * configuration.
 */
package app.occupancy;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import app.units.format.FormatterFactory;
import units.UnitSystem;

public class FilterQuerySource extends DataSource2 {

  @NonNull
  public final FilterQueryX filterQuery;

  public FilterQuerySource(@NonNull FilterQueryX filterQuery) {
    super();

    this.filterQuery = filterQuery;
  }

  @NonNull
  public FilterQueryX getFilterQuery() {
    return filterQuery;
  }

  @Override
  @NonNull
  public DataSourceType getType() {
    return DataSourceType.FILTER;
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {
    // The unit and count adjustments build a new query on each call; the stored filterQuery stays
    // as constructed.
    listener.onResult(oax.filterX().findOois(applyUnitsAndCount(oax.getContext(), filterQuery, maximumCount), cachingOptions).pager(startIndex));
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(oax.filterX().findOoiSnippets(applyUnitsAndCount(oax.getContext(), filterQuery, maximumCount), cachingOptions).pager(startIndex));
  }

  // Sets the user's unit system and, unless the count is -1, limits the query
  @NonNull
  public final FilterQueryX applyUnitsAndCount(Context context, FilterQueryX filterQuery, int maximumCount) {
    // The unit system is resolved from the context on each call, so a change in the user's setting
    // takes effect at the next fetch.
    UnitSystem resolvedUnitSystem = FormatterFactory.
        create(context)
        .resolvedDistanceUnits();
    // Only IMPERIAL maps to the imperial format; any other resolved value, including null, falls
    // back to metric.
    filterQuery = filterQuery
        .newBuilder()
        .quantityFormat(resolvedUnitSystem == UnitSystem.IMPERIAL ? FilterQuery.QuantityFormat.IMPERIAL : FilterQuery.QuantityFormat.METRIC)
        .build();

    if (maximumCount != -1) {
      filterQuery = filterQuery.newBuilder().count(maximumCount).build();
    }

    return filterQuery;
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<FilterQuerySource> CREATOR = new Parcelable.Creator<FilterQuerySource>() {
    @Override
    public FilterQuerySource createFromParcel(@NonNull Parcel source) {
      source.readInt(); // Ignore
      return new FilterQuerySource(source);
    }

    @Override
    public FilterQuerySource[] newArray(int size) {
      return new FilterQuerySource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Stored as a query string; the Parcel constructor rebuilds the query from it with fillFrom,
    // so only what the string carries survives parcelling.
    dest.writeString(filterQuery.asQueryString());
  }

  @Override
  @NonNull
  public <T extends Identifiable> DataSource2 applyPager(@NonNull Pager<T> pager) {
    GetQuery usedQuery = pager.getUsedQuery();
    if (usedQuery != null) {
      // Count and start index are removed so the new source does not inherit the paging window of
      // the pager it came from. The remaining parameters are then filled into a copy of the stored
      // query.
      GetQuery query = usedQuery.newBuilder()
          .remove(FilterQuery.ParameterName.COUNT.getRawValue())
          .remove(FilterQuery.ParameterName.START_INDEX.getRawValue())
          .build();

      FilterQueryX filterQuery = this.filterQuery.newBuilder()
          .fillFrom(query)
          .build();

      // The user's selection and display configuration are kept for the refined query.
      FilterQuerySource source = new FilterQuerySource(filterQuery);
      source.setSelection(getSelection());
      source.setConfiguration(getConfiguration());
      return source;
    }

    // Without a used query, the parent's implementation decides the result.
    return super.applyPager(pager);
  }

  public FilterQuerySource(@NonNull Parcel parcel) {
    super(parcel);

    filterQuery = FilterQueryX.builder().fillFrom(parcel.readString()).build();
  }
}
