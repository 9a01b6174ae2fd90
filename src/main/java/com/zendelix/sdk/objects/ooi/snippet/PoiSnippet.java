package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * An {@link OoiSnippet} implementation for {@link OoiType#POI} ooi objects.
 */
@JsonDeserialize(builder = PoiSnippet.Builder.class)
public class PoiSnippet extends Ooi {

  private final String mTeaserText;
  private final List<Tag> mProperties;
  private final OpenState mOpenState;
  private final OpenTimes mOpenTimes;
  private final Set<Label> mLabels;
  private final double mNotificationDistance;

  /**
   * Returns new builder instance.
   */
  public static PoiBaseBuilder<?, ? extends PoiSnippet> builder() {
    return new Builder();
  }

  public PoiSnippet(PoiBaseBuilder<?, ? extends PoiSnippet> builder) {
    super(builder);

    mTeaserText = builder.mTeaserText;
    // The lists are copied so later edits to the builder's collections do not change this snippet.
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
    // A missing open state becomes UNKNOWN, so getOpenState() never returns null.
    mOpenState = (builder.mOpenState != null)
        ? builder.mOpenState
        : OpenState.UNKNOWN;
    mOpenTimes = builder.mOpenTimes;
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
    // An unset distance stays at the primitive default 0.0, which cannot be told apart from an
    // explicit zero.
    mNotificationDistance = builder.mNotificationDistance;
  }

  /**
   * The teaser text of the object.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  /**
   * The properties of the object.
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  /**
   * The current open state of the object.
   */
  public OpenState getOpenState() {
    return mOpenState;
  }

  /**
   * The current open times of the object.
   */
  public OpenTimes getOpenTimes() {
    return mOpenTimes;
  }

  /**
   * Returns true if this ooi poi has the given label attached to it.
   */
  public boolean hasLabel(Label label) {
    // Labels may be null, so a null check comes before contains; absent labels mean false.
    return mLabels != null && mLabels.contains(label);
  }

  /**
   * The labels of the ooi.
   */
  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * The notification distance of the ooi.
   */
  public double getNotificationDistance() {
    return mNotificationDistance;
  }

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  @Override
  public PoiBaseBuilder<?, ? extends PoiSnippet> newBuilder() {
    // The copy goes to the concrete Builder, so subclasses of PoiSnippet get a plain PoiSnippet
    // builder unless they override this.
    return new Builder(this);
  }

  /**
   * The base class for all {@link PoiSnippet} builders.
   */
  public static abstract class PoiBaseBuilder<T extends PoiBaseBuilder<T, V>, V extends PoiSnippet>
      extends OoiBaseBuilder<T, V> {

    private List<Tag> mProperties;
    private String mTeaserText;
    private OpenState mOpenState;
    private OpenTimes mOpenTimes;
    private double mNotificationDistance;
    private Set<Label> mLabels;

    public PoiBaseBuilder() {
      // Subclass builders inherit POI as their type unless they set another one.
      type(OoiType.POI);
    }

    /**
     * Creates a builder from the given poi object.
     */
    public PoiBaseBuilder(PoiSnippet other) {
      super(other);

      // Collections are copied again so edits through the new builder do not touch the source
      // snippet.
      mProperties = CollectionUtils.safeCopy(other.mProperties);
      mTeaserText = other.mTeaserText;
      // The source state is never null, so a rebuilt snippet keeps its state instead of resetting
      // to UNKNOWN.
      mOpenState = other.mOpenState;
      mOpenTimes = other.mOpenTimes;
      mNotificationDistance = other.mNotificationDistance;
      mLabels = CollectionUtils.safeCopy(other.mLabels);
    }

    /**
     * The properties of the new object.
     */
    @JsonProperty("properties")
    public T properties(List<Tag> properties) {
      // The list is stored as given; the copy happens when the snippet is built.
      mProperties = properties;
      return self();
    }

    /**
     * The teaser text of the new object.
     */
    @JsonProperty("teaserText")
    public T teaserText(String teaserText) {
      mTeaserText = teaserText;
      return self();
    }

    /**
     * The open state of the new object.
     */
    @JsonProperty("openState")
    public T openState(OpenState openState) {
      mOpenState = openState;
      return self();
    }

    /**
     * The open times of the new object.
     */
    @JsonProperty("openTimes")
    public T openTimes(OpenTimes openTimes) {
      mOpenTimes = openTimes;
      return self();
    }

    /**
     * The notification distance of the new object.
     */
    @JsonProperty("notificationDistance")
    public T notificationDistance(double notificationDistance) {
      mNotificationDistance = notificationDistance;
      return self();
    }

    /**
     * The labels of the new object.
     */
    @JsonProperty("labels")
    public T labels(Set<Label> labels) {
      mLabels = labels;
      return self();
    }
  }

  /**
   * A builder for {@link PoiSnippet} objects.
   */
  public static final class Builder extends PoiBaseBuilder<Builder, PoiSnippet> {

    public Builder() {}

    /**
     * Creates a builder from the given poi object.
     */
    public Builder(PoiSnippet other) {
      super(other);
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public PoiSnippet build() {
      return new PoiSnippet(this);
    }
  }
}
