package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed accessibility report. It keeps no texts and reports itself as never winter. Setting
 * either through the builder only prints a notice to stderr.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = AccessibilityReport.Builder.class)
public class AccessibilityReport extends AccessibilityReportSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@NonNull
	private final List<CoordinatesItem> mCoordinates;

	// Lists are copied with CollectionUtils.safeCopy. Changes to the builder after build()
	// therefore do not reach this instance.
	private AccessibilityReport(@NonNull Builder builder) {
		super(builder);

		mImages = CollectionUtils.safeCopy(builder.mImages);
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
	}

	/**
	 * Returns a new instance of {@link AccessibilityReport.Builder}.
	 *
	 * @return The new builder.
	 */
	@NonNull
	public static AccessibilityReport.Builder builder() {
		// The new builder already carries the ACCESSIBILITY_REPORT type and an empty image list.
		return new AccessibilityReport.Builder();
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		// Always false. The builder's isWinter setter ignores its argument, so the value cannot be
		// changed.
		return false;
	}

	@Override
	@NonNull
	public List<Image> getImages() {
		return mImages;
	}

	@Override
	@Nullable
	@JsonIgnore
	public Texts getTexts() {
		// No texts for this type
		return null;
	}

	@Override
	@NonNull
	public List<CoordinatesItem> getCoordinates() {
		return mCoordinates;
	}

	@NonNull
	@Override
	public OoiSnippet asSnippet() {
		// Builds a snippet from this instance so that only the snippet-level fields are carried
		// over.
		return new AccessibilityReportSnippet.Builder(this).build();
	}

	@NonNull
	@Override
	public AccessibilityReport.Builder newBuilder() {
		// Starts from copies of this object's lists, so edits made through the builder leave this
		// instance unchanged.
		return new AccessibilityReport.Builder(this);
	}

	@Override
	public void apply(@NonNull OoiDetailedAction action) {
		action.handle(this);
	}

	/**
	 * A builder that creates a {@link AccessibilityReport} object.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReport>
		implements OoiDetailedBuilder<Builder, AccessibilityReport> {

		@NonNull
		private List<Image> mImages;

		@NonNull
		private List<CoordinatesItem> mCoordinates;

		/**
		 * Initializes a new builder with all default values.
		 */
		public Builder() {
			super();
			// The type is set here so that builders made with the no-argument constructor always
			// produce this type.
			type(OoiType.ACCESSIBILITY_REPORT);
			// Only images get a default here. The coordinates list keeps whatever value the field
			// has until coordinates() is called.
			mImages = new ArrayList<>();
		}

		public Builder(@NonNull AccessibilityReport source) {
			super(source);

			// Copies taken through the getters so that the builder and the source share no list.
			mImages = CollectionUtils.safeCopy(source.getImages());
			mCoordinates = CollectionUtils.safeCopy(source.getCoordinates());
		}

		@NotNull
		@Override
		public Builder self() {
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			// The value is dropped and only a notice is printed, which keeps isWinter() fixed at
			// false.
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
			// A null list may be stored here. addImage and removeImage then act on that null list
			// until a list is set again.
			mImages = images;
			return self();
		}

		@Override
		@JsonProperty("texts")
		public Builder texts(@Nullable Texts texts) {
			// Texts are ignored. getTexts() on the built object always returns null.
			System.err.println("This type does not support the texts property");

			return self();
		}

		@NonNull
		@Override
		public Builder addImage(@NonNull Image image) {
			// Uses true as the flag passed to OoiUtils.addImage.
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
		public Builder coordinates(@NonNull List<CoordinatesItem> coordinates) {
			// The list is stored as given. build() copies it.
			mCoordinates = coordinates;
			return self();
		}

		@NonNull
		@Override
		public AccessibilityReport build() {
			return new AccessibilityReport(this);
		}
	}

}
