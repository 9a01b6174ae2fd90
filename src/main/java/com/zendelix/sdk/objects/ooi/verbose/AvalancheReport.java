package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed avalanche report. Its texts live inside the Report from the base builder, not in a
 * field of their own.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = AvalancheReport.Builder.class)
public class AvalancheReport extends AvalancheReportSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@Nullable
	private final List<CoordinatesItem> mCoordinates;

	@Nullable
	private final GeoJsonGeometry<?> mGeoJson;

	@NonNull
	private final List<Report> mHistory;

	// Geometry is kept by reference, while lists are copied with safeCopy.
	private AvalancheReport(@NonNull Builder builder) {
		super(builder);

		mImages = CollectionUtils.safeCopy(builder.mImages);
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mGeoJson = builder.mGeoJson;
		mHistory = CollectionUtils.safeCopy(builder.mHistory);
	}

	/**
	 * Returns a new instance of {@link AvalancheReport.Builder}.
	 *
	 * @return The new builder.
	 */
	@NonNull
	public static AvalancheReport.Builder builder() {
		return new AvalancheReport.Builder();
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		// Always false. The builder's isWinter setter ignores its argument.
		return false;
	}

	@NonNull
	@Override
	public List<Image> getImages() {
		return mImages;
	}

	@Override
	@Nullable
	@JsonIgnore
	public Texts getTexts() {
		// Read from getReport() on every call, so these texts change whenever the report is
		// replaced.
		return getReport().getTexts();
	}

	@Nullable
	@Override
	public List<CoordinatesItem> getCoordinates() {
		return mCoordinates;
	}

	/**
	 * The geoJson polygon of the avalanche region.
	 *
	 * @return the GeoJSON polygon, or an empty polygon if none is set.
	 */
	@NonNull
	public GeoJsonGeometry<?> getGeoJson() {
		// Never returns null. When no geometry is set, a new empty Polygon is built on each call,
		// so callers cannot tell a missing geometry from an empty one.
		return mGeoJson != null ? mGeoJson : Polygon.builder().build();
	}

	@Nullable
	@JsonIgnore
	public String getGeoJsonString() {
		// Unlike getGeoJson, this returns null when no geometry is set, so it can be used to
		// detect the missing case.
		return mGeoJson != null ? mGeoJson.asJson() : null;
	}

	/**
	 * The reports list.
	 *
	 * @return The list of reports.
	 */
	@NonNull
	public List<Report> getHistory() {
		return mHistory;
	}

	@NonNull
	@Override
	public OoiSnippet asSnippet() {
		return new AvalancheReportSnippet.Builder(this).build();
	}

	@NonNull
	@Override
	public AvalancheReport.Builder newBuilder() {
		return new AvalancheReport.Builder(this);
	}

	@Override
	public void apply(@NonNull OoiDetailedAction action) {
		action.handle(this);
	}

	/**
	 * A builder that creates a {@link AvalancheReport} object.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	public static final class Builder extends AvalancheRegionBaseBuilder<Builder, AvalancheReport>
		implements OoiDetailedBuilder<Builder, AvalancheReport> {

		@NonNull
		private List<Image> mImages;

		@Nullable
		private List<CoordinatesItem> mCoordinates;

		@Nullable
		private GeoJsonGeometry<?> mGeoJson;

		@NonNull
		private List<Report> mHistory;

		/**
		 * Initializes a new builder with all default values.
		 */
		public Builder() {
			super();
			// The type is fixed here. mCoordinates, mGeoJson and mHistory keep whatever values the
			// fields have until their setters are called.
			type(OoiType.AVALANCHE_REPORT);
			mImages = new ArrayList<>();
		}

		public Builder(@NonNull AvalancheReport source) {
			super(source);

			mImages = CollectionUtils.safeCopy(source.getImages());
			mCoordinates = CollectionUtils.safeCopy(source.getCoordinates());
			// Read from the field directly, not through getGeoJson(). This keeps an unset geometry
			// unset instead of turning it into an empty polygon.
			mGeoJson = source.mGeoJson;
			// The history is copied, so the builder and the source do not share the list.
			mHistory = CollectionUtils.safeCopy(source.getHistory());
		}

		@NotNull
		@Override
		public Builder self() {
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			// The value is dropped and a notice is printed, which keeps isWinter() fixed at false.
			System.err.println("This type does not support the isWinter property");

			return this;
		}

		/**
		 * Sets the image list.
		 *
		 * @param images The list of images.
		 * @return This builder.
		 */
		@Override
		@JsonProperty("images")
		public Builder images(@Nullable List<Image> images) {
			// A null list may be stored. The image add and remove calls then work on null.
			mImages = images;
			return self();
		}

		@Override
		public Builder texts(@Nullable Texts texts) {
			// Texts are written into the report. An existing report is rebuilt with the new texts
			// and keeps its other values. Without one, a new Report is made that holds only these
			// texts.
			Report report = mReport != null
				? mReport.newBuilder().texts(texts).build()
				: Report.builder().texts(texts).build();
			return report(report);
		}

		@NonNull
		@Override
		public Builder addImage(@NonNull Image image) {
			return addImage(image, true);
		}

		/**
		 * Adds an image to the list of images.
		 *
		 * @param image The image to add.
		 * @param add   The flag passed on to {@link OoiUtils#addImage}.
		 * @return This builder.
		 */
		@NonNull
		@Override
		public Builder addImage(@NonNull Image image, boolean add) {
			OoiUtils.addImage(mImages, image, add);
			return self();
		}

		/**
		 * Removes an image from the list of images.
		 *
		 * @param image The image to remove.
		 * @return This builder.
		 */
		@NonNull
		@Override
		public Builder removeImage(@NonNull Image image) {
			OoiUtils.removeImage(mImages, image);
			return self();
		}

		@Override
		@JsonProperty("coordinates")
		@NonNull
		public Builder coordinates(@Nullable List<CoordinatesItem> coordinatesItems) {
			// Returns this directly instead of self(). Both give the same builder.
			mCoordinates = coordinatesItems;
			return this;
		}

		/**
		 * The geoJson polygon of the avalanche region.
		 *
		 * @param geoJson the GeoJSON polygon.
		 * @return This builder.
		 */
		@JsonProperty("geoJson")
		@NonNull
		public Builder geoJson(@Nullable GeoJsonGeometry<?> geoJson) {
			// Stored as given. The built object keeps this exact instance.
			mGeoJson = geoJson;
			return this;
		}

		/**
		 * The reports list.
		 *
		 * @param history The list of reports.
		 * @return This builder.
		 */
		@NonNull
		@JsonProperty("history")
		public Builder history(@Nullable List<Report> history) {
			// A null list is allowed here and is passed to safeCopy in the constructor.
			mHistory = history;
			return self();
		}

		@NonNull
		@Override
		public AvalancheReport build() {
			return new AvalancheReport(this);
		}
	}

}
