/*
 * Holds the detailed form of a comment: a CommentSnippet plus images, texts and answer references,
 * created only through the nested Builder. Jackson deserializes it by creating a Builder with its
 * no-argument constructor, calling the @JsonProperty setters for each JSON key, then calling
 * build(). build() hands the builder to the private constructor, which reads the builder's fields
 * through static accessors. For this type the coordinates and isWinter properties are fixed: their
 * getters return null and false, and their builder setters only print a message. newBuilder()
 * seeds a Builder from an existing instance so that a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Comment.Builder.class)
public class Comment extends CommentSnippet implements OoiDetailed {

  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<IdObject> mAnswers;

  /**
   * Passes itself with static type Comment, so the most specific handle overload that accepts a
   * Comment is chosen at compile time.
   */
  @Override
  public void apply(OoiDetailedAction openZendeLixAction) {
    openZendeLixAction.handle(this);
  }

  /**
   * Returns the answers.
   */
  public List<IdObject> getAnswers() {
    return mAnswers;
  }

  // Comments have no coordinates.
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return null;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * The annotation keeps the JSON name "isWinter", which Jackson would otherwise shorten to
   * "winter" for an is-getter; the value is always false because the builder setter discards
   * input.
   */
  @Override
  @JsonProperty(value = "isWinter")
  public boolean isWinter() {
    return false;
  }

  /**
   * super(builder) must run first to fill the snippet fields; images and answers then go through
   * CollectionUtils.safeCopy, while texts is stored as the same Texts reference the builder held.
   */
  private Comment(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(Builder.imagesOf(builder));
    mTexts = Builder.textsOf(builder);
    mAnswers = CollectionUtils.safeCopy(Builder.answersOf(builder));
  }

  /**
   * Returns the ooi as {@link CommentSnippet}.
   */
  @Override
  public CommentSnippet asSnippet() {
    // Seeds the snippet's own builder with this object and returns the separate CommentSnippet it
    // builds.
    return new CommentSnippet.Builder(this).build();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * self() returns this, so fluent setters inherited from CommentBaseBuilder keep returning this
   * concrete Builder.
   */
  public static final class Builder extends CommentBaseBuilder<Builder, Comment> implements OoiDetailedBuilder<Builder, Comment> {

    private List<Image> mImages;

    private Texts mTexts;

    private List<IdObject> mAnswers;

    /**
     * Starts with an empty image list so addImage works before images() is called; answers and
     * texts stay null until set.
     */
    public Builder() {
      type(OoiType.COMMENT);
      this.mImages = new ArrayList<>();
    }

    @JsonProperty(value = "answers")
    public Builder answers(List<IdObject> answers) {
      this.mAnswers = answers;
      return this;
    }

    @JsonProperty(value = "images")
    @Override
    public Builder images(List<Image> images) {
      this.mImages = images;
      return this;
    }

    @Override
    public Builder self() {
      return this;
    }

    @JsonProperty(value = "texts")
    @Override
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    @JsonProperty(value = "coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      // Any coordinates value is dropped; apart from the message on standard error the builder is
      // unchanged.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    @JsonProperty(value = "isWinter")
    @Override
    public Builder isWinter(boolean isWinter) {
      // The flag is discarded, so a built Comment always reports isWinter as false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public Builder addImage(Image image) {
      return addImage(image, true);
    }

    @Override
    public Comment build() {
      return new Comment(this);
    }

    /**
     * After super(ooi) handles the snippet fields, lists go through safeCopy and texts stays a
     * shared reference, mirroring the private constructor.
     */
    public Builder(Comment ooi) {
      super(ooi);

      mImages = CollectionUtils.safeCopy(Comment.imagesOf(ooi));
      mTexts = Comment.textsOf(ooi);
      mAnswers = CollectionUtils.safeCopy(Comment.answersOf(ooi));
    }

    /**
     * Read by Comment's private constructor; the matching accessors below the Builder serve this
     * Builder's copying constructor.
     */
    private static List<IdObject> answersOf(Builder builder) {
      return builder.mAnswers;
    }

    private static List<Image> imagesOf(Builder builder) {
      return builder.mImages;
    }

    private static Texts textsOf(Builder builder) {
      return builder.mTexts;
    }

    @Override
    public Builder addImage(Image image, boolean sortFlag) {
      // Works on whatever list mImages holds, including one passed to images(), and forwards
      // sortFlag to OoiUtils.
      OoiUtils.addImage(mImages, image, sortFlag);
      return this;
    }
  }

  private static List<IdObject> answersOf(Comment ooi) {
    return ooi.mAnswers;
  }

  private static List<Image> imagesOf(Comment ooi) {
    return ooi.mImages;
  }

  private static Texts textsOf(Comment ooi) {
    return ooi.mTexts;
  }
}
