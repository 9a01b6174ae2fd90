/*
 * Parcels an Icon as three strings, url, color and name, and reads them back in that same order
 * into Icon's builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class IconWrapper extends BaseParcelableWrapper<Icon> {

  public IconWrapper(@NonNull Icon value) {
    super(value);
  }

  @NonNull
  @Override
  public Icon readParcel(Parcel parcel) {
    // All three fields are positional strings, so any reordering here must be matched in
    // writeParcel, or the values will swap without error.
    String url = parcel.readString();
    String color = parcel.readString();
    String name = parcel.readString();
    return Icon.builder().url(url).color(color).name(name).build();
  }

  @Override
  public void writeParcel(@NonNull Icon value, Parcel parcel, int flags) {
    parcel.writeString(value.getUrl());
    parcel.writeString(value.getColor());
    parcel.writeString(value.getName());
  }

  /**
   * The Android parcel machinery looks up this field by name to rebuild IconWrapper instances.
   */
  public static final Parcelable.Creator<IconWrapper> CREATOR = new Parcelable.Creator<IconWrapper>() {
    @Override
    public IconWrapper createFromParcel(Parcel in) {
      return new IconWrapper(in);
    }

    @Override
    public IconWrapper[] newArray(int size) {
      return new IconWrapper[size];
    }
  };

  /**
   * Returning 0 declares that the parcelled content holds no file descriptors or other special
   * objects.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  private IconWrapper(Parcel in) {
    super(in);
  }

}
