/*
 * Parcels an ImageSnippet as id, local id and title strings, an int-array form of its relation
 * set, and nested wrappers for location, meta, video, audio and source image info. It then reads
 * these back in the same order into the builder. The CREATOR path hands a parcel to the base class
 * through the private constructor. The write and read sequences must stay lined up field for
 * field.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

public class ImageSnippetWrapper extends BaseParcelableWrapper<ImageSnippet> {

  public ImageSnippetWrapper(@NonNull ImageSnippet value) {
    super(value);
  }

  @NonNull
  @Override
  public ImageSnippet readParcel(Parcel parcel) {
    String id = parcel.readString();
    String localId = parcel.readString();
    String title = parcel.readString();
    // Relations arrive as the int array that ParcelableUtils.asIntArray produced in writeParcel.
    // setFromIntArray turns them back into a set of ImageSnippet.Relation, so these helpers must
    // stay inverses of each other.
    Set<ImageSnippet.Relation> relations = ParcelableUtils.setFromIntArray(parcel.createIntArray(), ImageSnippet.Relation.class);
    // The nested wrappers come back in the written order: point, meta, video, audio, then source
    // image. Passing each wrapper's class loader lets readParcelable resolve that wrapper class.
    ApiLocationWrapper point = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
    MetaWrapper meta = parcel.readParcelable(MetaWrapper.class.getClassLoader());
    VideoInfoWrapper videoInfo = parcel.readParcelable(VideoInfoWrapper.class.getClassLoader());
    AudioInfoWrapper audioInfo = parcel.readParcelable(AudioInfoWrapper.class.getClassLoader());
    SourceImageInfoWrapper sourceImageInfo = parcel.readParcelable(SourceImageInfoWrapper.class.getClassLoader());

    return ImageSnippet.builder()
      .id(id)
      .set("localId", localId)
      .title(title)
      .relations(relations)
      .point(point.value())
      .meta(meta.value())
      .videoInfo(videoInfo.value())
      .audioInfo(audioInfo.value())
      .sourceImageInfo(sourceImageInfo.value())
      .build();
  }

  @Override
  public void writeParcel(@NonNull ImageSnippet value, Parcel parcel, int flags) {
    // id and localId are fetched through the keyed get accessor. On read they are restored with
    // id() and set("localId").
    String id = value.get("id");
    String localId = value.get("localId");

    parcel.writeString(id);
    parcel.writeString(localId);
    parcel.writeString(value.getTitle());
    parcel.writeIntArray(ParcelableUtils.asIntArray(value.getRelations()));
    parcel.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    parcel.writeParcelable(new VideoInfoWrapper(value.getVideoInfo()), flags);
    parcel.writeParcelable(new AudioInfoWrapper(value.getAudioInfo()), flags);
    parcel.writeParcelable(new SourceImageInfoWrapper(value.getSourceImageInfo()), flags);
  }

  public static final Parcelable.Creator<ImageSnippetWrapper> CREATOR = new Parcelable.Creator<ImageSnippetWrapper>() {
    @Override
    public ImageSnippetWrapper createFromParcel(Parcel in) {
      return new ImageSnippetWrapper(in);
    }

    @Override
    public ImageSnippetWrapper[] newArray(int size) {
      return new ImageSnippetWrapper[size];
    }
  };

  /**
   * Only CREATOR uses this constructor, and it passes the incoming parcel to the base class.
   */
  private ImageSnippetWrapper(Parcel in) {
    super(in);
  }

}
