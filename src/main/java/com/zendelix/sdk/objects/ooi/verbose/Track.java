package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TemplateMode;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a track object.
 */
@JsonDeserialize(builder = Track.Builder.class)
public class Track
        extends TrackSnippet
        implements OoiDetailed {

	private final List<Image> mImages;

	private final Texts mTexts;

	private final List<CoordinatesItem> mCoordinates;

	private final GeoJson mGeoJson;

	private final TourPath mTourPath;

	private final List<RelatedRegion> mRegions;

	private final boolean mIsWinter;

	private final List<Waypoint> mWaypoints;

	private final GeoJson mRawGeoJson;

	private final IdObject mTemplate;

	private final TemplateMode mTemplateMode;

	@Override
	public void apply(OoiDetailedAction action) {
		// Dispatches to the handler overload for Track.
		action.handle(this);
	}

	public Track(Track.Builder builder) {
		super(builder);

		// Lists are copied through safeCopy so later changes to the builder's lists do not reach
		// this track; the other fields are shared references.
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mGeoJson = builder.mGeoJson;
		mTourPath = builder.mTourPath;
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mIsWinter = builder.mIsWinter;
		mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
		mRawGeoJson = builder.mRawGeoJson;
		mTemplate = builder.mTemplate;
		mTemplateMode = builder.mTemplateMode;
	}

	/**
	 * Return the list of coordinates of an element.
	 *
	 * @return The list of coordinates.
	 */
	@Override
	public List<CoordinatesItem> getCoordinates() {
		return mCoordinates;
	}

	/**
	 * (internal use only)
	 */
	@JsonProperty("geoJson")
	public GeoJson getDefaultGeoJson() {
		return mGeoJson;
	}

	/**
	 * Return the geoJson built from the path if present, else the stored
	 * geoJson, else an empty line string.
	 */
	@JsonIgnore
	public GeoJson getGeoJson() {
		// The path takes priority over the stored geoJson, so a builder carrying both serves the
		// path's geometry here while getDefaultGeoJson still returns the stored one.
		if (mTourPath != null) {
			return mTourPath.asGeoJson();
		}

		if (mGeoJson != null) {
			return mGeoJson;
		}

		// Never returns null: a new empty line string is built on each call when neither source is
		// set.
		return LineString.builder().build();
	}

	/**
	 * Return the actual geoJson as a <code>String</code> representation.
	 *
	 * @return The geoJson as a <code>String</code>.
	 */
	@JsonIgnore
	public String getGeoJsonString() {
		// Inherits the precedence of getGeoJson, so this yields the path's geometry whenever a
		// path is set.
		return getGeoJson().asJson();
	}

	@Override
	public List<Image> getImages() {
		return mImages;
	}

	/**
	 * Return the path of the element if available.
	 *
	 * @return The path of the {@link Track}.
	 */
	public TourPath getPath() {
		return mTourPath;
	}

	/**
	 * Return the unprocessed geoJson.
	 *
	 * @return The unprocessed, raw geoJson or {@code null}.
	 */
	public GeoJson getRawGeoJson() {
		return mRawGeoJson;
	}

	/**
	 * Return a list of regions closely related to this object.
	 *
	 * @return The related regions.
	 */
	public List<RelatedRegion> getRegions() {
		return mRegions;
	}

	/**
	 * The tour template this tour was created from.
	 *
	 * @return The tour template or {@code null} if not derived from a template
	 */
	public IdObject getTemplate() {
		return mTemplate;
	}

	/**
	 * The template mode used to create this tour.
	 *
	 * @return The template mode or {@code null} if not derived from a template
	 */
	public TemplateMode getTemplateMode() {
		return mTemplateMode;
	}

	@Override
	public Texts getTexts() {
		return mTexts;
	}

	/**
	 * Return a list of Waypoints.
	 *
	 * @return The list of Waypoints.
	 */
	public List<Waypoint> getWaypoints() {
		return mWaypoints;
	}

	@Override
	public boolean isValid() {
		// Only the stored geoJson or path counts here; a track whose getGeoJson would fall back to
		// the empty line string is never valid, so build() alone does not guarantee a usable
		// track.
		return super.isValid() && (mGeoJson != null || mTourPath != null);
	}

	/**
	 * Return the flag that indicates if the track is a winter track.
	 *
	 * @return True if the track is a winter track.
	 */
	@JsonProperty("isWinter")
	@Override
	public boolean isWinter() {
		return mIsWinter;
	}

	@Override
	public TrackSnippet asSnippet() {
		// The snippet builder is given this whole track, so only the snippet's own fields carry
		// over.
		return new TrackSnippet.Builder(this).build();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Creates new {@link Builder} for putting together an {@link Track}.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Specialized {@link Builder} class for {@link Track}.
	 *
	 * @see Builder
	 */
	public static final class Builder
			extends TrackBaseBuilder<Builder, Track>
			implements OoiDetailedBuilder<Builder, Track> {

		private List<Image> mImages;

		private Texts mTexts;

		private List<CoordinatesItem> mCoordinates;

		private GeoJson mGeoJson;

		private TourPath mTourPath;

		private List<RelatedRegion> mRegions;

		private boolean mIsWinter;

		private List<Waypoint> mWaypoints;

		private GeoJson mRawGeoJson;

		private IdObject mTemplate;

		private TemplateMode mTemplateMode;

		public Builder() {
			// Fixes the type so every track built from scratch reports TRACK; the copy builder
			// takes the type from the source track instead.
			type(OoiType.TRACK);
			// Only the image list starts empty, because addImage and removeImage work on it in
			// place; coordinates, regions and waypoints stay as passed or null until set.
			mImages = new ArrayList<>();
		}

		public Builder(Track track) {
			super(track);

			// Copies the lists so that editing this builder leaves the source track unchanged.
			mImages = CollectionUtils.safeCopy(track.mImages);
			mTexts = track.mTexts;
			mCoordinates = CollectionUtils.safeCopy(track.mCoordinates);
			mGeoJson = track.mGeoJson;
			mTourPath = track.mTourPath;
			mRegions = CollectionUtils.safeCopy(track.mRegions);
			mIsWinter = track.mIsWinter;
			mWaypoints = CollectionUtils.safeCopy(track.mWaypoints);
			mRawGeoJson = track.mRawGeoJson;
			mTemplate = track.mTemplate;
			mTemplateMode = track.mTemplateMode;
		}

		@JsonProperty("coordinates")
		@Override
		public Builder coordinates(List<CoordinatesItem> coordinatesItems) {
			this.mCoordinates = coordinatesItems;
			return self();
		}

		@JsonProperty("geoJson")
		public Builder geoJson(GeoJsonGeometry<?> geoJson) {
			this.mGeoJson = geoJson;
			return self();
		}

		@JsonProperty("images")
		@Override
		public Builder images(List<Image> images) {
			// The given list is kept by reference; later addImage or removeImage calls on this
			// builder change it, until build copies it.
			this.mImages = images;
			return self();
		}

		@Override
		public Builder addImage(Image image) {
			// New images go to the front unless the caller asks otherwise.
			return addImage(image, true);
		}

		@Override
		public Builder addImage(Image image, boolean asFirstItem) {
			OoiUtils.addImage(mImages, image, asFirstItem);
			return self();
		}

		@Override
		public Builder removeImage(Image image) {
			OoiUtils.removeImage(mImages, image);
			return self();
		}

		@JsonProperty("isWinter")
		@Override
		public Builder isWinter(boolean isWinter) {
			this.mIsWinter = isWinter;
			return self();
		}

		@JsonProperty("path")
		public Builder path(TourPath tourPath) {
			this.mTourPath = tourPath;
			return self();
		}

		@JsonProperty("rawGeoJson")
		public Builder rawGeoJson(GeoJson rawGeoJson) {
			this.mRawGeoJson = rawGeoJson;
			return self();
		}

		@JsonProperty("regions")
		public Builder regions(List<RelatedRegion> regions) {
			this.mRegions = regions;
			return self();
		}

		@JsonProperty("template")
		public Builder template(IdObject template) {
			this.mTemplate = template;
			return self();
		}

		@JsonProperty("templateMode")
		public Builder templateMode(TemplateMode templateMode) {
			this.mTemplateMode = templateMode;
			return self();
		}

		@JsonProperty("texts")
		@Override
		public Builder texts(Texts texts) {
			this.mTexts = texts;
			return self();
		}

		@JsonProperty("waypoints")
		public Builder waypoints(List<Waypoint> waypoints) {
			this.mWaypoints = waypoints;
			return self();
		}

		@Override
		public Track build() {
			return new Track(this);
		}

		@Override
		public Builder self() {
			return this;
		}
	}

}
