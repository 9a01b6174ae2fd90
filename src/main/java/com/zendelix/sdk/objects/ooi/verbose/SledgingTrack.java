/*
 * Holds the detailed form of a sledging track, extending SledgingTrackSnippet with geometry,
 * images, texts and coordinates. Jackson builds it through the nested Builder, whose @JsonProperty
 * setters feed a private constructor, and newBuilder() seeds a Builder from an existing track for
 * changes. The track always reports itself as a winter object: isWinter() returns a constant and
 * the matching builder setter discards its argument, so an isWinter value in the input has no
 * effect.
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
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = SledgingTrack.Builder.class)
public class SledgingTrack extends SledgingTrackSnippet implements WinterSportsTrackOoiDetailed {
    private final GeoJson mGeoJson;
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    @Override
    public void apply(OoiDetailedAction visitor) {
        // The static type SledgingTrack of this decides which handle method of the visitor is
        // selected.
        visitor.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public GeoJson getGeoJson() {
        // The field itself stays null when unset, so newBuilder carries null forward and each call
        // here builds a new empty LineString.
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
        // Constant true whatever the input held, and this value is what gets serialized under
        // isWinter, since no field backs it.
        return true;
    }

    private SledgingTrack(Builder builder) {
        super(builder);
        mGeoJson = builder.mGeoJson;
        // Images and coordinates go through CollectionUtils.safeCopy; geometry and texts are
        // shared by reference with the builder.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public SledgingTrackSnippet asSnippet() {
        // Passes this track to the snippet builder's copy constructor, giving a result of the
        // snippet type.
        return new SledgingTrackSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SledgingTrackSnippet.SledgingTrackBaseBuilder<Builder, SledgingTrack>
            implements OoiDetailedBuilder<Builder, SledgingTrack> {
        private List<Image> mImages;
        private GeoJson mGeoJson;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Tags the builder as a sledging track and gives addImage and removeImage an empty list
         * rather than null; coordinates start null.
         */
        public Builder() {
            type(OoiType.SLEDGING_TRACK);
            mImages = new ArrayList<>();
        }

        /**
         * Does not call type, so the type is whatever super(track) copies from the source track.
         */
        public Builder(SledgingTrack track) {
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
            // Kept by reference until build() passes it through safeCopy.
            this.mCoordinates = value;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            this.mImages = value;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // The JSON key isWinter maps here, but the method only prints a notice to standard
            // output and stores nothing, because isWinter() is fixed to true.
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
            // Passes true as the flag to the two-argument form.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean flag) {
            OoiUtils.addImage(mImages, image, flag);
            return this;
        }

        @Override
        public SledgingTrack build() {
            return new SledgingTrack(this);
        }
    }

}
