package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Basket object of type {@link OoiType#BASKET}
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Basket.Builder.class)
public class Basket extends BasketSnippet implements OoiDetailed {

	// Detailed basket. It has its own texts, reports itself as never winter, and ignores
	// coordinates.
	@Nullable
	private final Texts mTexts;

	@NonNull
	private final List<Image> mImages;

	// Images are copied. Texts are kept by reference.
	private Basket(@NonNull Builder builder) {
		super(builder);

		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
	}

	/**
	 * Returns a new instance of {@link Builder}.
	 *
	 * @return The new builder.
	 */
	@NonNull
	public static Builder builder() {
		return new Builder();
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		// Always false. The setter ignores its input.
		return false;
	}

	@NonNull
	@Override
	public List<Image> getImages() {
		return mImages;
	}

	@Nullable
	@Override
	public Texts getTexts() {
		return mTexts;
	}

	@Nullable
	@Override
	public List<CoordinatesItem> getCoordinates() {
		// No coordinates
		return null;
	}

	@NonNull
	@Override
	public BasketSnippet asSnippet() {
		// Builds a snippet from this instance so that only the snippet-level fields are carried
		// over.
		return new BasketSnippet.Builder(this).build();
	}

	@NonNull
	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	@Override
	public void apply(@NonNull OoiDetailedAction action) {
		action.handle(this);
	}

	/**
	 * A builder that creates a {@link Basket} object.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	public static final class Builder extends BasketBaseBuilder<Builder, Basket>
			implements OoiDetailedBuilder<Builder, Basket> {

		@NonNull
		private List<Image> mImages;

		@Nullable
		private Texts mTexts;

		/**
		 * Initializes a new builder with all default values.
		 */
		public Builder() {
			super();
			// The type is fixed to BASKET, and the image list starts out empty.
			type(OoiType.BASKET);
			mImages = new ArrayList<>();
		}

		public Builder(@NonNull Basket source) {
			super(source);

			// The image list is copied. The texts object is shared with the source.
			mImages = CollectionUtils.safeCopy(source.getImages());
			mTexts = source.getTexts();
		}

		@Override
		@NotNull
		public Builder self() {
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			// The value is dropped and a notice is printed, so isWinter() stays false.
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
			// A null list may be stored. addImage and removeImage then operate on null.
			mImages = images;
			return self();
		}

		@Override
		@JsonProperty("texts")
		public Builder texts(@Nullable Texts texts) {
			mTexts = texts;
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
		@NonNull
		public Builder coordinates(@Nullable List<CoordinatesItem> coordinatesItems) {
			// No coordinates
			System.err.println("This type does not support the coordinates property");
			// The argument is discarded, so getCoordinates() keeps returning null.
			return this;
		}

		@NonNull
		@Override
		public Basket build() {
			return new Basket(this);
		}
	}
}
