package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * The {@link OfflineMapConfig} contains the config for offline map
 */
@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig implements Validatable {

  /**
   * The type is one of the two fields that isValid requires to be non-null.
   */
  private final BaseMap.MapType mType;

  private final String mName;

  private final BaseMapStyle.Name mStyle;

  private final List<String> mSources;

  private final Set<BaseMapOverlay.Name> mOverlayNames;

  /**
   * Create new instance from a {@link Builder} instance.
   *
   * @param builder the {@link Builder} instance
   */
  private OfflineMapConfig(OfflineMapConfig.Builder builder) {
    mType = builder.mType;
    mName = builder.mName;
    mStyle = builder.mStyle;
    // The sources list is passed through safeCopy, so the config does not keep the builder's list
    // reference. The same goes for the overlay set below.
    mSources = CollectionUtils.safeCopy(builder.mSources);
    mOverlayNames = CollectionUtils.safeCopy(builder.mOverlayNames);
  }

  /**
   * Returns a new {@link Builder} instance.
   *
   * @return a new instance of {@link Builder}
   */
  public static OfflineMapConfig.Builder builder() {
    return new Builder();
  }

  /**
   * Returns a newly created {@link Builder} instance initialized
   * with property values from the current instance.
   *
   * @return the newly created {@link Builder} instance
   */
  public OfflineMapConfig.Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Returns the map type.
   *
   * @return the type
   */
  public BaseMap.MapType getType() {
    return mType;
  }

  /**
   * Returns the map name.
   *
   * @return the name
   */
  public String getName() {
    return mName;
  }

  /**
   * Returns the map style.
   *
   * @return the style
   */
  public BaseMapStyle.Name getStyle() {
    return mStyle;
  }

  /**
   * Returns the map sources.
   *
   * @return the sources
   */
  public List<String> getSources() {
    return mSources;
  }

  /**
   * Returns the map overlay names.
   *
   * @return the overlay names
   */
  public Set<BaseMapOverlay.Name> getOverlayNames() {
    return mOverlayNames;
  }

  @Override
  public boolean isValid() {
    // Only the type and name are required. Style, sources and overlay names may be null and the
    // config still counts as valid.
    return mType != null && mName != null;
  }

  /**
   * Builder for {@link OfflineMapConfig}
   */
  public static final class Builder {

    private BaseMap.MapType mType;

    private String mName;

    private BaseMapStyle.Name mStyle;

    private List<String> mSources;

    private Set<BaseMapOverlay.Name> mOverlayNames;

    public Builder() {
    }

    /**
     * This copies all five fields, with the two collections passed through safeCopy, so editing
     * the new builder leaves the source config as it was.
     */
    public Builder(OfflineMapConfig source) {
      mType = source.mType;
      mName = source.mName;
      mStyle = source.mStyle;
      mSources = CollectionUtils.safeCopy(source.mSources);
      mOverlayNames = CollectionUtils.safeCopy(source.mOverlayNames);
    }

    /**
     * Creates a new instance of {@link OfflineMapConfig} from the current Builder instance.
     *
     * @return the new {@link OfflineMapConfig} instance
     */
    public OfflineMapConfig build() {
      return new OfflineMapConfig(this);
    }

    /**
     * Updates the map type.
     *
     * @param type the type
     * @return this builder instance
     */
    @JsonProperty("type")
    public Builder type(BaseMap.MapType type) {
      mType = type;

      return this;
    }

    /**
     * Updates the map name.
     *
     * @param name the name
     * @return this builder instance
     */
    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;

      return this;
    }

    /**
     * Updates the map style.
     *
     * @param style the style
     * @return this builder instance
     */
    @JsonProperty("style")
    public Builder style(BaseMapStyle.Name style) {
      mStyle = style;

      return this;
    }

    /**
     * Updates the map sources.
     *
     * @param sources the sources
     * @return this builder instance
     */
    @JsonProperty("sources")
    public Builder sources(List<String> sources) {
      // The reference is kept until build is called, and build passes it through safeCopy.
      mSources = sources;

      return this;
    }

    /**
     * Updates the overlay names.
     *
     * @param overlayNames the overlay names
     * @return this builder instance
     */
    @JsonProperty("overlayNames")
    public Builder overlayNames(Set<BaseMapOverlay.Name> overlayNames) {
      // The builder makes no check on content. An empty or null set is stored as given.
      mOverlayNames = overlayNames;

      return this;
    }

  }

}
