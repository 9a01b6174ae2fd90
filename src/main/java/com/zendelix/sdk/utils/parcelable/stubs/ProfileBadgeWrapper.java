/*
 * Converts a ProfileBadge to and from an Android Parcel. writeParcel emits the id, then the
 * primary image in an IdObjectWrapper, then the images as an ImageWrapper typed array. readParcel
 * consumes them in that same order and rebuilds the badge through its builder. The nested wrappers
 * encode each part, and CREATOR is how Android creates this wrapper from a parcel.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ProfileBadgeWrapper extends BaseParcelableWrapper<ProfileBadge> {

  public ProfileBadgeWrapper(ProfileBadge value) {
    super(value);
  }

  private ProfileBadgeWrapper(Parcel in) {
    super(in);
  }

  @Override
  public ProfileBadge readParcel(Parcel in) {
    String id = in.readString();
    IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    // createTypedArray reads the length and elements that writeTypedArray produced, rebuilding
    // each entry with ImageWrapper.CREATOR.
    List<Image> images = ParcelableUtils.asList(in.createTypedArray(ImageWrapper.CREATOR));

    return ProfileBadge.builder()
      .id(id)
      .primaryImage(primaryImageWrapper.value())
      .images(images)
      .build();
  }

  @Override
  public void writeParcel(ProfileBadge value, Parcel out, int flags) {
    out.writeString(value.getId());
    out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);

    // Each image is wrapped index by index so the list can go out as one typed array; an empty
    // list writes a zero-length array.
    ImageWrapper[] images = new ImageWrapper[value.getImages().size()];
    for (int i = 0; i < images.length; i++) {
      images[i] = new ImageWrapper(value.getImages().get(i));
    }
    out.writeTypedArray(images, flags);
  }

  public static final Parcelable.Creator<ProfileBadgeWrapper> CREATOR = new Parcelable.Creator<ProfileBadgeWrapper>() {
    @Override
    public ProfileBadgeWrapper createFromParcel(Parcel in) {
      return new ProfileBadgeWrapper(in);
    }

    @Override
    public ProfileBadgeWrapper[] newArray(int size) {
      return new ProfileBadgeWrapper[size];
    }
  };

}
