/*
 * Challenge is an immutable detailed object built only through its nested Builder, which Jackson
 * also uses to deserialize JSON (the builder's @JsonProperty setters map each key). A builder
 * starts empty with the CHALLENGE type or is seeded from an existing instance by newBuilder(); the
 * private constructor then reads every builder field, passing the lists through
 * CollectionUtils.safeCopy. Coordinates and the isWinter flag are not supported: the getters
 * return null and false, and the matching builder setters only print a warning to stderr.
 * asSnippet() reduces the object to a ChallengeSnippet for list use.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = Challenge.Builder.class)
public class Challenge extends ChallengeSnippet implements OoiDetailed {

	@Nullable
	private final String mAdditionalRulesUrl;

	@NonNull
	private final List<Image> mImages;

	@Nullable
	private final Texts mTexts;

	@Nullable
	private final List<RelatedRegion> mRegions;

	@Nullable
	private final String mPrizeButtonText;

	@Nullable
	private final String mPrizeButtonUrl;

	private Challenge(@NonNull Builder builder) {
		// The base snippet constructor fills the inherited fields from the builder's base part
		// before this class reads its own fields.
		super(builder);

		mAdditionalRulesUrl = builder.mAdditionalRulesUrl;
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mPrizeButtonText = builder.mPrizeButtonText;
		mPrizeButtonUrl = builder.mPrizeButtonUrl;
	}

	/**
	 * Returns a new instance of {@link Challenge.Builder}.
	 *
	 * @return The new builder.
	 */
	@NonNull
	public static Challenge.Builder builder() {
		return new Challenge.Builder();
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		// Constant for this type; because the builder's isWinter setter discards its argument, an
		// "isWinter": true in JSON still yields false here.
		return false;
	}

	/**
	 * The URL to additional rules.
	 *
	 * @return {@link String}
	 */
	@Nullable
	public String getAdditionalRulesUrl() {
		return mAdditionalRulesUrl;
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

	@Nullable
	public List<RelatedRegion> getRegions() {
		return mRegions;
	}

	@Nullable
	public String getPrizeButtonText() {
		return mPrizeButtonText;
	}

	@Nullable
	public String getPrizeButtonUrl() {
		return mPrizeButtonUrl;
	}

	@NonNull
	@Override
	public ChallengeSnippet asSnippet() {
		// Hands this object to the snippet builder's copy constructor, so the result is a plain
		// ChallengeSnippet without the fields declared in this class, such as images, texts,
		// regions and the prize button.
		return new ChallengeSnippet.Builder(this).build();
	}

	@NonNull
	@Override
	public Challenge.Builder newBuilder() {
		// Because every field is final, edits go through this seeded builder and build() returns a
		// new instance, leaving this one unchanged.
		return new Challenge.Builder(this);
	}

	@Override
	public void apply(@NonNull OoiDetailedAction action) {
		// Passes this instance, with its static type Challenge, to the action, which supplies the
		// type-specific behaviour.
		action.handle(this);
	}

	/**
	 * A builder that creates a {@link Challenge} object.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	public static final class Builder extends ChallengeBaseBuilder<Challenge.Builder, Challenge>
		implements OoiDetailedBuilder<Challenge.Builder, Challenge> {

		@Nullable
		private String mAdditionalRulesUrl;

		@NonNull
		private List<Image> mImages;

		@Nullable
		private Texts mTexts;

		@Nullable
		private List<RelatedRegion> mRegions;

		@Nullable
		private String mPrizeButtonText;

		@Nullable
		private String mPrizeButtonUrl;

		/**
		 * Initializes a new builder with all default values.
		 */
		public Builder() {
			super();
			// Only the no-argument constructor sets the type; the copy constructor takes it from
			// the source through super(source).
			type(OoiType.CHALLENGE);
			// Starts with an empty list so addImage and removeImage work without an earlier
			// images() call.
			mImages = new ArrayList<>();
		}

		public Builder(@NonNull Challenge source) {
			super(source);

			mAdditionalRulesUrl = source.getAdditionalRulesUrl();
			mImages = CollectionUtils.safeCopy(source.getImages());
			mTexts = source.getTexts();
			mRegions = CollectionUtils.safe(source.getRegions());
			mPrizeButtonText = source.getPrizeButtonText();
			mPrizeButtonUrl = source.getPrizeButtonUrl();
		}

		@NotNull
		@Override
		public Builder self() {
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			// The value is dropped after the warning, so the built object keeps reporting false.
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
			mImages = images;
			return self();
		}

		@JsonProperty("additionalRulesUrl")
		@NonNull
		public Builder additionalRulesUrl(
			@Nullable String additionalRulesUrl) {
			mAdditionalRulesUrl = additionalRulesUrl;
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
			// Uses true as the flag for OoiUtils.addImage; call the two-argument form to pass
			// false.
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

		@JsonProperty("regions")
		@NonNull
		public Builder regions(
			@Nullable List<RelatedRegion> regions) {
			mRegions = regions;
			return self();
		}

		@JsonProperty("prizeButtonText")
		@NonNull
		public Builder prizeButtonText(@Nullable String prizeButtonText) {
			mPrizeButtonText = prizeButtonText;
			return self();
		}

		@JsonProperty("prizeButtonUrl")
		@NonNull
		public Builder prizeButtonUrl(@Nullable String prizeButtonUrl) {
			mPrizeButtonUrl = prizeButtonUrl;
			return self();
		}

		@Override
		@JsonProperty("coordinates")
		@NonNull
		public Builder coordinates(@Nullable List<CoordinatesItem> coordinatesItems) {
			// No coordinate items
			System.err.println("This type does not support the coordinates property");
			// The argument is ignored, which keeps getCoordinates() returning null for every
			// Challenge.
			return this;
		}

		@NonNull
		@Override
		public Challenge build() {
			return new Challenge(this);
		}
	}

}
