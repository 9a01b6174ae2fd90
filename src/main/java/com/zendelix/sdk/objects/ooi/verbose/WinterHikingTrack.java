/*
 * Immutable detailed winter hiking track, built through its nested Builder by Jackson or by
 * callers. The builder's no-arg constructor presets the SNOW_SHOEING_TRACK type, and build() hands
 * the builder to the private constructor. The object always counts as winter: isWinter() returns
 * true and the builder discards any isWinter value it receives. Route geometry is kept as GeoJson,
 * and getGeoJson() substitutes a LineString when none was set.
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
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed {@link WinterHikingTrackSnippet}.
 *
 * @see OoiType#SNOW_SHOEING_TRACK
 */
@JsonDeserialize(builder = WinterHikingTrack.Builder.class)
public class WinterHikingTrack extends WinterHikingTrackSnippet implements WinterSportsTrackOoiDetailed {

	/**
	 * Stays null when nothing was set, for example when the JSON has no geoJson. getGeoJson keeps
	 * that null from reaching callers.
	 */
	private final GeoJson geoJson;

	private final List<Image> images;

	private final List<CoordinatesItem> coordinates;

	private final Texts texts;

	/**
	 * The lists go through CollectionUtils.safeCopy. geoJson and texts are stored as the builder's
	 * references, with a null geoJson stored as is.
	 */
	private WinterHikingTrack(WinterHikingTrack.Builder builder) {
		super(builder);
		geoJson = builder.geoJson;
		images = CollectionUtils.safeCopy(builder.images);
		texts = builder.texts;
		coordinates = CollectionUtils.safeCopy(builder.coordinates);
	}

	@Override
	public void apply(OoiDetailedAction action) {
		action.handle(this);
	}

	/**
	 * Fixed to true whatever the input, since this type keeps no winter flag. Serialized output
	 * therefore always has isWinter set to true.
	 */
	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		return true;
	}

	@Override
	public List<CoordinatesItem> getCoordinates() {
		return coordinates;
	}

	@Override
	public GeoJson getGeoJson() {
		// For a null geoJson, a LineString is built with no values set. A track deserialized
		// without geoJson therefore gets a newly built LineString from each call, not null and not
		// a shared instance.
		return geoJson != null ? geoJson : LineString.builder().build();
	}

	@Override
	public List<Image> getImages() {
		return images;
	}

	@Override
	public Texts getTexts() {
		return texts;
	}

	public static final class Builder
		extends WinterHikingTrackSnippet.WinterHikingTrackBaseBuilder<WinterHikingTrack.Builder, WinterHikingTrack>
		implements OoiDetailedBuilder<WinterHikingTrack.Builder, WinterHikingTrack> {

		/**
		 * Starts as an empty list so addImage and removeImage work before images(...) replaces it.
		 */
		private List<Image> images = new ArrayList<>();

		private GeoJson geoJson;

		private List<CoordinatesItem> coordinates;

		private Texts texts;

		public Builder() {
			// Presets the type, so both builder() and Jackson deserialization yield
			// SNOW_SHOEING_TRACK without it being set explicitly.
			type(OoiType.SNOW_SHOEING_TRACK);
		}

		/**
		 * Seeds all four detailed fields and, through super, the snippet-level fields from an
		 * existing track. newBuilder() relies on this.
		 */
		public Builder(WinterHikingTrack fromInstance) {
			super(fromInstance);

			geoJson = fromInstance.geoJson;
			images = CollectionUtils.safeCopy(fromInstance.images);
			texts = fromInstance.texts;
			coordinates = CollectionUtils.safeCopy(fromInstance.coordinates);
		}

		@Override
		public WinterHikingTrack.Builder self() {
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public WinterHikingTrack.Builder isWinter(boolean winter) {
			// Accepts the call so JSON carrying isWinter still deserializes. The value is
			// discarded and a notice is printed to standard output, so isWinter() stays true.
			System.out.println("This type does not support the isWinter property");
			return this;
		}

		@JsonProperty("geoJson")
		public WinterHikingTrack.Builder geoJson(GeoJson geoJson) {
			this.geoJson = geoJson;
			return this;
		}

		@Override
		@JsonProperty("images")
		public WinterHikingTrack.Builder images(List<Image> images) {
			this.images = images;
			return this;
		}

		@Override
		public WinterHikingTrack.Builder addImage(Image image, boolean asFirstItem) {
			OoiUtils.addImage(images, image, asFirstItem);
			return this;
		}

		@Override
		public WinterHikingTrack.Builder removeImage(Image image) {
			OoiUtils.removeImage(images, image);
			return this;
		}

		@Override
		public WinterHikingTrack.Builder addImage(Image image) {
			// Passes true as asFirstItem for the single-argument form.
			return addImage(image, true);
		}

		@Override
		@JsonProperty("texts")
		public WinterHikingTrack.Builder texts(Texts texts) {
			this.texts = texts;
			return this;
		}

		@Override
		@JsonProperty("coordinates")
		public WinterHikingTrack.Builder coordinates(List<CoordinatesItem> coordinates) {
			this.coordinates = coordinates;
			return this;
		}

		@Override
		public WinterHikingTrack build() {
			return new WinterHikingTrack(this);
		}

	}

	@Override
	public WinterHikingTrackSnippet asSnippet() {
		// Hands this instance to the snippet builder's constructor to produce the lighter snippet
		// form.
		return new WinterHikingTrackSnippet.Builder(this).build();
	}

	@Override
	public WinterHikingTrack.Builder newBuilder() {
		// Returns a builder prefilled from this track, so a modified copy can be built while this
		// one keeps its final fields.
		return new WinterHikingTrack.Builder(this);
	}

	public static WinterHikingTrack.Builder builder() {
		return new WinterHikingTrack.Builder();
	}

}
