/*
 * Holds the detailed form of a snow-shoeing track, adding geometry, images, texts and coordinates
 * to the fields of SnowShoeingTrackSnippet. Jackson deserializes it through the nested Builder,
 * and newBuilder() returns a Builder filled from an existing track so it can be altered and
 * rebuilt. Geometry falls back to an empty LineString when none was set, and the track is always a
 * winter object: isWinter() is constant and the builder's isWinter setter discards what it gets.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = SnowShoeingTrack.Builder.class)
public class SnowShoeingTrack extends SnowShoeingTrackSnippet implements WinterSportsTrackOoiDetailed {
    private final GeoJson mGeoJson;
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    @Override
    public void apply(OoiDetailedAction visitor) {
        // Passing this with static type SnowShoeingTrack picks the matching handle method on the
        // visitor.
        visitor.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public GeoJson getGeoJson() {
        // Only the getter supplies the fallback; the field keeps null, so a rebuilt track also has
        // null stored and every call allocates a fresh empty LineString.
        GeoJson geoJson = this.mGeoJson;
        if (geoJson != null) {
            return geoJson;
        }
        // fall back to an empty line string when no geometry is set
        return LineString.builder().build();
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // Fixed to true; this is the value written under isWinter on output, while any isWinter
        // value read on input is dropped by the builder.
        return true;
    }

    private SnowShoeingTrack(Builder builder) {
        super(builder);
        mGeoJson = builder.mGeoJson;
        // The two lists are passed through CollectionUtils.safeCopy; geometry and texts are kept
        // by reference.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public SnowShoeingTrackSnippet asSnippet() {
        // Passes this track to the snippet builder's copy constructor so the caller gets the
        // snippet type.
        return new SnowShoeingTrackSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder
            extends SnowShoeingTrackSnippet.SnowShoeingTrackBaseBuilder<Builder, SnowShoeingTrack>
            implements OoiDetailedBuilder<Builder, SnowShoeingTrack> {
        private List<Image> mImages;
        private GeoJson mGeoJson;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Marks the builder as a snow-shoeing track and gives addImage and removeImage an empty
         * list instead of null; geometry, texts and coordinates stay null until set.
         */
        public Builder() {
            type(OoiType.SNOW_SHOEING_TRACK);
            mImages = new ArrayList<>();
        }

        /**
         * No type call here; the type comes from what super(track) copies.
         */
        public Builder(SnowShoeingTrack track) {
            super(track);
            mGeoJson = track.mGeoJson;
            mImages = CollectionUtils.safeCopy(track.mImages);
            mTexts = track.mTexts;
            mCoordinates = CollectionUtils.safeCopy(track.mCoordinates);
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson value) {
            this.mGeoJson = value;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts value) {
            this.mTexts = value;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> value) {
            this.mCoordinates = value;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replaces the list that later addImage and removeImage calls hand to OoiUtils, so a
            // null set here reaches them.
            this.mImages = value;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Prints a notice to standard output and keeps nothing, since isWinter() always
            // answers true.
            System.out.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Passes true as the flag; the two-argument form lets callers pass false.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean flag) {
            OoiUtils.addImage(mImages, image, flag);
            return this;
        }

        @Override
        public SnowShoeingTrack build() {
            return new SnowShoeingTrack(this);
        }
    }

}
