/*
 * Moves a RelatedOoi through a Parcel as id, localId, title, the OoiType ordinal and the labels as
 * an int array; readParcel rebuilds it reading that same order. Its Parcel constructor is public,
 * unlike the private ones in the other wrappers here, so code outside CREATOR can also build it
 * from a parcel.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * {@link Parcelable} for {@link RelatedOoi}.
 */
public class RelatedOoiWrapper extends BaseParcelableWrapper<RelatedOoi> {

  public RelatedOoiWrapper(RelatedOoi value) {
    super(value);
  }

  public RelatedOoiWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RelatedOoi readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();
    // The type travels as its ordinal, so the third OoiType constant is written as 2 and read back
    // as values()[2]. Writer and reader therefore need the same constant order, and an index
    // outside the array throws ArrayIndexOutOfBoundsException.
    OoiType type = OoiType.values()[in.readInt()];
    Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

    return RelatedOoi.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .type(type)
            .labels(labels)
            .build();
  }

  @Override
  public void writeParcel(RelatedOoi value, Parcel out, int flags) {
    String id = (String) value.get("id");
    String uniqueId = (String) value.get("localId");
    out.writeString(id);
    out.writeString(uniqueId);

    out.writeString(value.getTitle());
    out.writeInt(value.getType().ordinal());
    // Labels are written last, matching the setFromIntArray read at the end of readParcel.
    out.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
  }

  public static final Parcelable.Creator<RelatedOoiWrapper> CREATOR = new Parcelable.Creator<RelatedOoiWrapper>() {
    @Override
    public RelatedOoiWrapper createFromParcel(Parcel in) {
      return new RelatedOoiWrapper(in);
    }

    @Override
    public RelatedOoiWrapper[] newArray(int size) {
      return new RelatedOoiWrapper[size];
    }
  };
}
