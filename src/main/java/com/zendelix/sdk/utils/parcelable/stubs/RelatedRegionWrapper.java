/*
 * Serializes a RelatedRegion as id, localId, a type index and title, and rebuilds it through the
 * builder in readParcel, reading the same order. A missing type is written as -1 so that it comes
 * back as null.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RelatedRegionWrapper extends BaseParcelableWrapper<RelatedRegion> {

  public RelatedRegionWrapper(RelatedRegion value) {
    super(value);
  }

  private RelatedRegionWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RelatedRegion readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    // The index is range-checked before lookup. If Type has three constants, 1 maps to the second
    // one, while -1 (written for a null type) or 3 leaves type null instead of throwing.
    int _type = in.readInt();
    RelatedRegion.Type type = null;
    if (_type >= 0 && _type < RelatedRegion.Type.values().length) {
      type = RelatedRegion.Type.values()[_type];
    }
    String title = in.readString();

    return RelatedRegion.builder()
      .id(id)
      .set("localId", localId)
      .type(type)
      .title(title)
      .build();
  }

  @Override
  public void writeParcel(RelatedRegion value, Parcel out, int flags) {
    String id = (String) value.get("id");
    String uniqueId = (String) value.get("localId");
    out.writeString(id);
    out.writeString(uniqueId);

    // A null type is encoded as -1, which the range check in readParcel turns back into null.
    out.writeInt(value.getType() != null ? value.getType().ordinal() : -1);
    out.writeString(value.getTitle());
  }

  public static final Parcelable.Creator<RelatedRegionWrapper> CREATOR = new Parcelable.Creator<RelatedRegionWrapper>() {
    @Override
    public RelatedRegionWrapper createFromParcel(Parcel in) {
      return new RelatedRegionWrapper(in);
    }

    @Override
    public RelatedRegionWrapper[] newArray(int size) {
      return new RelatedRegionWrapper[size];
    }
  };
}
