/*
 * Converts a SearchQuery to and from a Parcel for BaseParcelableWrapper. writeParcel emits the
 * removed parameter names followed by the string form from asQueryString. readParcel reads both
 * back in that order and passes them to the SearchQuery builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchQueryWrapper extends BaseParcelableWrapper<SearchQuery> {

  public static final Parcelable.Creator<SearchQueryWrapper> CREATOR = new Parcelable.Creator<SearchQueryWrapper>() {
    @Override
    public SearchQueryWrapper createFromParcel(Parcel parcel) {
      return new SearchQueryWrapper(parcel);
    }

    @Override
    public SearchQueryWrapper[] newArray(int i) {
      return new SearchQueryWrapper[i];
    }
  };

  private SearchQueryWrapper(Parcel in) {
    super(in);
  }

  public SearchQueryWrapper(SearchQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public SearchQuery readParcel(Parcel in) {

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    // Turning the list into a set drops repeated names, so [q, q] reads back as {q}.
    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    String queryString = in.readString();

    return SearchQuery.builder().fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(SearchQuery value, Parcel out, int flags) {
    // Order matters here, because readParcel expects the list before the query string.
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeString(value.asQueryString());
  }
}
