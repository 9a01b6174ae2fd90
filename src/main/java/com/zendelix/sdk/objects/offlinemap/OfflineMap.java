package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * The {@link OfflineMap} contains information about an offlinemap
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap extends IdObject {

  private final String mTitle;

  private final OfflineMapConfig mMapConfig;

  private final List<BoundingBox> mBoundingBoxes;

  private final RelatedOoi mRelatedObject;

  /**
   * This is a primitive, so an unset zoom reads as 0 and cannot be told apart from an explicit
   * zoom of 0.
   */
  private final int mMinZoom;

  private final int mMaxZoom;

  /**
   * Tile and byte counters are primitive longs, so they default to 0 when the builder never sets
   * them.
   */
  private final long mDownloadedTiles;

  private final long mDownloadedBytes;

  private final Meta mMeta;

  private final OfflineMapImage mImage;

  private final Set<String> mDevices;

  /**
   * A Boolean is used so that null can mean "not given", separate from true and false. The
   * getter's NON_NULL rule depends on this.
   */
  private final Boolean mIsFullsizeDownload;

  /**
   * Create new instance from a {@link OfflineMap.Builder} instance.
   *
   * @param builder the {@link OfflineMap.Builder} instance
   */
  private OfflineMap(Builder builder) {
    // The IdObject part is filled from the builder's BaseBuilder state before the fields declared
    // here are copied.
    super(builder);

    mTitle = builder.mTitle;
    mMapConfig = builder.mMapConfig;
    // The list is passed through CollectionUtils.safeCopy rather than stored directly, so the
    // built map does not keep the builder's own list reference. Later changes to that builder
    // should not reach this instance.
    mBoundingBoxes = CollectionUtils.safeCopy(builder.mBoundingBoxes);
    mRelatedObject = builder.mRelatedObject;
    mMinZoom = builder.mMinZoom;
    mMaxZoom = builder.mMaxZoom;
    mDownloadedTiles = builder.mDownloadedTiles;
    mDownloadedBytes = builder.mDownloadedBytes;
    mMeta = builder.mMeta;
    mImage = builder.mImage;
    // The device set is passed through safeCopy for the same reason as the bounding boxes, since
    // the builder may be reused after build.
    mDevices = CollectionUtils.safeCopy(builder.mDevices);
    mIsFullsizeDownload = builder.mIsFullsizeDownload;
  }

  /**
   * Returns a new {@link OfflineMap.Builder} instance.
   *
   * @return a new instance of {@link OfflineMap.Builder}
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a newly created {@link OfflineMap.Builder} instance initialized
   * with property values from the current instance.
   *
   * @return the newly created {@link OfflineMap.Builder} instance
   */
  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Returns the title.
   *
   * @return the title
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Returns the map config for offline map.
   *
   * @return the map config
   */
  public OfflineMapConfig getMapConfig() {
    return mMapConfig;
  }

  /**
   * Returns the bounding boxes.
   *
   * @return the bounding boxes
   */
  public List<BoundingBox> getBoundingBoxes() {
    return mBoundingBoxes;
  }

  /**
   * Returns the related object.
   *
   * @return the related object
   */
  public RelatedOoi getRelatedObject() {
    return mRelatedObject;
  }

  /**
   * Returns the min zoom.
   *
   * @return the min zoom
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public int getMinZoom() {
    // With NON_DEFAULT, Jackson leaves this property out when it is 0. A real min zoom of 0 is
    // therefore not written and comes back as 0 only through the primitive default.
    return mMinZoom;
  }

  /**
   * Returns the max zoom.
   *
   * @return the max zoom
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public int getMaxZoom() {
    // Like min zoom, a max zoom of 0 is left out of the serialized output.
    return mMaxZoom;
  }

  /**
   * Returns the downloaded tiles.
   *
   * @return the tile count
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public long getDownloadedTiles() {
    // Zero tiles is omitted on write. A reader sees the same 0 because the builder field defaults
    // to 0.
    return mDownloadedTiles;
  }

  /**
   * Returns the downloaded bytes.
   *
   * @return the downloaded bytes
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public long getDownloadedBytes() {
    // Zero bytes is omitted on write and reads back as the builder's default 0.
    return mDownloadedBytes;
  }

  /**
   * Returns the meta.
   *
   * @return the meta
   */
  public Meta getMeta() {
    return mMeta;
  }

  /**
   * Returns the image.
   *
   * @return the image
   */
  public OfflineMapImage getImage() {
    return mImage;
  }

  /**
   * Returns the devices.
   *
   * @return the devices
   */
  public Set<String> getDevices() {
    return mDevices;
  }

  /**
   * Returns the fullsize download flag.
   *
   * @return the fullsize download flag
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Boolean getIsFullsizeDownload() {
    // Null is left out of the output, so false is written while an absent flag is not.
    return mIsFullsizeDownload;
  }

  /**
   * Builder for {@link OfflineMap}
   */
  public static final class Builder extends BaseBuilder<Builder, OfflineMap> {

    private String mTitle;

    private OfflineMapConfig mMapConfig;

    private List<BoundingBox> mBoundingBoxes;

    private RelatedOoi mRelatedObject;

    private int mMinZoom;

    private int mMaxZoom;

    private long mDownloadedTiles;

    private long mDownloadedBytes;

    private Meta mMeta;

    private OfflineMapImage mImage;

    private Set<String> mDevices;

    private Boolean mIsFullsizeDownload;

    public Builder() {
    }

    /**
     * This copies every field, including the IdObject part through super, so newBuilder followed
     * by build gives an equal map.
     */
    public Builder(OfflineMap source) {
      super(source);

      mTitle = source.mTitle;
      mMapConfig = source.mMapConfig;
      // The collections are passed through safeCopy so that editing the new builder does not touch
      // the source instance.
      mBoundingBoxes = CollectionUtils.safeCopy(source.mBoundingBoxes);
      mRelatedObject = source.mRelatedObject;
      mMinZoom = source.mMinZoom;
      mMaxZoom = source.mMaxZoom;
      mDownloadedTiles = source.mDownloadedTiles;
      mDownloadedBytes = source.mDownloadedBytes;
      mMeta = source.mMeta;
      mImage = source.mImage;
      mDevices = CollectionUtils.safeCopy(source.mDevices);
      mIsFullsizeDownload = source.mIsFullsizeDownload;
    }

    /**
     * This returns the concrete Builder type, so setters inherited from BaseBuilder keep chaining
     * as OfflineMap.Builder.
     */
    @Override
    public Builder self() {
      return this;
    }

    /**
     * Creates a new instance of {@link OfflineMap} from the current Builder instance.
     *
     * @return the new {@link OfflineMap} instance
     */
    @Override
    public OfflineMap build() {
      return new OfflineMap(this);
    }

    /**
     * Updates the title.
     *
     * @param title the title
     * @return this builder instance
     */
    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;

      return this;
    }

    /**
     * Updates the map config.
     *
     * @param mapConfig the map config
     * @return this builder instance
     */
    @JsonProperty("mapConfig")
    public Builder mapConfig(OfflineMapConfig mapConfig) {
      mMapConfig = mapConfig;

      return this;
    }

    /**
     * Updates the bounding boxes.
     *
     * @param boundingBoxes the bounding boxes
     * @return this builder instance
     */
    @JsonProperty("boundingBoxes")
    public Builder boundingBoxes(List<BoundingBox> boundingBoxes) {
      // Only the reference is stored here. The copy through safeCopy happens later, when build is
      // called.
      mBoundingBoxes = boundingBoxes;

      return this;
    }

    /**
     * Updates the related object.
     *
     * @param relatedObject the related object
     * @return this builder instance
     */
    @JsonProperty("relatedObject")
    public Builder relatedObject(RelatedOoi relatedObject) {
      mRelatedObject = relatedObject;

      return this;
    }

    /**
     * Updates the min zoom.
     *
     * @param minZoom the min zoom
     * @return this builder instance
     */
    @JsonProperty("minZoom")
    public Builder minZoom(int minZoom) {
      // No range check is done here, and nothing in this class compares min zoom with max zoom.
      mMinZoom = minZoom;

      return this;
    }

    /**
     * Updates the max zoom.
     *
     * @param maxZoom the max zoom
     * @return this builder instance
     */
    @JsonProperty("maxZoom")
    public Builder maxZoom(int maxZoom) {
      mMaxZoom = maxZoom;

      return this;
    }

    /**
     * Updates the downloaded tiles.
     *
     * @param downloadedTiles the downloaded tiles
     * @return this builder instance
     */
    @JsonProperty("downloadedTiles")
    public Builder downloadedTiles(long downloadedTiles) {
      mDownloadedTiles = downloadedTiles;

      return this;
    }

    /**
     * Updates the downloaded bytes.
     *
     * @param downloadedBytes the downloaded bytes
     * @return this builder instance
     */
    @JsonProperty("downloadedBytes")
    public Builder downloadedBytes(long downloadedBytes) {
      mDownloadedBytes = downloadedBytes;

      return this;
    }

    /**
     * Updates the meta.
     *
     * @param meta the meta
     * @return this builder instance
     */
    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;

      return this;
    }

    /**
     * Updates the image.
     *
     * @param image the image
     * @return this builder instance
     */
    @JsonProperty("image")
    public Builder image(OfflineMapImage image) {
      mImage = image;

      return this;
    }

    /**
     * Updates the devices.
     *
     * @param devices the devices
     * @return this builder instance
     */
    @JsonProperty("devices")
    public Builder devices(Set<String> devices) {
      // The reference is kept until build. Changes made to the caller's set before build are still
      // seen.
      mDevices = devices;

      return this;
    }

    /**
     * Updates the fullsize download flag.
     *
     * @param isFullsizeDownload the fullsize download flag
     * @return this builder instance
     */
    @JsonProperty("isFullsizeDownload")
    public Builder isFullsizeDownload(Boolean isFullsizeDownload) {
      // Passing null clears the flag back to "not given".
      mIsFullsizeDownload = isFullsizeDownload;

      return this;
    }

  }

}
