package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A Ooi of type WEBCAM
 *
 * @json {
  "type":"WEBCAM",
  "details":
  { "title":"title",
    "url":"https://example.com"
  },
  "labels":{
    "oadg1442":{
      "value":"live",
      "description":"livelabel",
      "labelId":"oadg1442",
      "labelgroupId":2
    }
  },
  "openState":"OPENED",
  "properties":[{"name":"resolution","valueType":"STRING","title":"resolution","value":"HIGH"}],
  "bbox":[
    14.7585189,
    51.7546159,
    14.7585189,
    51.7546159
  ],
  "id":"52779893",
  "title":"Punkt_268_2_Skipiste",
  "lastModified":1453793878,
  "tags":null,
  "url":"",
  "serviceDefinition":null,
  "geom":{"type":"Point","coordinates":[14.7585189,51.7546159]},
  "globalIds":{"oa":["52779893"]}
}
 */
@JsonDeserialize(builder = WebcamSnippet.Builder.class)
public class WebcamSnippet extends Ooi {

  /**
   * Self-typed builder base, so subclasses can add setters and still chain through the shared
   * webcam setters via self().
   */
  abstract public static class WebcamBaseBuilder<T extends WebcamBaseBuilder<T, V>, V extends WebcamSnippet>
    extends OoiBaseBuilder<T, V> {

    private List<Tag> mProperties;
    private String mTeaserText;
    private OpenState mOpenState;
    private Details mDetails;
    private List<Label> mLabels;

    public WebcamBaseBuilder() {
      // Presets the type so a webcam built from scratch, or deserialized without a type, is still
      // tagged WEBCAM.
      type(OoiType.WEBCAM);
    }

    public WebcamBaseBuilder(WebcamSnippet webcam) {
      super(webcam);
      // The lists are copied so that later changes through this builder cannot reach the source
      // webcam's lists.
      mProperties = CollectionUtils.safeCopy(webcam.mProperties);
      mTeaserText = webcam.mTeaserText;
      mOpenState = webcam.mOpenState;
      mDetails = webcam.mDetails;
      mLabels = CollectionUtils.safeCopy(webcam.mLabels);
    }

    /**
     * The details of the Ooi
     *
     * @param details an instance of <em>Details</em>
     * @return this builder to continue
     */
    @JsonProperty("details")
    public T details(Details details) {
      mDetails = details;
      return self();
    }

    /**
     * The labels for the Ooi
     *
     * @param labels a list of instances of <em>Label</em>
     * @return this builder to continue
     */
    @JsonProperty("labels")
    public T labels(List<Label> labels) {
      // Stored by reference; the copy is made only when the snippet is built.
      mLabels = labels;
      return self();
    }

    /**
     * The open state of the Ooi
     *
     * @param openState an {@link OpenState} value
     * @return this builder to continue
     */
    @JsonProperty("openState")
    public T openState(OpenState openState) {
      mOpenState = openState;
      return self();
    }

    /**
     * The properties of the Ooi
     *
     * @param properties a list of instances of <em>Tag</em>
     * @return this builder to continue
     */
    @JsonProperty("properties")
    public T properties(List<Tag> properties) {
      mProperties = properties;
      return self();
    }

    /**
     * The teaser text of the Ooi
     *
     * @param teaserText the teaser text
     * @return this builder to continue
     */
    @JsonProperty("teaserText")
    public T teaserText(String teaserText) {
      mTeaserText = teaserText;
      return self();
    }
  }

  /**
   * Concrete builder that closes the self-typed generics, so chained setters return Builder and
   * build() yields a WebcamSnippet.
   */
  public final static class Builder
    extends WebcamBaseBuilder<Builder, WebcamSnippet> {

    public Builder() {
    }

    public Builder(WebcamSnippet webcam) {
      super(webcam);
    }

    @Override
    public WebcamSnippet build() {
      return new WebcamSnippet(this);
    }

    @Override
    public Builder self() {
      return this;
    }
  }

  private final List<Tag> mProperties;
  private final String mTeaserText;
  private final OpenState mOpenState;
  private final Details mDetails;
  private final List<Label> mLabels;

  /**
   * The open state of the Ooi
   *
   * @return an {@link OpenState} value
   */
  public OpenState getOpenState() {
    return mOpenState;
  }

  /**
   * The details of the Ooi
   *
   * @return an instance of <em>Details</em>
   */
  public Details getDetails() {
    return mDetails;
  }

  /**
   * The labels of the Ooi
   *
   * @return a list of instances of <em>Label</em>
   */
  public List<Label> getLabels() {
    return mLabels;
  }

  /**
   * The properties of the Ooi
   *
   * @return a list of instances of <em>Tag</em>
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  /**
   * The teaser text of the Ooi
   *
   * @return the teaser text
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  @Override
  public WebcamBaseBuilder<? , ? extends WebcamSnippet> newBuilder() {
    // Copies all webcam fields into a fresh builder, letting callers derive a modified instance
    // without touching this one.
    return new Builder(this);
  }

  /**
   * @return a builder for creating instances of this class
   */
  public static WebcamBaseBuilder<? , ? extends WebcamSnippet> builder() {
    return new Builder();
  }

  public WebcamSnippet(WebcamBaseBuilder<?, ? extends WebcamSnippet> builder) {
    super(builder);
    mTeaserText = builder.mTeaserText;
    // Copies the builder's lists so that changing them after build() does not change this snippet.
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
    // A missing open state becomes UNKNOWN, so getOpenState() never returns null.
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
    mDetails = builder.mDetails;
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
  }

  @Override
  public void apply(OoiSnippetAction action) {
    // Double dispatch: passes this as WebcamSnippet so the action's webcam-specific handler is
    // chosen.
    action.handle(this);
  }
}
