/*
 * Flattens a RegionSnippet into a Parcel as a fixed sequence. First come the id, localId and title
 * strings. Then come category, location point, bounding box, primary image, community info, meta
 * and i18n, each nested in its own wrapper. The teaser text comes last. readParcel consumes
 * exactly that sequence and rebuilds the snippet through its builder, unwrapping each nested
 * wrapper with value(). A Parcel is read by position, so readParcel and writeParcel must change
 * together.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RegionSnippetWrapper extends BaseParcelableWrapper<RegionSnippet> {

  public RegionSnippetWrapper(RegionSnippet value) {
    super(value);
  }

  private RegionSnippetWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RegionSnippet readParcel(Parcel in) {
    String id = in.readString();
    // localId is stored through the builder's generic set under the "localId" key, the same key
    // writeParcel reads it from with get.
    String localId = in.readString();
    String title = in.readString();
    // readParcelable uses each wrapper's class loader to resolve the class name that
    // writeParcelable recorded, then builds the object with that wrapper's CREATOR.
    CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
    BoundingBoxWrapper boundingBoxWrapper = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
    IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
    I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
    String teaserText = in.readString();

    return RegionSnippet.builder()
      .id(id)
      .set("localId", localId)
      .title(title)
      .category(categoryWrapper.value())
      .point(pointWrapper.value())
      .bbox(boundingBoxWrapper.value())
      .primaryImage(primaryImageWrapper.value())
      .communityInfo(communityInfoWrapper.value())
      .meta(metaWrapper.value())
      .i18n(i18nWrapper.value())
      .teaserText(teaserText)
      .build();
  }

  @Override
  public void writeParcel(RegionSnippet value, Parcel out, int flags) {
    // id and localId are fetched by key and cast to String, so a non-String value under either key
    // would throw ClassCastException here.
    String id = (String) value.get("id");
    String uniqueId = (String) value.get("localId");
    out.writeString(id);
    out.writeString(uniqueId);

    out.writeString(value.getTitle());
    out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);

    out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    out.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
    out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
    out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);

    out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    out.writeParcelable(new I18nWrapper(value.getI18n()), flags);

    out.writeString(value.getTeaserText());
  }

  public static final Parcelable.Creator<RegionSnippetWrapper> CREATOR = new Parcelable.Creator<RegionSnippetWrapper>() {
    @Override
    public RegionSnippetWrapper createFromParcel(Parcel in) {
      return new RegionSnippetWrapper(in);
    }

    @Override
    public RegionSnippetWrapper[] newArray(int size) {
      return new RegionSnippetWrapper[size];
    }
  };
}
