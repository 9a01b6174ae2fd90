/*
 * Converts a GuideSnippet to and from an Android Parcel so it can be passed between components.
 * writeParcel flattens the snippet into a fixed sequence of strings and nested wrapper
 * parcelables. readParcel consumes that same sequence and rebuilds the snippet through its
 * builder. CREATOR sends parcel-based construction through the private constructor to the base
 * class. The write order and the read order together form the wire format, so they must always be
 * changed together.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class GuideSnippetWrapper extends BaseParcelableWrapper<GuideSnippet> {

  public GuideSnippetWrapper(@NonNull GuideSnippet value) {
    super(value);
  }

  @NonNull
  @Override
  public GuideSnippet readParcel(Parcel parcel) {
    // Reads follow the exact order writeParcel used: id, localId, title, image, meta, i18n, point,
    // bbox, then teaser text. Reading one field out of place shifts every field after it.
    String id = parcel.readString();
    String localId = parcel.readString();

    String title = parcel.readString();
    IdObjectWrapper primaryImage = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = parcel.readParcelable(MetaWrapper.class.getClassLoader());
    I18nWrapper i18n = parcel.readParcelable(I18nWrapper.class.getClassLoader());
    ApiLocationWrapper point = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
    BoundingBoxWrapper bbox = parcel.readParcelable(BoundingBoxWrapper.class.getClassLoader());
    String teaserText = parcel.readString();

    // The order of the builder calls does not matter; only the order of the parcel reads does,
    // which is why bbox is set before point here even though point is read first.
    return GuideSnippet.builder()
      .id(id)
      .set("localId", localId)
      .title(title)
      .primaryImage(primaryImage.value())
      .meta(meta.value())
      .i18n(i18n.value())
      .bbox(bbox.value())
      .point(point.value())
      .teaserText(teaserText)
      .build();
  }

  @Override
  public void writeParcel(@NonNull GuideSnippet value, Parcel parcel, int flags) {
    // id and localId come through the keyed get accessor. On read they are restored with id() and
    // set("localId").
    String id = value.get("id");
    String localId = value.get("localId");

    parcel.writeString(id);
    parcel.writeString(localId);
    parcel.writeString(value.getTitle());
    parcel.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
    parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    parcel.writeParcelable(new I18nWrapper(value.getI18n()), flags);
    parcel.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    parcel.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
    parcel.writeString(value.getTeaserText());
  }

  /**
   * Android finds this static field by name when it unparcels a GuideSnippetWrapper, so it must
   * stay public, static, final and named CREATOR.
   */
  public static final Parcelable.Creator<GuideSnippetWrapper> CREATOR = new Parcelable.Creator<GuideSnippetWrapper>() {
    @Override
    public GuideSnippetWrapper createFromParcel(Parcel in) {
      return new GuideSnippetWrapper(in);
    }

    @Override
    public GuideSnippetWrapper[] newArray(int size) {
      return new GuideSnippetWrapper[size];
    }
  };

  private GuideSnippetWrapper(Parcel in) {
    super(in);
  }

}
