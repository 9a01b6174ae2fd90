package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;

import java.util.Objects;

/**
 * Options for getting an image from the Social Share Image Service.
 */
public class SocialShareImage extends BaseImageOptions {

	/**
	 * A null ooi id makes createUrl return null.
	 */
	private final String mOoiId;
	private final String mImageId;
	/**
	 * Defaults to false, which means metric units.
	 */
	private final boolean mDistanceUnitTypeImperial;

	private SocialShareImage(Builder builder) {
		super(builder);
		mOoiId = builder.mOoiId;
		mImageId = builder.mImageId;
		mDistanceUnitTypeImperial = builder.mDistanceUnitTypeImperial;
	}

	public String getOoiId() {
		return mOoiId;
	}

	public String getImageId() {
		return mImageId;
	}

	public boolean getDistanceUnitTypeImperial() {
		return mDistanceUnitTypeImperial;
	}

	/**
	 * Create a new {@link Builder} instance for {@link SocialShareImage} objects with the given ooi id.
	 *
	 * @param ooiId the id of the ooi
	 * @return a new builder instance
	 */
	public static Builder builder(String ooiId) {
		return new Builder(ooiId);
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link SocialShareImage}.
	 */
	public static final class Builder extends BaseImageOptions.ImageOptionsBuilder<Builder, SocialShareImage> {

		private String mOoiId;
		private String mImageId;
		private boolean mDistanceUnitTypeImperial;

		public Builder() {
			mOoiId = null;
			mImageId = null;
			mDistanceUnitTypeImperial = false;
		}

		/**
		 * Only the ooi id is set; the image id stays null and the unit flag stays false, so the
		 * resulting URL is for the map image.
		 */
		public Builder(String ooiId) {
			mOoiId = ooiId;
		}

		public Builder(String ooiId, String imageId) {
			mOoiId = ooiId;
			mImageId = imageId;
		}

		public Builder(String ooiId, String imageId, boolean distanceUnitTypeImperial) {
			mOoiId = ooiId;
			mImageId = imageId;
			mDistanceUnitTypeImperial = distanceUnitTypeImperial;
		}

		/**
		 * Copies the base image options through super and the three fields here, so newBuilder()
		 * gives an editable copy of this instance.
		 */
		public Builder(SocialShareImage image) {
			super(image);
			mOoiId = image.mOoiId;
			mImageId = image.mImageId;
			mDistanceUnitTypeImperial = image.mDistanceUnitTypeImperial;
		}

		/**
		 * Set the id of the object for which a social share image should be retrieved.
		 *
		 * @param ooiId the ooi id
		 * @return this builder
		 */
		public Builder ooiId(String ooiId) {
			mOoiId = ooiId;
			return this;
		}

		/**
		 * Set the id of the image to be used.
		 *
		 * @param imageId the image id
		 * @return this builder
		 */
		public Builder imageId(String imageId) {
			mImageId = imageId;
			return this;
		}

		/**
		 * Set the distance measurement unit.<br><br>
		 * If set to true, Imperial units are requested for the distance measurement.<br>
		 * If set to false, Metric units are requested for the distance measurement.<br><br>
		 * <b>Default value:</b> {@code false}
		 *
		 * @param distanceUnitTypeImperial should the images show Imperial units
		 * @return this builder
		 */
		public Builder distanceUnitTypeImperial(boolean distanceUnitTypeImperial) {
			mDistanceUnitTypeImperial = distanceUnitTypeImperial;
			return this;
		}

		@Override
		public Builder self() {
			return this;
		}

		/**
		 * Create the {@link SocialShareImage} object.
		 */
		@Override
		public SocialShareImage build() {
			return new SocialShareImage(this);
		}

	}

	/**
	 * Builds no URL without an ooi id; without an image id it asks for the map image, otherwise
	 * for the given image. Both calls pass null for the third argument.
	 */
	public String createUrl(SocialShareImageModule module) {
		return mOoiId == null
				? null
				: mImageId == null
						? module.getSocialMapUrl(mOoiId, null, mDistanceUnitTypeImperial)
						: module.getSocialImageUrl(mOoiId, mImageId, null, mDistanceUnitTypeImperial);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		SocialShareImage image = (SocialShareImage) o;
		// The unit flag is part of equality and of hashCode, because it changes the URL that is
		// built.
		return Objects.equals(mOoiId, image.mOoiId)
				&& Objects.equals(mImageId, image.mImageId)
				&& Objects.equals(mDistanceUnitTypeImperial, image.mDistanceUnitTypeImperial);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), mOoiId, mImageId, mDistanceUnitTypeImperial);
	}

}
