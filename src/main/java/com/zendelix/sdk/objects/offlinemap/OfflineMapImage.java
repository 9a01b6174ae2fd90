package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The {@link OfflineMapImage} contains information about the offlinemap's image
 */
@JsonDeserialize(builder = OfflineMapImage.Builder.class)
public class OfflineMapImage {

  private final String mId;

  /**
   * The image content is kept as a String. This class neither encodes nor checks it.
   */
  private final String mData;

  /**
   * Create new instance from a {@link OfflineMapImage.Builder} instance.
   *
   * @param builder the {@link OfflineMapImage.Builder} instance
   */
  private OfflineMapImage(OfflineMapImage.Builder builder) {
    mId = builder.mId;
    // Both fields are plain Strings and are copied by reference. Nothing here checks them for
    // null.
    mData = builder.mData;
  }

  /**
   * Returns a new {@link OfflineMapImage.Builder} instance.
   *
   * @return a new instance of {@link OfflineMapImage.Builder}
   */
  public static OfflineMapImage.Builder builder() {
    return new OfflineMapImage.Builder();
  }

  /**
   * Returns a newly created {@link OfflineMapImage.Builder} instance initialized
   * with property values from the current instance.
   *
   * @return the newly created {@link OfflineMapImage.Builder} instance
   */
  public OfflineMapImage.Builder newBuilder() {
    return new OfflineMapImage.Builder(this);
  }

  /**
   * Returns the id of the image.
   *
   * @return the id
   */
  public String getId() {
    return mId;
  }

  /**
   * Returns the data of the image.
   *
   * @return the data
   */
  public String getData() {
    return mData;
  }

  /**
   * Builder for {@link OfflineMapImage}
   */
  public static final class Builder {

    private String mId;

    private String mData;

    public Builder() {
    }

    /**
     * This copies both fields so that newBuilder followed by build reproduces this image.
     */
    public Builder(OfflineMapImage source) {
      mId = source.mId;
      mData = source.mData;
    }

    /**
     * Creates a new instance of {@link OfflineMapImage} from the current Builder instance.
     *
     * @return the new {@link OfflineMapImage} instance
     */
    public OfflineMapImage build() {
      return new OfflineMapImage(this);
    }

    /**
     * Updates the id.
     *
     * @param id the id
     * @return this builder instance
     */
    @JsonProperty("id")
    public Builder id(String id) {
      // Jackson sets this from the "id" property, and a missing property leaves it null.
      mId = id;

      return this;
    }

    /**
     * Updates the data.
     *
     * @param data the data
     * @return this builder instance
     */
    @JsonProperty("data")
    public Builder data(String data) {
      // No format or length rule is applied. Whatever the "data" property holds is stored
      // unchanged.
      mData = data;

      return this;
    }

  }

}
