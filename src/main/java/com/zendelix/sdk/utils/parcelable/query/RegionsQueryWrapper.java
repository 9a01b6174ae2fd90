/*
 * Converts a RegionsQuery to and from a Parcel for BaseParcelableWrapper. writeParcel emits the
 * removed parameter names and then the query string. readParcel must read them back in that same
 * order, because Parcel fields are positional, and then rebuilds the query with the builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionsQueryWrapper extends BaseParcelableWrapper<RegionsQuery> {

  public static final Parcelable.Creator<RegionsQueryWrapper> CREATOR = new Parcelable.Creator<RegionsQueryWrapper>() {
    @Override
    public RegionsQueryWrapper createFromParcel(Parcel parcel) {
      return new RegionsQueryWrapper(parcel);
    }

    @Override
    public RegionsQueryWrapper[] newArray(int i) {
      return new RegionsQueryWrapper[i];
    }
  };

  private RegionsQueryWrapper(Parcel in) {
    super(in);
  }

  public RegionsQueryWrapper(RegionsQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public RegionsQuery readParcel(Parcel in) {

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    // Duplicate names collapse into one entry here before reaching the builder.
    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    String queryString = in.readString();

    return RegionsQuery.builder().fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(RegionsQuery value, Parcel out, int flags) {
    // The names are copied into an ArrayList because writeStringList takes a List, and the written
    // order is the collection's iteration order.
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeString(value.asQueryString());
  }
}
