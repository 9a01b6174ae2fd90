package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * A ski resort snippet.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet
    extends Ooi
{

    /**
     * These fields are immutable once built. Only mOpenState is defaulted in the constructor.
     */
    private final OpenState mOpenState;

    /**
     * No range check is made, so values outside 0 to 100 are kept as given. A missing value reads
     * as 0.
     */
    private final int mOpenPercent;

    private final int mAltitudeBase;

    /**
     * Nothing enforces altitudeTop >= altitudeBase. An unset altitude reads as 0.
     */
    private final int mAltitudeTop;

    private final SnowInfo mSnowInfo;

    private final LiftsInfo mLiftsInfo;

    private final SlopesInfo mSlopesInfo;

    /**
     * The timestamp is kept as a raw string and never parsed here, so a malformed value is not
     * rejected.
     */
    private final String mTransmissionTime;

    /**
     * @return the {@link OpenState} of the ski resort
     */
    public OpenState getOpenState()
    {
        return mOpenState;
    }

    /**
     * @return the percent of ski resort open
     */
    public int getOpenPercent()
    {
        return mOpenPercent;
    }

    /**
     * @return the lowest altitude of the ski resort
     */
    public int getAltitudeBase()
    {
        return mAltitudeBase;
    }

    /**
     * @return the highest altitude of the ski resort
     */
    public int getAltitudeTop()
    {
        return mAltitudeTop;
    }

    /**
     * @return information about the snow
     */
    public SnowInfo getSnowInfo()
    {
        return mSnowInfo;
    }

    /**
     * @return information about the lifts
     */
    public LiftsInfo getLiftsInfo()
    {
        return mLiftsInfo;
    }

    /**
     * @return information about the slopes
     */
    public SlopesInfo getSlopesInfo()
    {
        return mSlopesInfo;
    }

    /**
     * @return Point in time the transmitter last sent data for this OOI
     */
    public String getTransmissionTime()
    {
        return mTransmissionTime;
    }

    /**
     * Returns the concrete Builder, but typed as the base builder so subclasses can override with
     * their own builder type.
     */
    @Override
    public SkiResortBaseBuilder<?, ? extends SkiResortSnippet> newBuilder()
    {
        return new Builder( this );
    }

    /**
     * Static method for creating a new builder.
     *
     * @return a new Builder object for use with a fluent API
     */
    public static SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder()
    {
        return new Builder();
    }

    /**
     * A base builder class for creating an object (fluent API).
     */
    public abstract static class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet>
        extends OoiBaseBuilder<T, V>
    {

        private OpenState mOpenState;

        private int mOpenPercent;

        private int mAltitudeBase;

        private int mAltitudeTop;

        private SnowInfo mSnowInfo;

        private LiftsInfo mLiftsInfo;

        private SlopesInfo mSlopesInfo;

        private String mTransmissionTime;

        /**
         * Default constructor setting the OOI type.
         */
        public SkiResortBaseBuilder()
        {
            // The OOI type is fixed here. The copy constructor does not call this; it takes the
            // type from the source through super(source).
            type( OoiType.SKIRESORT );
        }

        /**
         * Constructor to copy the values of the given object into a new builder
         *
         * @param source the {@link SkiResortSnippet} object with the values to copy into the builder
         */
        public SkiResortBaseBuilder( SkiResortSnippet source )
        {
            // Base OOI fields are copied by the superclass first, as Java requires. Ski resort
            // fields follow.
            super( source );
            mOpenState = extractOpenState( source );
            mOpenPercent = extractOpenPercent( source );
            mAltitudeBase = extractAltitudeBase( source );
            mAltitudeTop = extractAltitudeTop( source );
            mSnowInfo = extractSnowInfo( source );
            mLiftsInfo = extractLiftsInfo( source );
            mSlopesInfo = extractSlopesInfo( source );
            mTransmissionTime = extractTransmissionTime( source );
        }

        /**
         * Set the {@link OpenState} of the ski resort
         *
         * @param openState the open state
         * @return this builder
         */
        @JsonProperty("openState")
        @SuppressWarnings("WeakerAccess")
        public T openState( OpenState openState )
        {
            this.mOpenState = openState;
            // Returning self() instead of this keeps the concrete builder type T, so chained calls
            // can reach subclass setters.
            return self();
        }

        /**
         * Set the percent of ski resort open
         *
         * @param openPercent the open percent
         * @return this builder
         */
        @JsonProperty("openPercent")
        @SuppressWarnings("WeakerAccess")
        public T openPercent( int openPercent )
        {
            this.mOpenPercent = openPercent;
            return self();
        }

        /**
         * Set the lowest altitude of the ski resort
         *
         * @param altitudeBase the altitude
         * @return this builder
         */
        @JsonProperty("altitudeBase")
        @SuppressWarnings("WeakerAccess")
        public T altitudeBase( int altitudeBase )
        {
            this.mAltitudeBase = altitudeBase;
            return self();
        }

        /**
         * Set the highest altitude of the ski resort
         *
         * @param altitudeTop the altitude
         * @return this builder
         */
        @JsonProperty("altitudeTop")
        @SuppressWarnings("WeakerAccess")
        public T altitudeTop( int altitudeTop )
        {
            this.mAltitudeTop = altitudeTop;
            return self();
        }

        /**
         * Set additional information about the snow
         *
         * @param snowInfo the snow information
         * @return this builder
         */
        @JsonProperty("snowInfo")
        @SuppressWarnings("WeakerAccess")
        public T snowInfo( SnowInfo snowInfo )
        {
            this.mSnowInfo = snowInfo;
            return self();
        }

        /**
         * Set additional information about the lifts
         *
         * @param liftsInfo the lifts information
         * @return this builder
         */
        @JsonProperty("liftsInfo")
        @SuppressWarnings("WeakerAccess")
        public T liftsInfo( LiftsInfo liftsInfo )
        {
            this.mLiftsInfo = liftsInfo;
            return self();
        }

        /**
         * Set additional information about the slopes
         *
         * @param slopesInfo the slopes information
         * @return this builder
         */
        @JsonProperty("slopesInfo")
        @SuppressWarnings("WeakerAccess")
        public T slopesInfo( SlopesInfo slopesInfo )
        {
            this.mSlopesInfo = slopesInfo;
            return self();
        }

        /**
         * Set the point in time the transmitter last sent data for this OOI
         *
         * @param transmissionTime a String with timestamp
         * @return this builder
         */
        @JsonProperty("transmissionTime")
        @SuppressWarnings("WeakerAccess")
        public T transmissionTime( String transmissionTime )
        {
            this.mTransmissionTime = transmissionTime;
            return self();
        }

    }

    /**
     * A builder class for creating an object (fluent API).
     */
    public static final class Builder
        extends SkiResortBaseBuilder<Builder, SkiResortSnippet>
    {

        /**
         * Default public constructor.
         */
        public Builder()
        {
        }

        /**
         * Constructor to keep Data of object
         *
         * @param source the {@link SkiResortSnippet} object
         */
        public Builder( SkiResortSnippet source )
        {
            super( source );
        }

        /**
         * self() must return this for the generic fluent chain to work.
         */
        @Override
        public Builder self()
        {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SkiResortSnippet build()
        {
            return new SkiResortSnippet( this );
        }

    }

    /**
     * Constructor from Builder parameter.
     */
    public SkiResortSnippet( SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder )
    {
        super( builder );
        // A missing open state becomes OpenState.UNKNOWN, so getOpenState() never returns null.
        mOpenState = extractOpenState( builder ) != null ? extractOpenState( builder ) : OpenState.UNKNOWN;
        mOpenPercent = extractOpenPercent( builder );
        mAltitudeBase = extractAltitudeBase( builder );
        mAltitudeTop = extractAltitudeTop( builder );
        mSnowInfo = extractSnowInfo( builder );
        mLiftsInfo = extractLiftsInfo( builder );
        mSlopesInfo = extractSlopesInfo( builder );
        mTransmissionTime = extractTransmissionTime( builder );
    }

    public static OpenState extractOpenState( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mOpenState;
    }

    public static int extractOpenPercent( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mOpenPercent;
    }

    public static int extractAltitudeBase( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mAltitudeBase;
    }

    public static int extractAltitudeTop( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mAltitudeTop;
    }

    public static SnowInfo extractSnowInfo( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mSnowInfo;
    }

    public static LiftsInfo extractLiftsInfo( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mLiftsInfo;
    }

    public static SlopesInfo extractSlopesInfo( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mSlopesInfo;
    }

    public static String extractTransmissionTime( SkiResortSnippet skiResortSnippet )
    {
        return skiResortSnippet.mTransmissionTime;
    }

    /**
     * The wildcard parameter lets builders of any subclass be read by the same method.
     */
    public static OpenState extractOpenState( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mOpenState;
    }

    public static int extractOpenPercent( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mOpenPercent;
    }

    public static int extractAltitudeBase( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mAltitudeBase;
    }

    public static int extractAltitudeTop( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mAltitudeTop;
    }

    public static SnowInfo extractSnowInfo( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mSnowInfo;
    }

    public static LiftsInfo extractLiftsInfo( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mLiftsInfo;
    }

    public static SlopesInfo extractSlopesInfo( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mSlopesInfo;
    }

    public static String extractTransmissionTime( SkiResortBaseBuilder<?, ?> builder )
    {
        return builder.mTransmissionTime;
    }

    /**
     * Visitor dispatch. Passing this with its static type selects the ski resort overload of
     * handle.
     */
    @Override
    public void apply( OoiSnippetAction snippetAction )
    {
        snippetAction.handle( this );
    }
}
