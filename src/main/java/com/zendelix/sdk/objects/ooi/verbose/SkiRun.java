/*
 * Holds the detailed form of a ski run: on top of the fields inherited from SkiRunSnippet it keeps
 * geometry, images, texts, coordinates and five season and equipment flags in final fields.
 * Jackson deserializes it through the nested Builder, whose @JsonProperty setters collect values
 * that the private constructor moves into the run. Callers can start from builder(), or call
 * newBuilder() to get a Builder seeded from an existing run, change it and build again. The image
 * and coordinate lists pass through CollectionUtils.safeCopy on every hop between run and builder,
 * while geometry and texts are handed over by reference.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = SkiRun.Builder.class)
public class SkiRun extends SkiRunSnippet implements WinterSportsTrackOoiDetailed {
    private final GeoJson mGeoJson;
    private final boolean mIsSummer;
    private final boolean mHasFloodlight;
    private final boolean mHasSnowmaking;
    private final boolean mHasTimekeeping;
    private final boolean mIsWinter;
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    @Override
    public void apply(OoiDetailedAction visitor) {
        // Passing this with static type SkiRun decides which handle method of the visitor is
        // selected.
        visitor.handle(this);
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public GeoJson getGeoJson() {
        // Returns the stored geometry as is, so it is null when the builder never set one; unlike
        // the sledging and snow-shoeing tracks there is no empty fallback.
        return mGeoJson;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The explicit name is needed because Jackson does not detect has-prefixed methods as getters,
     * so this flag and the two below would otherwise not be serialized.
     */
    @JsonProperty("hasFloodlight")
    public boolean hasFloodlight() {
        return mHasFloodlight;
    }

    @JsonProperty("hasSnowmaking")
    public boolean hasSnowmaking() {
        return mHasSnowmaking;
    }

    @JsonProperty("hasTimekeeping")
    public boolean hasTimekeeping() {
        return mHasTimekeeping;
    }

    /**
     * Without the annotation Jackson would name an is-prefixed getter summer; this keeps the
     * output key equal to the one the Builder reads.
     */
    @JsonProperty("isSummer")
    public boolean isSummer() {
        return mIsSummer;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    private SkiRun(Builder builder) {
        // Must run first; it fills the inherited snippet fields from the same builder the detailed
        // fields are then read from.
        super(builder);
        mGeoJson = builder.mGeoJson;
        mIsSummer = builder.mIsSummer;
        mHasFloodlight = builder.mHasFloodlight;
        mHasSnowmaking = builder.mHasSnowmaking;
        mHasTimekeeping = builder.mHasTimekeeping;
        mIsWinter = builder.mIsWinter;
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    @Override
    public SkiRunSnippet asSnippet() {
        // Hands this run to the snippet builder's copy constructor, so the result has the snippet
        // type rather than SkiRun.
        return new SkiRunSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends SkiRunSnippet.SkiRunBaseBuilder<Builder, SkiRun>
            implements OoiDetailedBuilder<Builder, SkiRun> {
        private List<Image> mImages;
        private GeoJson mGeoJson;
        /**
         * The flags start as false, so a flag absent from the JSON or never set reads as false on
         * the built run.
         */
        private boolean mIsSummer;
        private boolean mHasFloodlight;
        private boolean mHasSnowmaking;
        private boolean mHasTimekeeping;
        private boolean mIsWinter;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        /**
         * Tags the builder as a ski run and gives addImage and removeImage an empty list rather
         * than null; geometry, texts and coordinates stay null until set.
         */
        public Builder() {
            type(OoiType.SKI_RUN);
            mImages = new ArrayList<>();
        }

        /**
         * Does not call type, so the type is whatever super(run) carries over from the source run.
         */
        public Builder(SkiRun run) {
            super(run);
            mGeoJson = run.mGeoJson;
            mIsSummer = run.mIsSummer;
            mHasFloodlight = run.mHasFloodlight;
            mHasSnowmaking = run.mHasSnowmaking;
            mHasTimekeeping = run.mHasTimekeeping;
            mIsWinter = run.mIsWinter;
            mImages = CollectionUtils.safeCopy(run.mImages);
            mTexts = run.mTexts;
            mCoordinates = CollectionUtils.safeCopy(run.mCoordinates);
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson value) {
            this.mGeoJson = value;
            return this;
        }

        @JsonProperty("isSummer")
        public Builder isSummer(boolean value) {
            this.mIsSummer = value;
            return this;
        }

        @JsonProperty("hasFloodlight")
        public Builder hasFloodlight(boolean value) {
            this.mHasFloodlight = value;
            return this;
        }

        @JsonProperty("hasSnowmaking")
        public Builder hasSnowmaking(boolean value) {
            this.mHasSnowmaking = value;
            return this;
        }

        @JsonProperty("hasTimekeeping")
        public Builder hasTimekeeping(boolean value) {
            this.mHasTimekeeping = value;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            this.mIsWinter = value;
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
            // Stores the caller's list by reference; it only passes through safeCopy when build()
            // runs.
            this.mCoordinates = value;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replaces the list that addImage and removeImage later hand to OoiUtils, so a null
            // here reaches those calls.
            this.mImages = value;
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
            // Passes true as the flag; use the two-argument form to pass false.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean flag) {
            OoiUtils.addImage(mImages, image, flag);
            return this;
        }

        @Override
        public SkiRun build() {
            return new SkiRun(this);
        }
    }

}
