/*
 * Passes a HutSnippet through an Android Parcel. It writes the snippet as a fixed sequence of
 * strings, nested wrapper parcelables, two typed Tag arrays, a double, two ints and an int array.
 * It then reads that sequence back in the same order into the snippet's builder. Each nested
 * object, such as category, location, meta, region, community info, price info, i18n and open
 * times, travels inside its own wrapper and is unwrapped with value(). The read and write
 * sequences form the wire format and must be edited together.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class HutSnippetWrapper extends BaseParcelableWrapper<HutSnippet> {

  public HutSnippetWrapper(@NonNull HutSnippet value) {
    super(value);
  }

  @NonNull
  @Override
  public HutSnippet readParcel(Parcel parcel) {
    String id = parcel.readString();
    String localId = parcel.readString();

    String title = parcel.readString();
    CategoryWrapper category = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper point = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
    IdObjectWrapper primaryImage = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = parcel.readParcelable(MetaWrapper.class.getClassLoader());
    RelatedRegionWrapper primaryRegion = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfo = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    // notificationDistance sits between communityInfo and the property tags in both directions.
    // Its builder call comes near the end, but only its position in the parcel counts.
    double notificationDistance = parcel.readDouble();
    // Properties and seals are two separate typed arrays of TagWrapper, read with
    // TagWrapper.CREATOR and turned into lists by ParcelableUtils.asList. An empty list makes the
    // round trip as a zero-length array.
    List<Tag> properties = ParcelableUtils.asList(parcel.createTypedArray(TagWrapper.CREATOR));
    List<Tag> seals = ParcelableUtils.asList(parcel.createTypedArray(TagWrapper.CREATOR));
    PriceInfoWrapper priceInfo = parcel.readParcelable(PriceInfoWrapper.class.getClassLoader());
    I18nWrapper i18n = parcel.readParcelable(I18nWrapper.class.getClassLoader());
    // openState is stored as its enum ordinal. Reordering or inserting OpenState constants changes
    // how existing parcels decode, and an ordinal outside the current range throws
    // ArrayIndexOutOfBoundsException.
    OpenState openState = OpenState.values()[parcel.readInt()];
    int bedCount = parcel.readInt();
    OpenTimesWrapper openTimes = parcel.readParcelable(OpenTimesWrapper.class.getClassLoader());
    // Labels are encoded by ParcelableUtils.asIntArray on write and decoded here by
    // setFromIntArray with Label.class, so these two helpers must remain inverses of each other.
    Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);

    return HutSnippet.builder()
      .id(id)
      .set("localId", localId)
      .title(title)
      .category(category.value())
      .point(point.value())
      .primaryImage(primaryImage.value())
      .meta(meta.value())
      .primaryRegion(primaryRegion.value())
      .communityInfo(communityInfo.value())
      .properties(properties)
      .seals(seals)
      .priceInfo(priceInfo.value())
      .i18n(i18n.value())
      .openState(openState)
      .bedCount(bedCount)
      .openTimes(openTimes.value())
      .notificationDistance(notificationDistance)
      .labels(labels)
      .build();
  }

  @Override
  public void writeParcel(@NonNull HutSnippet value, Parcel parcel, int flags) {
    String id = value.get("id");
    String localId = value.get("localId");

    parcel.writeString(id);
    parcel.writeString(localId);
    parcel.writeString(value.getTitle());
    parcel.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
    parcel.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    parcel.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
    parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    parcel.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
    parcel.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
    parcel.writeDouble(value.getNotificationDistance());
    // getProperties and getSeals must be non-null here, because their size() sets the length of
    // the wrapper arrays. Each Tag is wrapped on its own so that writeTypedArray can write it
    // through its writeToParcel.
    TagWrapper[] properties = new TagWrapper[value.getProperties().size()];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = new TagWrapper(value.getProperties().get(i));
    }
    parcel.writeTypedArray(properties, flags);
    TagWrapper[] seals = new TagWrapper[value.getSeals().size()];
    for (int i = 0; i < seals.length; i++) {
      seals[i] = new TagWrapper(value.getSeals().get(i));
    }
    parcel.writeTypedArray(seals, flags);
    parcel.writeParcelable(new PriceInfoWrapper(value.getPriceInfo()), flags);
    parcel.writeParcelable(new I18nWrapper(value.getI18n()), flags);
    // getOpenState must be non-null, because ordinal() is called on it.
    parcel.writeInt(value.getOpenState().ordinal());
    parcel.writeInt(value.getBedCount());
    parcel.writeParcelable(new OpenTimesWrapper(value.getOpenTimes()), flags);
    parcel.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
  }

  /**
   * The parcel machinery looks up this field by name to rebuild HutSnippetWrapper instances.
   */
  public static final Parcelable.Creator<HutSnippetWrapper> CREATOR = new Parcelable.Creator<HutSnippetWrapper>() {
    @Override
    public HutSnippetWrapper createFromParcel(Parcel in) {
      return new HutSnippetWrapper(in);
    }

    @Override
    public HutSnippetWrapper[] newArray(int size) {
      return new HutSnippetWrapper[size];
    }
  };

  private HutSnippetWrapper(Parcel in) {
    super(in);
  }

}
