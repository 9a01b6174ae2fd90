/*
 * Holds an immutable description of one segment: an address, a position index, an optional segment
 * ID and input type, and an optional waypoint title, description and icon name. It reports itself
 * as the SEGMENT kind of other snippet data. Instances come only from Builder.build(), whether the
 * builder is filled by hand or by Jackson, which calls the @JsonProperty setters on Builder and
 * then build(). The private constructor and Builder's copy constructor both move values through
 * the static extract overloads. Adding a field therefore means touching both classes, both
 * overloads, both constructors and a setter.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

/**
 * Snippet data describing a segment.
 */
@JsonDeserialize(builder = SegmentSnippetData.Builder.class)
public class SegmentSnippetData
    implements OtherSnippetData
{

    /**
     * Holds the reference handed to the builder with no null check, so it is null when no address
     * was ever set.
     */
    private final Address mAddress;

    /**
     * A primitive, so a builder or JSON input that never sets the index yields 0 rather than null,
     * and that cannot be told apart from an explicitly set 0.
     */
    private final int mIndex;

    private final String mSegmentId;

    private final InputType mSegmentInputType;

    /**
     * Returns a fixed constant whatever the field values are, so code holding an OtherSnippetData
     * can branch on the kind without an instanceof check.
     */
    @Override
    public OtherSnippetData.Type getType()
    {
        return Type.SEGMENT;
    }

    private final String mWaypointTitle;

    private final String mWaypointDescription;

    private final WaypointIcon.Name mWaypointIconName;

    /**
     * @return The Address.
     */
    public Address getAddress()
    {
        return mAddress;
    }

    /**
     * @return The index of this segment.
     */
    public int getIndex()
    {
        return mIndex;
    }

    /**
     * @return The Segment ID or {@code null}.
     */
    public String getSegmentId()
    {
        return mSegmentId;
    }

    /**
     * @return The Input Type or {@code null}.
     */
    public InputType getSegmentInputType()
    {
        return mSegmentInputType;
    }

    /**
     * @return The optional Waypoint title.
     */
    public String getWaypointTitle()
    {
        return mWaypointTitle;
    }

    /**
     * @return The optional Waypoint description.
     */
    public String getWaypointDescription()
    {
        return mWaypointDescription;
    }

    /**
     * @return The optional Waypoint {@link WaypointIcon icon name}.
     */
    public WaypointIcon.Name getWaypointIconName()
    {
        return mWaypointIconName;
    }

    /**
     * Seeds a fresh Builder with every field of this object, so a caller can change one value and
     * build a modified copy while this instance stays unchanged; object fields such as the address
     * are shared by reference between the two.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Starts from an empty builder in which every object field is null and the index is 0.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
    {

        /**
         * Builder fields are mutable and hold whatever the last setter stored, including null;
         * nothing is validated before build().
         */
        private Address mAddress;

        private int mIndex;

        private String mSegmentId;

        private InputType mSegmentInputType;

        private String mWaypointTitle;

        private String mWaypointDescription;

        private WaypointIcon.Name mWaypointIconName;

        /**
         * Leaves all fields at their Java defaults, which build() keeps as they are.
         */
        public Builder()
        {
            // Nothing
        }

        /**
         * Reads each field through the snapshot-side extract overloads; passing null throws
         * NullPointerException on the first read.
         */
        public Builder( SegmentSnippetData source )
        {
            mAddress = extractAddress( source );
            mIndex = extractIndex( source );
            mSegmentId = extractSegmentId( source );
            mSegmentInputType = extractSegmentInputType( source );
            mWaypointTitle = extractWaypointTitle( source );
            mWaypointDescription = extractWaypointDescription( source );
            mWaypointIconName = extractWaypointIconName( source );
        }

        /**
         * @param address {@link #mAddress}
         * @return this builder
         */
        @JsonProperty("address")
        @SuppressWarnings("WeakerAccess")
        public Builder address( Address address )
        {
            this.mAddress = address;
            // Returning the same builder lets calls chain; each setter overwrites any earlier
            // value, so with repeated calls or duplicate JSON keys the last one wins.
            return this;
        }

        /**
         * @param index {@link #mIndex}
         * @return this builder
         */
        @JsonProperty("index")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder index( int index )
        {
            this.mIndex = index;
            return this;
        }

        /**
         * @param segmentId {@link #mSegmentId}
         * @return this builder
         */
        @JsonProperty("segmentId")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder segmentId( String segmentId )
        {
            this.mSegmentId = segmentId;
            return this;
        }

        /**
         * @param segmentInputType {@link #mSegmentInputType}
         * @return this builder
         */
        @JsonProperty("segmentInputType")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder segmentInputType( InputType segmentInputType )
        {
            this.mSegmentInputType = segmentInputType;
            return this;
        }

        /**
         * @param waypointTitle {@link #mWaypointTitle}
         * @return this builder
         */
        @JsonProperty("waypointTitle")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder waypointTitle( String waypointTitle )
        {
            this.mWaypointTitle = waypointTitle;
            return this;
        }

        /**
         * @param waypointDescription {@link #mWaypointDescription}
         * @return this builder
         */
        @JsonProperty("waypointDescription")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder waypointDescription( String waypointDescription )
        {
            this.mWaypointDescription = waypointDescription;
            return this;
        }

        /**
         * @param waypointIconName {@link #mWaypointIconName}
         * @return this builder
         */
        @JsonProperty("waypointIconName")
        @SuppressWarnings({ "unused", "WeakerAccess" })
        public Builder waypointIconName( WaypointIcon.Name waypointIconName )
        {
            this.mWaypointIconName = waypointIconName;
            return this;
        }

        /**
         * Each call creates a new, independent instance from the builder's current state, so the
         * builder can be reused or changed afterwards without affecting objects already built.
         */
        public SegmentSnippetData build()
        {
            return new SegmentSnippetData( this );
        }

    }

    /**
     * Private, so build() is the only way to create an instance; values are read from the builder
     * at this moment and are never linked back to it.
     */
    private SegmentSnippetData( Builder builder )
    {
        mAddress = extractAddress( builder );
        mIndex = extractIndex( builder );
        mSegmentId = extractSegmentId( builder );
        mSegmentInputType = extractSegmentInputType( builder );
        mWaypointTitle = extractWaypointTitle( builder );
        mWaypointDescription = extractWaypointDescription( builder );
        mWaypointIconName = extractWaypointIconName( builder );
    }

    /**
     * The static extract pairs give the builder and the snapshot access to each other's private
     * fields; the overload is chosen by the argument's declared type, and a null argument throws
     * NullPointerException.
     */
    @SuppressWarnings("WeakerAccess")
    public static Address extractAddress( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mAddress;
    }

    @SuppressWarnings("WeakerAccess")
    public static int extractIndex( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mIndex;
    }

    @SuppressWarnings("WeakerAccess")
    public static String extractSegmentId( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mSegmentId;
    }

    @SuppressWarnings("WeakerAccess")
    public static InputType extractSegmentInputType( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mSegmentInputType;
    }

    @SuppressWarnings("WeakerAccess")
    public static String extractWaypointTitle( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mWaypointTitle;
    }

    @SuppressWarnings("WeakerAccess")
    public static String extractWaypointDescription( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mWaypointDescription;
    }

    @SuppressWarnings("WeakerAccess")
    public static WaypointIcon.Name extractWaypointIconName( SegmentSnippetData segmentSnippetData )
    {
        return segmentSnippetData.mWaypointIconName;
    }

    /**
     * Read by the private constructor at build time; returns the builder's current value
     * unchanged, including null.
     */
    public static Address extractAddress( Builder builder )
    {
        return builder.mAddress;
    }

    public static int extractIndex( Builder builder )
    {
        return builder.mIndex;
    }

    public static String extractSegmentId( Builder builder )
    {
        return builder.mSegmentId;
    }

    public static InputType extractSegmentInputType( Builder builder )
    {
        return builder.mSegmentInputType;
    }

    public static String extractWaypointTitle( Builder builder )
    {
        return builder.mWaypointTitle;
    }

    public static String extractWaypointDescription( Builder builder )
    {
        return builder.mWaypointDescription;
    }

    public static WaypointIcon.Name extractWaypointIconName( Builder builder )
    {
        return builder.mWaypointIconName;
    }
}
