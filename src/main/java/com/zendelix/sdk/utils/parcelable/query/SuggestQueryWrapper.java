/*
 * Converts a SuggestQuery to and from a Parcel for BaseParcelableWrapper. writeParcel emits the
 * removed parameter names and then the asQueryString form. readParcel reads them back positionally
 * in that order and rebuilds the query with the SuggestQuery builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuggestQueryWrapper extends BaseParcelableWrapper<SuggestQuery> {

  public static final Parcelable.Creator<SuggestQueryWrapper> CREATOR = new Parcelable.Creator<SuggestQueryWrapper>() {
    @Override
    public SuggestQueryWrapper createFromParcel(Parcel parcel) {
      return new SuggestQueryWrapper(parcel);
    }

    @Override
    public SuggestQueryWrapper[] newArray(int i) {
      return new SuggestQueryWrapper[i];
    }
  };

  private SuggestQueryWrapper(Parcel in) {
    super(in);
  }

  public SuggestQueryWrapper(SuggestQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public SuggestQuery readParcel(Parcel in) {

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    // Repeated names collapse here, so a written list [x, y, x] becomes {x, y}.
    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    String queryString = in.readString();

    return SuggestQuery.builder().fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(SuggestQuery value, Parcel out, int flags) {
    // The names are wrapped in an ArrayList because writeStringList needs a List, and
    // readStringList fills the list created on read.
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeString(value.asQueryString());
  }
}
