package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Waypoint;

/**
 * A data object with a waypoint type Ooi
 *
 * @json {
  "type":"WAYPOINT",
  "waypoint":{
    "id":"243997",
    "title":"Scheibtalsattel",
    "lastModified":"1346945453",
    "type":"WAYPOINT",
    "classification":"SADDLE",
    "visibility":1,
    "bearing":120,
    "path":0,
    "activities":["HIKING","SLED","SNOWPARK","SNOWSHOE","WINTERHIKING"],
    "geom":{
      "type":"Point",
      "coordinates":[11.833938,47.411082,2131]
    }
  }
}
 */
@JsonDeserialize(builder = WaypointSnippetData.Builder.class)
public class WaypointSnippetData implements OtherSnippetData {

  /**
   * Set once from the builder and never reassigned; may be null when the builder's waypoint was
   * never set.
   */
  private final Waypoint mWaypoint;

  @Override
  public Type getType() {
    // Fixed regardless of the wrapped waypoint, so the tag stays WAYPOINT even if the waypoint
    // itself carries another type.
    return Type.WAYPOINT;
  }

  /**
   * The waypoint Ooi
   *
   * @return an instance of waypoint Ooi
   */
  public Waypoint getWaypoint() {
    return mWaypoint;
  }

  public Builder newBuilder() {
    // The new builder starts with this instance's waypoint reference, so building without changes
    // yields an equal snapshot.
    return new Builder(this);
  }

  /**
   * @return a builder for creating instances of this class
   */
  public static Builder builder() {
    return new WaypointSnippetData.Builder();
  }

  private WaypointSnippetData(Builder builder) {
    // No null check here; a snippet built from an empty builder holds a null waypoint.
    mWaypoint = builder.mWaypoint;
  }

  /**
   * A builder for <em>WaypointSnippetData</em> objects
   */
  public final static class Builder {

    private Waypoint mWaypoint;

    public Builder() {
    }

    public Builder(WaypointSnippetData snippetItem) {
      mWaypoint = snippetItem.mWaypoint;
    }

    /**
     * The waypoint Ooi
     *
     * @param waypoint an instance of waypoint Ooi
     * @return this builder to continue
     */
    @JsonProperty("waypoint")
    public Builder waypoint(Waypoint waypoint) {
      mWaypoint = waypoint;
      return this;
    }

    /**
     * @return the built instance of this class
     */
    public WaypointSnippetData build() {
      return new WaypointSnippetData(this);
    }

  }

}
