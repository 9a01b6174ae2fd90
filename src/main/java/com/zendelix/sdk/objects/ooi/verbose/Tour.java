/*
 * Holds the detailed form of a tour, with final fields on top of the TourSnippet base, and the
 * Builder that both application code and Jackson deserialization use to create it. A Builder
 * collects values through fluent setters, each mapped to a JSON property. build() hands the
 * Builder to the Tour constructor, which pulls every field back out through the Builder's static
 * accessors and sends lists and the exposition set through CollectionUtils.safeCopy. newBuilder()
 * runs the same path backwards, seeding a Builder from the Tour's static accessors so a tour can
 * be altered and rebuilt. Geometry may come from a track (TourPath) or a raw geoJson value;
 * getGeoJson chooses between them, and isValid requires one of them unless the tour carries the
 * premium label.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.ImportantRules;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.MountaineeringInfo;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = Tour.Builder.class)
public class Tour
        extends TourSnippet
        implements OoiDetailed {

    /**
     * Unlike the other lists, a Builder made with the no-argument constructor starts this one as
     * an empty list, so addImage and removeImage have a list to work on before images(...) is ever
     * called.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    /**
     * One of two geometry sources, filled from the "geoJson" key. getGeoJson only falls back to it
     * when mTourPath is null.
     */
    private final GeoJson mGeoJson;
    /**
     * Track geometry from the "track" key. It takes precedence over mGeoJson wherever the resolved
     * geometry is asked for.
     */
    private final TourPath mTourPath;
    private final Media mMedia;
    private final List<RelatedRegion> mRegions;
    private final List<RelatedPoi> mPois;
    private final List<IdObject> mAccessibilityReports;
    private final List<IdObject> mAvalancheRegions;
    private final List<IdObject> mLiterature;
    private final List<IdObject> mMaps;
    private final Season mSeason;
    private final List<IdObject> mStageTours;
    /**
     * Primitive, so a tour whose JSON omits "isWinter" ends up false rather than null.
     */
    private final boolean mIsWinter;
    private final Set<Exposition> mExposition;
    private final WayTypeInfo mWayTypeInfo;
    private final TourClientEdit mClientEdit;
    private final MountaineeringInfo mMountaineeringInfo;
    private final WinterInfo mWinterInfo;
    private final List<Waypoint> mWaypoints;
    private final IdObject mLogoImage;
    private final List<ImportantRules> mImportantRules;

    /**
     * super(builder) runs first so the snippet-level fields are set before the detail fields.
     * Lists and the exposition set pass through CollectionUtils.safeCopy. Single objects such as
     * Texts, Media or TourPath are assigned by reference, so the Tour and the Builder hold the
     * same instance of each.
     */
    public Tour(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(Builder.imagesOf(builder));
        mTexts = Builder.textsOf(builder);
        mCoordinates = CollectionUtils.safeCopy(Builder.coordinatesOf(builder));
        mGeoJson = Builder.geoJsonOf(builder);
        mTourPath = Builder.tourPathOf(builder);
        mMedia = Builder.mediaOf(builder);
        mRegions = CollectionUtils.safeCopy(Builder.regionsOf(builder));
        mPois = CollectionUtils.safeCopy(Builder.poisOf(builder));
        mAccessibilityReports = CollectionUtils.safeCopy(Builder.accessibilityReportsOf(builder));
        mAvalancheRegions = CollectionUtils.safeCopy(Builder.avalancheRegionsOf(builder));
        mLiterature = CollectionUtils.safeCopy(Builder.literatureOf(builder));
        mMaps = CollectionUtils.safeCopy(Builder.mapsOf(builder));
        mSeason = Builder.seasonOf(builder);
        mStageTours = CollectionUtils.safeCopy(Builder.stageToursOf(builder));
        mIsWinter = Builder.isWinterOf(builder);
        mExposition = CollectionUtils.safeCopy(Builder.expositionOf(builder));
        mWayTypeInfo = Builder.wayTypeInfoOf(builder);
        mClientEdit = Builder.clientEditOf(builder);
        mMountaineeringInfo = Builder.mountaineeringInfoOf(builder);
        mWinterInfo = Builder.winterInfoOf(builder);
        mWaypoints = CollectionUtils.safeCopy(Builder.waypointsOf(builder));
        mLogoImage = Builder.logoImageOf(builder);
        mImportantRules = CollectionUtils.safeCopy(Builder.importantRulesOf(builder));
    }

    // Static field accessors, used by the Builder when copying from an existing Tour
    public static TourClientEdit clientEditOf(Tour tour) {
        return tour.mClientEdit;
    }

    /**
     * The raw List return type lets the Builder assign the value into its typed fields without a
     * cast, at the cost of unchecked element types at compile time.
     */
    public static List coordinatesOf(Tour tour) {
        return tour.mCoordinates;
    }

    public static Set expositionOf(Tour tour) {
        return tour.mExposition;
    }

    public static GeoJson geoJsonOf(Tour tour) {
        return tour.mGeoJson;
    }

    public static List imagesOf(Tour tour) {
        return tour.mImages;
    }

    public static List importantRulesOf(Tour tour) {
        return tour.mImportantRules;
    }

    public static boolean isWinterOf(Tour tour) {
        return tour.mIsWinter;
    }

    public static List literatureOf(Tour tour) {
        return tour.mLiterature;
    }

    public static IdObject logoImageOf(Tour tour) {
        return tour.mLogoImage;
    }

    public static List mapsOf(Tour tour) {
        return tour.mMaps;
    }

    public static Media mediaOf(Tour tour) {
        return tour.mMedia;
    }

    public static MountaineeringInfo mountaineeringInfoOf(Tour tour) {
        return tour.mMountaineeringInfo;
    }

    public static List poisOf(Tour tour) {
        return tour.mPois;
    }

    public static List regionsOf(Tour tour) {
        return tour.mRegions;
    }

    public static Season seasonOf(Tour tour) {
        return tour.mSeason;
    }

    public static List stageToursOf(Tour tour) {
        return tour.mStageTours;
    }

    public static Texts textsOf(Tour tour) {
        return tour.mTexts;
    }

    public static TourPath tourPathOf(Tour tour) {
        return tour.mTourPath;
    }

    public static WayTypeInfo wayTypeInfoOf(Tour tour) {
        return tour.mWayTypeInfo;
    }

    public static List waypointsOf(Tour tour) {
        return tour.mWaypoints;
    }

    public static WinterInfo winterInfoOf(Tour tour) {
        return tour.mWinterInfo;
    }

    public static List accessibilityReportsOf(Tour tour) {
        return tour.mAccessibilityReports;
    }

    public static List avalancheRegionsOf(Tour tour) {
        return tour.mAvalancheRegions;
    }

    /**
     * Passes the concrete Tour to the action, so the action's handling for tours is the one that
     * runs.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public List<IdObject> getAccessibilityReports() {
        return mAccessibilityReports;
    }

    public List<IdObject> getAvalancheRegions() {
        return mAvalancheRegions;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TourClientEdit getClientEdit() {
        return mClientEdit;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Serialized as "geoJson" and returns only the stored raw geometry, which may be null. The
     * resolved geometry comes from getGeoJson, which is ignored by Jackson so the key is not
     * written twice.
     */
    @JsonProperty("geoJson")
    public GeoJson getDefaultGeoJson() {
        return mGeoJson;
    }

    public Set<Exposition> getExposition() {
        return mExposition;
    }

    /**
     * Always return a not-null {@link GeoJson} object. If the object does not have any geometry
     * an empty {@link LineString}  with no coordinates will be returned.
     *
     * @return the GeoJsonGeometry
     */
    @JsonIgnore
    public GeoJson getGeoJson() {
        // The order of checks decides the result. With a track present, the track's GeoJson is
        // returned even if a raw geoJson value was also set. For example, a tour built with both
        // path(p) and geoJson(g) yields p.asGeoJson(), never g.
        if (mTourPath != null) {
            return mTourPath.asGeoJson();
        }
        if (mGeoJson != null) {
            return mGeoJson;
        }
        // Reached only when both sources are null. A fresh empty LineString is built on each call,
        // so callers never receive null and can call asJson() directly.
        return LineString.builder().build();
    }

    @JsonIgnore
    public String getGeoJsonString() {
        // Uses the resolved geometry, so the string reflects the track when one exists and is an
        // empty LineString's JSON when neither source is set.
        return getGeoJson().asJson();
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    public List<ImportantRules> getImportantRules() {
        return mImportantRules;
    }

    public List<IdObject> getLiterature() {
        return mLiterature;
    }

    public IdObject getLogoImage() {
        return mLogoImage;
    }

    public List<IdObject> getMaps() {
        return mMaps;
    }

    public Media getMedia() {
        return mMedia;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public MountaineeringInfo getMountaineeringInfo() {
        return mMountaineeringInfo;
    }

    /**
     * Exposed under the "track" key, matching the Builder's path setter, so a serialized Tour can
     * be read back with its track intact.
     */
    @JsonProperty("track")
    public TourPath getPath() {
        return mTourPath;
    }

    public List<RelatedPoi> getPois() {
        return mPois;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public Season getSeason() {
        return mSeason;
    }

    public List<IdObject> getStageTours() {
        return mStageTours;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    public WayTypeInfo getWayTypeInfo() {
        return mWayTypeInfo;
    }

    public List<Waypoint> getWaypoints() {
        return mWaypoints;
    }

    /**
     * Like clientEdit and mountaineeringInfo, this key is left out of the output when the value is
     * null. The other getters follow the mapper's default inclusion.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public WinterInfo getWinterInfo() {
        return mWinterInfo;
    }

    @Override
    public boolean isValid() {
        // Beyond the base checks, a tour needs some geometry or the premium label. For example, a
        // tour with neither geoJson nor track counts as valid only if hasLabel(Label.PREMIUM) is
        // true.
        return super.isValid() && (mGeoJson != null || mTourPath != null || hasLabel(Label.PREMIUM));
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    @Override
    public TourSnippet asSnippet() {
        // Yields the narrower TourSnippet by feeding this Tour to the snippet's own builder.
        return new TourSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        // Seeds a Builder with every field of this Tour through the static accessors. Changes made
        // on the Builder then produce a new Tour on build() without touching this one's fields.
        return new Builder(this);
    }

    public static Builder builder() {
        // Starts from the no-argument Builder, so the type is already TOUR and the image list is
        // empty and ready.
        return new Builder();
    }

    /**
     * The self-referencing generic parameters let setters inherited from TourBaseBuilder return
     * Builder rather than a base type, keeping fluent chains typed. self() supplies that instance.
     */
    public static final class Builder
            extends TourSnippet.TourBaseBuilder<Builder, Tour>
            implements OoiDetailedBuilder<Builder, Tour> {

        /**
         * These fields mirror Tour's fields one for one. Each is read exactly once, by the Tour
         * constructor, when build() is called.
         */
        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private GeoJson mGeoJson;
        private TourPath mTourPath;
        private Media mMedia;
        private List<RelatedRegion> mRegions;
        private List<RelatedPoi> mPois;
        private List<IdObject> mAccessibilityReports;
        private List<IdObject> mAvalancheRegions;
        private List<IdObject> mLiterature;
        private List<IdObject> mMaps;
        private Season mSeason;
        private List<IdObject> mStageTours;
        private boolean mIsWinter;
        private Set<Exposition> mExposition;
        private WayTypeInfo mWayTypeInfo;
        private TourClientEdit mClientEdit;
        private MountaineeringInfo mMountaineeringInfo;
        private WinterInfo mWinterInfo;
        private List<Waypoint> mWaypoints;
        private IdObject mLogoImage;
        private List<ImportantRules> mImportantRules;

        public Builder() {
            // A fresh Builder marks the object as a tour here. The copying constructor instead
            // relies on super(tour) to carry the existing type over.
            type(OoiType.TOUR);
            // The other list fields stay null until a setter assigns them.
            mImages = new ArrayList<>();
        }

        public Builder(Tour tour) {
            // The base builder copies the snippet-level fields first. The lines below then take
            // every detail field from the Tour's static accessors, running lists and the set
            // through CollectionUtils.safeCopy.
            super(tour);
            mImages = CollectionUtils.safeCopy(Tour.imagesOf(tour));
            mTexts = Tour.textsOf(tour);
            mCoordinates = CollectionUtils.safeCopy(Tour.coordinatesOf(tour));
            mGeoJson = Tour.geoJsonOf(tour);
            mTourPath = Tour.tourPathOf(tour);
            mMedia = Tour.mediaOf(tour);
            mRegions = CollectionUtils.safeCopy(Tour.regionsOf(tour));
            mPois = CollectionUtils.safeCopy(Tour.poisOf(tour));
            mAccessibilityReports = CollectionUtils.safeCopy(Tour.accessibilityReportsOf(tour));
            mAvalancheRegions = CollectionUtils.safeCopy(Tour.avalancheRegionsOf(tour));
            mLiterature = CollectionUtils.safeCopy(Tour.literatureOf(tour));
            mMaps = CollectionUtils.safeCopy(Tour.mapsOf(tour));
            mSeason = Tour.seasonOf(tour);
            mStageTours = CollectionUtils.safeCopy(Tour.stageToursOf(tour));
            mIsWinter = Tour.isWinterOf(tour);
            mExposition = CollectionUtils.safeCopy(Tour.expositionOf(tour));
            mWayTypeInfo = Tour.wayTypeInfoOf(tour);
            mClientEdit = Tour.clientEditOf(tour);
            mMountaineeringInfo = Tour.mountaineeringInfoOf(tour);
            mWinterInfo = Tour.winterInfoOf(tour);
            mWaypoints = CollectionUtils.safeCopy(Tour.waypointsOf(tour));
            mLogoImage = Tour.logoImageOf(tour);
            mImportantRules = CollectionUtils.safeCopy(Tour.importantRulesOf(tour));
        }

        // Static field accessors, used by Tour when building from this Builder
        public static Set expositionOf(Builder builder) {
            // Read by the Tour constructor. The raw Set return type mirrors the accessor on Tour.
            return builder.mExposition;
        }

        public static GeoJson geoJsonOf(Builder builder) {
            return builder.mGeoJson;
        }

        public static List imagesOf(Builder builder) {
            return builder.mImages;
        }

        public static List importantRulesOf(Builder builder) {
            return builder.mImportantRules;
        }

        public static boolean isWinterOf(Builder builder) {
            return builder.mIsWinter;
        }

        public static List literatureOf(Builder builder) {
            return builder.mLiterature;
        }

        public static IdObject logoImageOf(Builder builder) {
            return builder.mLogoImage;
        }

        public static List mapsOf(Builder builder) {
            return builder.mMaps;
        }

        public static Media mediaOf(Builder builder) {
            return builder.mMedia;
        }

        public static MountaineeringInfo mountaineeringInfoOf(Builder builder) {
            return builder.mMountaineeringInfo;
        }

        public static List poisOf(Builder builder) {
            return builder.mPois;
        }

        public static List regionsOf(Builder builder) {
            return builder.mRegions;
        }

        public static Season seasonOf(Builder builder) {
            return builder.mSeason;
        }

        public static List stageToursOf(Builder builder) {
            return builder.mStageTours;
        }

        public static Texts textsOf(Builder builder) {
            return builder.mTexts;
        }

        public static TourPath tourPathOf(Builder builder) {
            return builder.mTourPath;
        }

        public static WayTypeInfo wayTypeInfoOf(Builder builder) {
            return builder.mWayTypeInfo;
        }

        public static List waypointsOf(Builder builder) {
            return builder.mWaypoints;
        }

        public static WinterInfo winterInfoOf(Builder builder) {
            return builder.mWinterInfo;
        }

        public static List accessibilityReportsOf(Builder builder) {
            return builder.mAccessibilityReports;
        }

        public static List avalancheRegionsOf(Builder builder) {
            return builder.mAvalancheRegions;
        }

        public static TourClientEdit clientEditOf(Builder builder) {
            return builder.mClientEdit;
        }

        public static List coordinatesOf(Builder builder) {
            return builder.mCoordinates;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports) {
            // Setters store the argument as given. Any call to CollectionUtils.safeCopy happens
            // later, in the Tour constructor, so a list passed here stays referenced by the
            // Builder until build().
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        @JsonProperty("avalancheRegions")
        public Builder avalancheRegions(List<IdObject> avalancheRegions) {
            mAvalancheRegions = avalancheRegions;
            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(TourClientEdit clientEdit) {
            mClientEdit = clientEdit;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return this;
        }

        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> exposition) {
            mExposition = exposition;
            return this;
        }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJsonGeometry<?> geoJson) {
            // Accepts any GeoJsonGeometry and stores it as a plain GeoJson. It is ignored by
            // getGeoJson whenever a track is also set.
            mGeoJson = geoJson;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Replaces the list that addImage and removeImage act on. Those methods then work on
            // the caller's own list object.
            mImages = images;
            return this;
        }

        @JsonProperty("importantRules")
        public Builder importantRules(List<ImportantRules> importantRules) {
            mImportantRules = importantRules;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            // Overrides the base builder's setter so the flag lands in this Builder's field, which
            // is the one the Tour constructor reads.
            mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("literature")
        public Builder literature(List<IdObject> literature) {
            mLiterature = literature;
            return this;
        }

        @JsonProperty("logoImage")
        public Builder logoImage(IdObject logoImage) {
            mLogoImage = logoImage;
            return this;
        }

        @JsonProperty("maps")
        public Builder maps(List<IdObject> maps) {
            mMaps = maps;
            return this;
        }

        @JsonProperty("media")
        public Builder media(Media media) {
            mMedia = media;
            return this;
        }

        @JsonProperty("mountaineeringInfo")
        public Builder mountaineeringInfo(MountaineeringInfo mountaineeringInfo) {
            mMountaineeringInfo = mountaineeringInfo;
            return this;
        }

        @JsonProperty("track")
        public Builder path(TourPath tourPath) {
            // Bound to the "track" key, so JSON tracks arrive here. The value takes precedence
            // over geoJson when the Tour resolves its geometry.
            mTourPath = tourPath;
            return this;
        }

        @JsonProperty("pois")
        public Builder pois(List<RelatedPoi> pois) {
            mPois = pois;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @JsonProperty("season")
        public Builder season(Season season) {
            mSeason = season;
            return this;
        }

        @Override
        public Builder self() {
            // Returns this Builder so the generic base builder's setters can keep chaining with
            // the concrete type.
            return this;
        }

        @JsonProperty("stageTours")
        public Builder stageTours(List<IdObject> stageTours) {
            mStageTours = stageTours;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("wayTypeInfo")
        public Builder wayTypeInfo(WayTypeInfo wayTypeInfo) {
            mWayTypeInfo = wayTypeInfo;
            return this;
        }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> waypoints) {
            mWaypoints = waypoints;
            return this;
        }

        @JsonProperty("winterInfo")
        public Builder winterInfo(WinterInfo winterInfo) {
            mWinterInfo = winterInfo;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Acts on whichever list mImages holds at call time.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // The one-argument form adds at the front by passing true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean front) {
            // Delegates placement to OoiUtils.addImage on the current image list, with front
            // choosing the end the image is added to.
            OoiUtils.addImage(mImages, image, front);
            return this;
        }

        @Override
        public Tour build() {
            // Each call makes a new Tour from the Builder's current state, so one Builder can
            // produce several tours. Those tours share any single-object fields the Builder holds.
            return new Tour(this);
        }

    }

}
