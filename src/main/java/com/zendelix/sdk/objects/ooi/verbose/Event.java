/*
 * Holds the verbose form of an event, adding images, texts, coordinates, regions, a winter flag,
 * location info and a list of linked id objects to the fields of EventSnippet. Instances come only
 * from the nested Builder, which Jackson also drives during deserialization through the
 * JsonProperty-annotated setters and build(). Every list passes through CollectionUtils.safeCopy
 * both when an Event is built and when newBuilder() seeds a builder from an existing Event. As a
 * result, event.newBuilder().texts(t).build() carries all the other fields over unchanged.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.LocationInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Event (verbose)
 */
@JsonDeserialize(builder = Event.Builder.class)
public class Event extends EventSnippet implements OoiDetailed
{
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final List<RelatedRegion> mRegions;
    private final boolean mIsWinter;
    private final LocationInfo mLocationInfo;
    private final List<IdObject> mOois;

    private Event(Builder builder)
    {
        // The base constructor runs first and fills the snippet fields from the same builder; the
        // lists then go through safeCopy, while texts and locationInfo are assigned by reference.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mLocationInfo = builder.mLocationInfo;
        mOois = CollectionUtils.safeCopy(builder.mOois);
    }

    public static final class Builder extends EventBaseBuilder<Builder, Event> implements OoiDetailedBuilder<Builder, Event>
    {
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private List<RelatedRegion> mRegions;
        private boolean mIsWinter;
        private LocationInfo mLocationInfo;
        private List<IdObject> mOois;

        public Builder()
        {
            type(OoiType.EVENT);

            // Only the image list starts non-null, so addImage and removeImage work on a fresh
            // builder; coordinates, regions and oois stay null until their setters run, and
            // mIsWinter defaults to false.
            mImages = new ArrayList<>();
        }

        public Builder(Event source)
        {
            super(source);

            mImages = CollectionUtils.safeCopy(source.mImages);
            mTexts = source.mTexts;
            mCoordinates = CollectionUtils.safeCopy(source.mCoordinates);
            mRegions = CollectionUtils.safeCopy(source.mRegions);
            mIsWinter = source.mIsWinter;
            mLocationInfo = source.mLocationInfo;
            mOois = CollectionUtils.safeCopy(source.mOois);
        }

        /**
         * Removes the given image from the image list of this builder.
         *
         * @param image the image to be removed
         * @return this builder
         * @see OoiUtils#removeImage(List, Image)
         */
        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);

            return self();
        }

        /**
         * Adds the given image uniquely, same as {@code addImage(image, true)}.
         *
         * @param image the image to be added
         * @return this builder
         * @see #addImage(Image, boolean)
         */
        @Override
        public Builder addImage(Image image)
        {
            // Sets unique to true, so a plain add goes to OoiUtils with uniqueness requested.
            return addImage(image, true);
        }

        /**
         * Adds the given image to the image list of this builder.
         *
         * @param image   the image to be added
         * @param unique  passed on to {@link OoiUtils#addImage(List, Image, boolean)}
         * @return this builder
         * @see OoiUtils#addImage(List, Image, boolean)
         */
        @Override
        public Builder addImage(Image image, boolean unique)
        {
            OoiUtils.addImage(mImages, image, unique);

            return self();
        }

        /*
         * Shadow setters.
         */

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images)
        {
            // Replaces the current list as a whole and drops any images added before; passing null
            // leaves mImages null, so later addImage calls hand OoiUtils a null list.
            mImages = images;

            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts)
        {
            mTexts = texts;

            return self();
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;

            return self();
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            mRegions = regions;

            return self();
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter)
        {
            // The JSON key is "isWinter", which matches the getter's annotation, so a serialized
            // Event reads back into the same flag.
            mIsWinter = isWinter;

            return self();
        }

        @JsonProperty("locationInfo")
        public Builder locationInfo(LocationInfo locationInfo)
        {
            mLocationInfo = locationInfo;

            return self();
        }

        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois)
        {
            mOois = oois;

            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Event build()
        {
            // Each call creates a new Event from the builder's current fields, so one builder can
            // produce several instances.
            return new Event(this);
        }
    }

    //
    // Builders
    //

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    //
    // Getters
    //

    /**
     * @return the list of images
     */
    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * @return the texts object
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * Without this annotation Jackson would name the property "winter" from the is-prefixed
     * getter; the explicit name keeps it aligned with the builder setter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return mIsWinter;
    }

    public LocationInfo getLocationInfo()
    {
        return mLocationInfo;
    }

    public List<IdObject> getOois()
    {
        return mOois;
    }

    //
    // Snippet
    //

    @Override
    public EventSnippet asSnippet()
    {
        // Builds through EventSnippet.Builder's copy constructor, so the result is a plain
        // EventSnippet rather than an Event.
        return new EventSnippet.Builder(this).build();
    }

    //
    // Apply Action
    //

    /**
     * Applies an action to this object.
     *
     * @param action the {@link OoiDetailedAction} to apply
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        // Here this has static type Event, so Java selects the most specific handle overload that
        // applies to Event, which lets the action branch by concrete type without casts.
        action.handle(this);
    }
}
