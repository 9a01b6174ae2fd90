/*
 * Converts a Comment to and from an Android Parcel. writeParcel wraps each nested object in its
 * own wrapper: primary image, meta, i18n, the related object and texts. It also turns the image
 * and answer lists into typed wrapper arrays, then writes every field in one fixed sequence.
 * readParcel reads that same sequence back and passes the unwrapped values to Comment.builder().
 * The two methods share no state, so their only contract is that field order and types match
 * exactly.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

/**
 * Parcelable wrapper for {@link Comment}.
 */
public class CommentWrapper extends BaseParcelableWrapper<Comment> {

  /**
   * {@inheritDoc}
   */
  @Override
  public Comment readParcel(Parcel in) {
    // Reads must follow the write order exactly: id, localId, four nested wrappers, teaser text,
    // assessment, experiencedAt, labels, texts, then the image and answer arrays. If a field is
    // added or moved on one side only, every later read lands on the wrong bytes.
    String id = in.readString();
    String localId = in.readString();
    IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
    I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
    RelatedOoiWrapper forOoi = in.readParcelable(RelatedOoiWrapper.class.getClassLoader());
    String teaserText = in.readString();
    double assessment = in.readDouble();
    String experiencedAt = in.readString();
    // Labels arrive as the int array that ParcelableUtils.asIntArray produced on the write side,
    // and setFromIntArray turns it back into a Set<Label>, so the two helpers must encode Label
    // the same way.
    Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
    TextsWrapper texts = in.readParcelable(TextsWrapper.class.getClassLoader());
    // Each typed array is decoded with the element wrapper's CREATOR to match writeTypedArray on
    // the write side, then turned back into a list.
    List<Image> images = ParcelableUtils.asList(in.createTypedArray(ImageWrapper.CREATOR));
    List<IdObject> answers = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));

    // Nested wrappers are unwrapped with value(); localId goes through the generic set by key,
    // while id has its own builder method.
    return Comment.builder()
        .id(id).set("localId", localId)
        .primaryImage(primaryImage.value())
        .meta(meta.value())
        .i18n(i18n.value())
        .forOoi(forOoi.value())
        .teaserText(teaserText)
        .assessment(assessment)
        .experiencedAt(experiencedAt)
        .labels(labels)
        .texts(texts.value())
        .images(images)
        .answers(answers)
        .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeParcel(Comment object, Parcel dest, int flags) {
    // id and localId are read by key through the generic get rather than through typed getters.
    String id = object.get("id");
    String localId = object.get("localId");
    IdObjectWrapper primaryImage = new IdObjectWrapper(object.getPrimaryImage());
    MetaWrapper meta = new MetaWrapper(object.getMeta());
    I18nWrapper i18n = new I18nWrapper(object.getI18n());
    RelatedOoiWrapper forOoi = new RelatedOoiWrapper(object.getFor());
    String teaserText = object.getTeaserText();
    double assessment = object.getAssessment();
    String experiencedAt = object.getExperiencedAt();
    int[] labels = ParcelableUtils.asIntArray(object.getLabels());
    TextsWrapper texts = new TextsWrapper(object.getTexts());
    List<Image> images = object.getImages();
    // Image is written through ImageWrapper, one wrapper per element, into an array sized to the
    // list; an empty list gives a zero-length array.
    ImageWrapper[] imagesArray = new ImageWrapper[images.size()];
    for (int i = 0, count = images.size(); i < count; i++) {
      imagesArray[i] = new ImageWrapper(images.get(i));
    }
    List<IdObject> answers = object.getAnswers();
    IdObjectWrapper[] answersArray = new IdObjectWrapper[answers.size()];
    for (int i = 0, count = answers.size(); i < count; i++) {
      answersArray[i] = new IdObjectWrapper(answers.get(i));
    }

    // This write order is the contract with readParcel and must stay in step with the read
    // sequence above.
    dest.writeString(id);
    dest.writeString(localId);
    dest.writeParcelable(primaryImage, flags);
    dest.writeParcelable(meta, flags);
    dest.writeParcelable(i18n, flags);
    dest.writeParcelable(forOoi, flags);
    dest.writeString(teaserText);
    dest.writeDouble(assessment);
    dest.writeString(experiencedAt);
    dest.writeIntArray(labels);
    dest.writeParcelable(texts, flags);
    dest.writeTypedArray(imagesArray, flags);
    dest.writeTypedArray(answersArray, flags);
  }

  /**
   * Android looks up this static CREATOR to rebuild the wrapper; createFromParcel hands the parcel
   * to the private constructor, and newArray only allocates an empty array of the requested size.
   */
  public static final Parcelable.Creator<CommentWrapper> CREATOR = new Parcelable.Creator<CommentWrapper>() {
    @Override
    public CommentWrapper createFromParcel(Parcel source) {
      return new CommentWrapper(source);
    }

    @Override
    public CommentWrapper[] newArray(int size) {
      return new CommentWrapper[size];
    }
  };

  /**
   * Reached only through CREATOR; the parcel goes straight to the base class constructor.
   */
  private CommentWrapper(Parcel in) {
    super(in);
  }

  public CommentWrapper(Comment object) {
    super(object);
  }

}
