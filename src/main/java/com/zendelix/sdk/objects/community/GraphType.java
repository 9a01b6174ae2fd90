package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a type of a graph.
 */
public enum GraphType {

  /**
   * A line graph
   */
  @JsonProperty("line")
  LINE("line"),

  /**
   * A bar graph
   */
  @JsonProperty("bar")
  BAR("bar");

  public final String mRawValue;

  GraphType(String rawValue) {
    mRawValue = rawValue;
  }

  /**
   * Matches the raw value ignoring case, so "LINE" and "line" both give LINE. Returns null, not an
   * exception, for an unknown or null value.
   */
  public static GraphType from(String rawValue) {
    for (GraphType graphType : GraphType.values()) {
      if (graphType.mRawValue.equalsIgnoreCase(rawValue)) {
        return graphType;
      }
    }
    return null;
  }
}
