/*
 * Converts a RelatedQuery to and from a Parcel for BaseParcelableWrapper. Three fields travel in a
 * fixed order: the id, the removed parameter names and the query string. readParcel must read them
 * in exactly the order writeParcel writes them, because a Parcel has no field names.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelatedQueryWrapper extends BaseParcelableWrapper<RelatedQuery> {

  public static final Parcelable.Creator<RelatedQueryWrapper> CREATOR = new Parcelable.Creator<RelatedQueryWrapper>() {
    @Override
    public RelatedQueryWrapper createFromParcel(Parcel parcel) {
      return new RelatedQueryWrapper(parcel);
    }

    @Override
    public RelatedQueryWrapper[] newArray(int i) {
      return new RelatedQueryWrapper[i];
    }
  };

  private RelatedQueryWrapper(Parcel in) {
    super(in);
  }

  public RelatedQueryWrapper(RelatedQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public RelatedQuery readParcel(Parcel in) {
    // The id comes first on both sides, and reading it after the list would misalign every later
    // field.
    String id = in.readString();

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    String queryString = in.readString();

    return RelatedQuery.builder()
        .id(id)
        .fillFrom(queryString)
        .removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(RelatedQuery value, Parcel out, int flags) {
    // A null id is written as a null string, and readString returns it as null.
    out.writeString(value.getId());
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeString(value.asQueryString());
  }
}
