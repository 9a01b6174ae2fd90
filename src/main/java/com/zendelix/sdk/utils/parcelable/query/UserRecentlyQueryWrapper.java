/*
 * Converts a UserRecentlyQuery to and from a Parcel for BaseParcelableWrapper. Unlike the other
 * query wrappers here, it writes the query string first and the removed parameter names second.
 * readParcel mirrors that order before rebuilding the query with the builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.UserRecentlyQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserRecentlyQueryWrapper extends BaseParcelableWrapper<UserRecentlyQuery> {

  public static final Parcelable.Creator<UserRecentlyQueryWrapper> CREATOR = new Parcelable.Creator<UserRecentlyQueryWrapper>() {
    @Override
    public UserRecentlyQueryWrapper createFromParcel(Parcel parcel) {
      return new UserRecentlyQueryWrapper(parcel);
    }

    @Override
    public UserRecentlyQueryWrapper[] newArray(int i) {
      return new UserRecentlyQueryWrapper[i];
    }
  };

  private UserRecentlyQueryWrapper(Parcel in) {
    super(in);
  }

  public UserRecentlyQueryWrapper(UserRecentlyQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public UserRecentlyQuery readParcel(Parcel in) {

    // The query string is read first because writeParcel writes it first, and swapping this with
    // the list read would misalign the parcel.
    String queryString = in.readString();

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    // Duplicate names collapse into a single set entry.
    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    return UserRecentlyQuery.builder().fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(UserRecentlyQuery value, Parcel out, int flags) {
    out.writeString(value.asQueryString());
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
  }
}
