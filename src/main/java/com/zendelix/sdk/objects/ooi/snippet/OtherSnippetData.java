/*
 * Jackson picks the data class for a snippet from its "type" value. Because the property already
 * exists on the object, Jackson also reads it into the implementation and does not write it a
 * second time on output. A "type" that matches no listed name falls to NoClass, which Jackson
 * reads as null.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * The data of an {@link OtherSnippet}; its "type" tells which kind it is.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = NoClass.class)
@JsonSubTypes({@JsonSubTypes.Type(value = LocationSnippetData.class, name = "LOCATION"),
               @JsonSubTypes.Type(value = SegmentSnippetData.class, name = "SEGMENT"),
               @JsonSubTypes.Type(value = SegmentPointSnippetData.class, name = "SEGMENT_POINT"),
               @JsonSubTypes.Type(value = WaypointSnippetData.class, name = "WAYPOINT"),
               @JsonSubTypes.Type(value = CrossingSnippetData.class, name = "CROSSING"),
               @JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "OFFLINE_MAP"),
               @JsonSubTypes.Type(value = PelvaNixSnippetData.class, name = "BUDDY_BEACON")})
public interface OtherSnippetData {

    Type getType();

    /**
     * Written and read by constant name, e.g. "WAYPOINT".
     */
    enum Type {
        LOCATION, SEGMENT, SEGMENT_POINT, WAYPOINT, CROSSING, OFFLINE_MAP, BUDDY_BEACON
    }
}
