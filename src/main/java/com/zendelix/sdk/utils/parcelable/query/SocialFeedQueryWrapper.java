/*
 * Converts a SocialFeedQuery to and from a Parcel for BaseParcelableWrapper. writeParcel emits the
 * feed type as an enum ordinal, then the removed parameter names, then the query string.
 * readParcel reads the same three fields in the same order and feeds them to the builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.SocialFeedQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SocialFeedQueryWrapper extends BaseParcelableWrapper<SocialFeedQuery> {

  public static final Parcelable.Creator<SocialFeedQueryWrapper> CREATOR = new Parcelable.Creator<SocialFeedQueryWrapper>() {
    @Override
    public SocialFeedQueryWrapper createFromParcel(Parcel parcel) {
      return new SocialFeedQueryWrapper(parcel);
    }

    @Override
    public SocialFeedQueryWrapper[] newArray(int i) {
      return new SocialFeedQueryWrapper[i];
    }
  };

  private SocialFeedQueryWrapper(Parcel in) {
    super(in);
  }

  public SocialFeedQueryWrapper(SocialFeedQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public SocialFeedQuery readParcel(Parcel in) {

    // The int indexes values() with no check, so it must be an ordinal written by writeParcel, and
    // an out-of-range value throws ArrayIndexOutOfBoundsException.
    SocialFeedQuery.Type type = SocialFeedQuery.Type.values()[in.readInt()];

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    String queryString = in.readString();

    return SocialFeedQuery.builder().type(type).fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(SocialFeedQuery value, Parcel out, int flags) {
    // getType() must be non-null here, because ordinal() is called on it directly and there is no
    // -1 case as in the basket query wrapper.
    out.writeInt(value.getType().ordinal());
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeString(value.asQueryString());
  }
}
