/*
 * Flattens a ConditionSnippet into a Parcel and rebuilds it. writeParcel wraps each nested object
 * in its matching wrapper: category, point, primary image, meta, primary region, community info,
 * i18n and bounding box. These are written as nested Parcelables between the plain string, boolean
 * and identifier fields. readParcel reads the same fifteen values in the same order, unwraps each
 * with value() and calls ConditionSnippet.builder(). The community info reuses
 * CommunityInfoWrapper, so that wrapper's layout is embedded inside this one.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for {@link ConditionSnippet}.
 */
class ConditionSnippetWrapper extends BaseParcelableWrapper<ConditionSnippet> {

  /**
   * {@inheritDoc}
   */
  @Override
  public ConditionSnippet readParcel(Parcel in) {
    // Order must match the writes exactly. id, localId and title are three strings in a row, and
    // so are teaserText, dayOfInspection and validFrom, so a swap inside either group causes no
    // error, only misplaced text.
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();
    // Each nested wrapper is read with its own class loader so readParcelable can load the class
    // whose name writeParcelable recorded.
    CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
    IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
    RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
    String teaserText = in.readString();
    String dayOfInspection = in.readString();
    String validFrom = in.readString();
    // A single byte where any nonzero value means true.
    boolean isValidToday = in.readByte() != 0;
    // The bounding box is last, after the flag, matching its position as the final write.
    BoundingBoxWrapper bbox = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());

    // localId goes through the generic set by key, while id uses the dedicated builder method.
    return ConditionSnippet.builder()
        .id(id).set("localId", localId)
        .title(title)
        .category(category.value())
        .point(point.value())
        .primaryImage(primaryImage.value())
        .meta(meta.value())
        .primaryRegion(primaryRegion.value())
        .communityInfo(communityInfo.value())
        .i18n(i18n.value())
        .teaserText(teaserText)
        .dayOfInspection(dayOfInspection)
        .validFrom(validFrom)
        .isValidToday(isValidToday)
        .bbox(bbox.value())
        .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeParcel(ConditionSnippet object, Parcel dest, int flags) {
    // id and localId are taken by key rather than through typed getters.
    String id = object.get("id");
    String localId = object.get("localId");
    String title = object.getTitle();
    // Each nested object is wrapped so it can be written as a Parcelable; the matching read uses
    // the same wrapper class.
    CategoryWrapper category = new CategoryWrapper(object.getCategory());
    ApiLocationWrapper point = new ApiLocationWrapper(object.getPoint());
    IdObjectWrapper primaryImage = new IdObjectWrapper(object.getPrimaryImage());
    MetaWrapper meta = new MetaWrapper(object.getMeta());
    RelatedRegionWrapper primaryRegion = new RelatedRegionWrapper(object.getPrimaryRegion());
    CommunityInfoWrapper communityInfo = new CommunityInfoWrapper(object.getCommunityInfo());
    I18nWrapper i18n = new I18nWrapper(object.getI18n());
    String teaserText = object.getTeaserText();
    String dayOfInspection = object.getDayOfInspection();
    String validFrom = object.getValidFrom();
    boolean isValidToday = object.isValidToday();
    BoundingBoxWrapper bbox = new BoundingBoxWrapper(object.getBbox());

    // This sequence is the layout that readParcel depends on; change both methods together.
    dest.writeString(id);
    dest.writeString(localId);
    dest.writeString(title);
    dest.writeParcelable(category, flags);
    dest.writeParcelable(point, flags);
    dest.writeParcelable(primaryImage, flags);
    dest.writeParcelable(meta, flags);
    dest.writeParcelable(primaryRegion, flags);
    dest.writeParcelable(communityInfo, flags);
    dest.writeParcelable(i18n, flags);
    dest.writeString(teaserText);
    dest.writeString(dayOfInspection);
    dest.writeString(validFrom);
    dest.writeByte((byte) (isValidToday ? 1 : 0));
    dest.writeParcelable(bbox, flags);
  }

  /**
   * Static creator required by Parcelable; newArray only allocates.
   */
  public static final Parcelable.Creator<ConditionSnippetWrapper> CREATOR = new Parcelable.Creator<ConditionSnippetWrapper>() {
    @Override
    public ConditionSnippetWrapper createFromParcel(Parcel source) {
      return new ConditionSnippetWrapper(source);
    }

    @Override
    public ConditionSnippetWrapper[] newArray(int size) {
      return new ConditionSnippetWrapper[size];
    }
  };

  /**
   * Used only by CREATOR; the parcel is handed to the base class constructor.
   */
  private ConditionSnippetWrapper(Parcel in) {
    super(in);
  }

  public ConditionSnippetWrapper(ConditionSnippet object) {
    super(object);
  }

}
