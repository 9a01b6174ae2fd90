/*
 * Immutable path of edited segments with a modified flag, the original path and a Meta, created
 * only through its Builder, which Jackson also uses for deserialization. On construction every
 * segment is rebuilt so its input type and routing are resolved against the path Meta's defaults,
 * and a missing end point on the last segment is filled in. A summary is then recomputed from the
 * finished segments unless one was supplied and may be kept. newBuilder copies a path and marks it
 * modified, so a later build recomputes the summary. Meta also keeps unknown JSON keys through its
 * any-setter and any-getter.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unused")
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath extends IdObject {

  private final List<Segment> mSegments;

  private final boolean mIsModified;
  private final OriginalPath mOriginal;
  private final Meta mMeta;

  public static Builder builder() {
    // Fresh paths start as modified, while the no-argument constructor used by Jackson defaults to
    // false, so a deserialized path keeps the flag found in its JSON.
    return new Builder().isModified(true);
  }

  public static final class Builder extends BaseBuilder<Builder, TourPath> {

    private List<Segment> mSegments;

    private boolean mIsModified = false;
    private OriginalPath mOriginal;
    private Meta mMeta;

    public Builder() {
      mId = UUID.randomUUID().toString();
    }

    public Builder add(Segment segment) {
      if (mSegments == null) {
        mSegments = new ArrayList<>();
      }

      mSegments.add(segment);
      return this;
    }

    public Builder add(int index, Segment segment) {
      if (mSegments == null) {
        mSegments = new ArrayList<>();
      }

      // An index at or past the end appends, e.g. with three segments, index 7 inserts at position
      // 3.
      if (index < mSegments.size()) {
        mSegments.add(index, segment);
      } else {
        mSegments.add(segment);
      }

      return this;
    }

    public Builder remove(Segment segment) {
      if (mSegments != null) {
        // Removes only the first element equal to the argument, and does nothing before any list
        // exists.
        mSegments.remove(segment);
      }

      return this;
    }

    public Builder remove(int index) {
      // Out-of-range indexes are ignored rather than thrown.
      if (mSegments != null && index >= 0 && index < mSegments.size()) {
        mSegments.remove(index);
      }

      return this;
    }

    public Builder replace(int index, Segment segment) {
      if (mSegments != null && index >= 0 && index < mSegments.size()) {
        // Removing and reinserting at the same index keeps the position; unlike add, an
        // out-of-range index never appends.
        mSegments.remove(index);
        mSegments.add(index, segment);
      }

      return this;
    }

    @JsonProperty("segments")
    public Builder segments(List<Segment> segments) {
      // The list is kept as given, so later add, remove and replace calls on this builder modify
      // that same list.
      mSegments = segments;
      return this;
    }

    @JsonProperty("isModified")
    public Builder isModified(boolean isModified) {
      mIsModified = isModified;
      return this;
    }

    @JsonProperty("original")
    public Builder original(OriginalPath original) {
      mOriginal = original;
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    public Builder(TourPath tourPath) {
      super(tourPath);

      mSegments = CollectionUtils.safeCopy(tourPath.getSegments());

      // setting this as default, so that edits with this builder are recognized as modified by default.
      mIsModified = true;

      // The meta object is reused as is, including its force flag, so a summary forced on the
      // source path stays forced for the edited copy.
      mOriginal = tourPath.getOriginal();
      mMeta = tourPath.getMeta();
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public TourPath build() {
      return new TourPath(this);
    }
  }

  private TourPath(Builder builder) {
    super(builder);

    InputType inputType = null;
    Routing routing = null;

    if (builder.mMeta != null) {
      inputType = builder.mMeta.getInputType();
      routing = builder.mMeta.getRouting();
    }

    // Segments must be assigned before the summary block, because TourPathSummary.from receives
    // this partly built object while mMeta is still null.
    mSegments = prepareSegments(CollectionUtils.safeCopy(builder.mSegments), inputType, routing);

    mIsModified = builder.mIsModified;
    mOriginal = builder.mOriginal;

    // Summary choice: no meta or no summary means compute one; a modified path without a forced
    // summary recomputes it, passing the old summary; otherwise the given meta is kept, e.g. a
    // deserialized path with isModified false and a summary.
    if (builder.mMeta == null || builder.mMeta.getSummary() == null || (mIsModified && !builder.mMeta.mForceSummary)) {
      // Calculate a new summary
      mMeta = builder.mMeta == null ?
          Meta.builder().summary(TourPathSummary.from(this, null)).build() :
          builder.mMeta.newBuilder().summary(TourPathSummary.from(this, builder.mMeta.getSummary())).build();
    } else {
      mMeta = builder.mMeta;
    }
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public List<Segment> getSegments() {
    return mSegments;
  }

  public OriginalPath getOriginal() {
    return mOriginal;
  }

  public Meta getMeta() {
    return mMeta;
  }

  /**
   * Resolves each segment's input type as its own, else the path's, else MANUAL. ROUTING needs
   * routing from the segment, else the path; with none it falls back to MANUAL, and every other
   * type has its routing cleared.
   */
  private static List<Segment> prepareSegments(List<Segment> segments, InputType inputType, Routing routing) {
    List<Segment> results = new ArrayList<>();

    for (int i = 0; i < segments.size(); i++) {
      Segment segment = segments.get(i);

      Segment.Meta meta = segment.getMeta() != null ? segment.getMeta() : Segment.Meta.builder().build();

      // Only set when not yet set explicitly:

      InputType segInputType = meta.getInputType();
      if (segInputType == null) {
        segInputType = inputType != null ? inputType : InputType.MANUAL;
      }

      Routing segRouting = meta.getRouting();
      if (segInputType == InputType.ROUTING) {
        if (segRouting == null && routing != null) {
          segRouting = routing;
        }
        if (segRouting == null) {
          segInputType = InputType.MANUAL;
        }
      } else {
        segRouting = null;
      }

      // Add the missing end point of the last segment from the previous segment's coordinates
      if (i > 0 && i == segments.size() - 1 && segments.get(i).getPoint() == null) {
        List<ApiLocation> previousLocations = segments.get(i - 1).getMain().joinedCoordinates();
        if (previousLocations.size() >= 1) {
          ApiLocation endPoint = previousLocations.get(previousLocations.size() - 1);
          meta = meta.newBuilder().point(endPoint).build();
        }
      }

      // Rebuild the segment object to set the correct input type values
      results.add(segment.newBuilder().meta(meta.newBuilder().inputType(segInputType).routing(segRouting).build()).build());
    }

    return results;
  }

  @JsonProperty("isModified")
  public boolean isModified() {
    return mIsModified;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Also checks if the path's {@code meta} is set.
   */
  @Override
  public boolean isValid() {
    return super.isValid() && mMeta != null;
  }

  // Data properties:

  @JsonIgnore
  public boolean isEmpty() {
    // The list is never null, since prepareSegments always returns a new list.
    return mSegments.isEmpty();
  }

  /**
   * This value and those below are derived from the segments on each call and are kept out of the
   * JSON.
   */
  @JsonIgnore
  public BoundingBox getBbox() {
    return SegmentUtils.getBbox(mSegments);
  }

  @JsonIgnore
  public ApiLocation getPoint() {
    return SegmentUtils.getPoint(mSegments);
  }

  @JsonIgnore
  public GeoJsonFeatureCollection asGeoJson() {
    return SegmentUtils.asGeoJson(mSegments);
  }

  /**
   * Path-level defaults for prepareSegments plus the summary and extra JSON data; the force flag
   * has no getter, so it is not written out.
   */
  @SuppressWarnings({"SpellCheckingInspection", "unchecked", "UnusedReturnValue"})
  @JsonDeserialize(builder = Meta.Builder.class)
  public static class Meta {

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {

      private String mOriginalTourId;
      private InputType mInputType;
      private Routing mRouting;
      private TourPathSummary mSummary;
      /**
       * Only the two-argument summary method sets this; the JSON "summary" property uses the
       * one-argument form, so deserialized summaries are never forced.
       */
      private boolean mForceSummary = false;
      private ObjectNode mAdditional;
      private Map<String, Object> mAdditionalFields;

      public Builder() {
        // Empty
      }

      @JsonProperty("originalTourId")
      public Builder originalTourId(String originalTourId) {
        mOriginalTourId = originalTourId;
        return this;
      }

      @JsonProperty("inputType")
      public Builder inputType(InputType inputType) {
        mInputType = inputType;
        return this;
      }

      @JsonProperty("routing")
      public Builder routing(Routing routing) {
        mRouting = routing;
        return this;
      }

      @JsonProperty("summary")
      public Builder summary(TourPathSummary summary) {
        return summary(summary, false);
      }

      public Builder summary(TourPathSummary summary, boolean force) {
        mSummary = summary;
        mForceSummary = force;
        return this;
      }

      @JsonProperty("additional")
      public Builder additional(ObjectNode additional) {
        mAdditional = additional;
        return this;
      }

      @JsonAnySetter
      public Builder set(String key, Object value) {
        if (mAdditionalFields == null) {
          mAdditionalFields = new HashMap<>();
        }

        if (value == null) {
          mAdditionalFields.remove(key);
        } else {
          mAdditionalFields.put(key, value);
        }
        return this;
      }

      /**
       * Copying deep-copies the additional node and clears the force flag, so a forced summary
       * must be forced again after each edit through this builder.
       */
      public Builder(Meta meta) {
        mOriginalTourId = meta.getOriginalTourId();
        mInputType = meta.getInputType();
        mRouting = meta.getRouting();
        mAdditional = meta.getAdditional() != null ? meta.getAdditional().deepCopy() : null;
        mSummary = meta.getSummary();
        mForceSummary = false;
        mAdditionalFields = meta.getAdditionalFields().isEmpty() ? null : new HashMap<>(meta.getAdditionalFields());
      }

      public Meta build() {
        return new Meta(this);
      }
    }

    private final String mOriginalTourId;
    private final InputType mInputType;
    private final Routing mRouting;
    private final TourPathSummary mSummary;
    private final ObjectNode mAdditional;
    private final boolean mForceSummary;
    private final Map<String, Object> mAdditionalFields;

    private Meta(Builder builder) {
      mOriginalTourId = builder.mOriginalTourId;
      // A missing input type becomes MANUAL, and ROUTING without routing gets a default Routing,
      // so a ROUTING meta always carries routing.
      mInputType = builder.mInputType != null ? builder.mInputType : InputType.MANUAL;

      mRouting = (mInputType == InputType.ROUTING && builder.mRouting == null) ? Routing.builder().build() : builder.mRouting;

      mSummary = builder.mSummary;
      mAdditional = builder.mAdditional != null ? builder.mAdditional.deepCopy() : null;
      mForceSummary = builder.mForceSummary;
      // Empty or absent extra fields are stored as null.
      mAdditionalFields = builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty() ? null : new HashMap<>(builder.mAdditionalFields);
    }

    public Builder newBuilder() {
      return new Builder(this);
    }

    public String getOriginalTourId() {
      return mOriginalTourId;
    }

    public InputType getInputType() {
      return mInputType;
    }

    public Routing getRouting() {
      return mRouting;
    }

    public TourPathSummary getSummary() {
      return mSummary;
    }

    public ObjectNode getAdditional() {
      return mAdditional;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
      // With no extra fields a new empty map is returned, so writes into it are lost; otherwise
      // the stored map itself is returned.
      return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
    }

    public Object get(String key) {
      // Returns null for an unknown key.
      return getAdditionalFields().get(key);
    }
  }

}
