/*
 * Parcels a CoordinatesItem as its title, its value and its type, with the type stored as the enum
 * ordinal, and rebuilds it through the builder on read.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for {@link CoordinatesItem}.
 */
public class CoordinatesItemWrapper extends BaseParcelableWrapper<CoordinatesItem> {

  /**
   * Returns 0 because the written content carries no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public CoordinatesItem readParcel(Parcel in) {
    String title = in.readString();
    String value = in.readString();
    // type is the ordinal written by writeParcel, and values()[type] maps it back, so ordinal 1
    // decodes to the second declared constant. Reordering constants on one side changes the
    // decoded type, and an index past the end throws ArrayIndexOutOfBoundsException.
    int type = in.readInt();

    return CoordinatesItem.builder()
        .title(title)
        .value(value)
        .type(CoordinatesItem.Type.values()[type])
        .build();
  }

  //region parcelable boilerplate
  @Override
  public void writeParcel(CoordinatesItem object, Parcel dest, int flags) {
    dest.writeString(object.getTitle());
    dest.writeString(object.getValue());
    // getType() must not be null here, because ordinal() is called on it.
    dest.writeInt(object.getType().ordinal());
  }


  public static final Parcelable.Creator<CoordinatesItemWrapper> CREATOR = new Parcelable.Creator<CoordinatesItemWrapper>() {
    @Override
    public CoordinatesItemWrapper createFromParcel(Parcel source) {
      return new CoordinatesItemWrapper(source);
    }

    @Override
    public CoordinatesItemWrapper[] newArray(int size) {
      return new CoordinatesItemWrapper[size];
    }
  };

  /**
   * Public here, unlike the private parcel constructors of the other wrappers; CREATOR uses it.
   */
  public CoordinatesItemWrapper(Parcel in) {
    super(in);
  }

  public CoordinatesItemWrapper(CoordinatesItem object) {
    super(object);
  }
  //endregion
}
