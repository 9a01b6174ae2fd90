package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Small helper object when location is set as a snippet
 * {@link OtherSnippetData}.
 */
@JsonDeserialize(builder = LocationSnippetData.Builder.class)
public class LocationSnippetData
    implements OtherSnippetData
{
    private final boolean mIsOwnPosition;
    private final Address mAddress;
    private final List<CoordinatesItem> mCoordinatesItems;

    /**
     * The constructor is private, so instances can only be made through Builder.
     */
    private LocationSnippetData(Builder builder)
    {
        mAddress = builder.mAddress;
        mIsOwnPosition = builder.mIsOwnPosition;
        // The coordinate list is copied, so later changes to the builder's list do not reach the
        // built object.
        mCoordinatesItems = CollectionUtils.safeCopy(builder.mCoordinatesItems);
    }

    /**
     * Return a builder.
     *
     * @return Builder
     */
    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Type getType()
    {
        // The type is fixed to LOCATION whatever the builder holds, so readers of OtherSnippetData
        // can tell a location apart by its type.
        return Type.LOCATION;
    }

    /**
     * Return the address.
     *
     * @return {@link Address}
     */
    public Address getAddress()
    {
        return mAddress;
    }

    /**
     * Return the coordinate items.
     *
     * @return A list of {@link CoordinatesItem}.
     */
    public List<CoordinatesItem> getCoordinateItems()
    {
        // The getter name differs from the field, but it matches the "coordinateItems" JSON key
        // the builder reads.
        return mCoordinatesItems;
    }

    /**
     * Return if the location should be tagged as users own location.
     *
     * @return True if location is own position, else false.
     */
    @JsonProperty("isOwnPosition")
    public boolean isOwnPosition()
    {
        return mIsOwnPosition;
    }

    /**
     * Return a builder which is initialized with the values of this object.
     *
     * @return Builder
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
    {
        /**
         * If the JSON has no isOwnPosition key, the location is not treated as the user's own
         * position.
         */
        private boolean mIsOwnPosition = false;
        private Address mAddress;
        private List<CoordinatesItem> mCoordinatesItems;

        public Builder()
        {
        }

        public Builder(LocationSnippetData location)
        {
            mAddress = location.mAddress;
            mIsOwnPosition = location.mIsOwnPosition;
            mCoordinatesItems = CollectionUtils.safeCopy(location.mCoordinatesItems);
        }

        /**
         * Set the address.
         *
         * @param address {@link Address}
         *
         * @return This Builder.
         */
        @JsonProperty("address")
        public Builder address(Address address)
        {
            this.mAddress = address;
            return this;
        }

        /**
         * Build the {@link LocationSnippetData}.
         *
         * @return {@link LocationSnippetData}
         */
        public LocationSnippetData build()
        {
            return new LocationSnippetData(this);
        }

        /**
         * Set coordinate items. Can be {@code null}.
         *
         * @param coordinateItems List of {@link CoordinatesItem}
         *
         * @return This Builder.
         */
        @JsonProperty("coordinateItems")
        public Builder coordinateItems(List<CoordinatesItem> coordinateItems)
        {
            // The list is kept by reference here; build copies it.
            mCoordinatesItems = coordinateItems;
            return this;
        }

        /**
         * Sets if the {@code position} is the users own position.
         *
         * @param ownPosition Is own position.
         *
         * @return This Builder.
         */
        @JsonProperty("isOwnPosition")
        public Builder isOwnPosition(boolean ownPosition)
        {
            this.mIsOwnPosition = ownPosition;
            return this;
        }
    }
}
