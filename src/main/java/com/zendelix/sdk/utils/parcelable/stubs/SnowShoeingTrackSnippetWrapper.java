/*
 * Carries a snow-shoeing track snippet across an Android Parcel by wrapping it in a Parcelable.
 * writeParcel flattens the snippet into strings, nested wrapper parcelables and ints. readParcel
 * pulls the same fields back in the identical order and rebuilds the snippet with its builder.
 * Each nested object goes through its own wrapper, so its byte layout is decided by that wrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SnowShoeingTrackSnippetWrapper extends BaseParcelableWrapper<SnowShoeingTrackSnippet> {

  /**
   * Android uses this static CREATOR to rebuild the wrapper from a Parcel, and createFromParcel
   * hands the Parcel to the private constructor.
   */
  public static final Parcelable.Creator<SnowShoeingTrackSnippetWrapper> CREATOR = new Parcelable.Creator<SnowShoeingTrackSnippetWrapper>() {
    @Override
    public SnowShoeingTrackSnippetWrapper[] newArray(int size) {
      return new SnowShoeingTrackSnippetWrapper[size];
    }

    @Override
    public SnowShoeingTrackSnippetWrapper createFromParcel(Parcel source) {
      return new SnowShoeingTrackSnippetWrapper(source);
    }
  };

  public SnowShoeingTrackSnippetWrapper(SnowShoeingTrackSnippet value) {
    super(value);
  }

  private SnowShoeingTrackSnippetWrapper(Parcel in) {
    super(in);
  }

  @Override
  public SnowShoeingTrackSnippet readParcel(Parcel in) {
    // Reads must match writeParcel field for field: id, localId, title, seven nested wrappers,
    // then open state and length. Moving any one of them shifts every later read onto the wrong
    // bytes.
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();
    CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
    IdObjectWrapper primaryImageWrapper =
        in.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
    RelatedRegionWrapper primaryRegionWrapper =
        in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfoWrapper =
        in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
    // The open state crosses as its enum ordinal, so both sides need the same OpenState constant
    // order. An ordinal of 2 reads back as whatever constant sits at index 2.
    OpenState openState = OpenState.values()[in.readInt()];
    int length = in.readInt();
    return SnowShoeingTrackSnippet
        .builder()
        .id(id)
        .set("localId", localId)
        .title(title)
        .category(categoryWrapper.value())
        .point(pointWrapper.value())
        .primaryImage(primaryImageWrapper.value())
        .meta(metaWrapper.value())
        .primaryRegion(primaryRegionWrapper.value())
        .communityInfo(communityInfoWrapper.value())
        .i18n(i18nWrapper.value())
        .openState(openState)
        .length(length)
        .build();
  }

  @Override
  public void writeParcel(SnowShoeingTrackSnippet value, Parcel dest, int flags) {
    // id and localId come through the generic get accessor, cast to String, and are written first
    // to match the first two reads in readParcel.
    String id = (String) value.get("id");
    String localId = (String) value.get("localId");
    dest.writeString(id);
    dest.writeString(localId);
    dest.writeString(value.getTitle());
    dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
    dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
    dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
    dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
    dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
    // getOpenState must be non-null here, because its ordinal is taken directly and there is no
    // sentinel for a missing state.
    dest.writeInt(value.getOpenState().ordinal());
    dest.writeInt(value.getLength());
  }
}
