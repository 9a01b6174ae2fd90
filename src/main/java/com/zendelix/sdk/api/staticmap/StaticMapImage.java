package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.image.ImageOptions;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Objects;

/**
 * Options for getting an image from the Static Map Service.
 */
public class StaticMapImage extends BaseImageOptions {

	/**
	 * A null ooi id makes createUrl return null.
	 */
	private final String mOoiId;
	private final OoiType mOoiType;

	private StaticMapImage(Builder builder) {
		super(builder);
		mOoiId = builder.mOoiId;
		mOoiType = builder.mOoiType;
	}

	public String getOoiId() {
		return mOoiId;
	}

	public OoiType getOoiType() {
		return mOoiType;
	}

	/**
	 * Create a new {@link Builder} instance for {@link StaticMapImage} objects with the given ooi id.
	 *
	 * @param ooiId the ooi id
	 * @return a new builder instance
	 */
	public static Builder builder(String ooiId) {
		return new Builder(ooiId);
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link StaticMapImage}.
	 */
	public static final class Builder extends BaseImageOptions.ImageOptionsBuilder<Builder, StaticMapImage> {

		private String mOoiId;
		private OoiType mOoiType;

		public Builder(String ooiId) {
			mOoiId = ooiId;
		}

		public Builder(StaticMapImage image) {
			super(image);
			mOoiId = image.mOoiId;
			mOoiType = image.mOoiType;
		}

		/**
		 * Set the ooi id.
		 *
		 * @param ooiId the ooi id
		 * @return this builder
		 */
		public Builder ooiId(String ooiId) {
			mOoiId = ooiId;
			return this;
		}

		/**
		 * Set the optional ooi type.
		 *
		 * @param ooiType the ooi type
		 * @return this builder
		 */
		public Builder ooiType(OoiType ooiType) {
			mOoiType = ooiType;
			return this;
		}

		@Override
		public Builder self() {
			return this;
		}

		/**
		 * Create the {@link StaticMapImage} object.
		 */
		@Override
		public StaticMapImage build() {
			return new StaticMapImage(this);
		}

	}

	/**
	 * Maps the requested size onto one of the module's fixed Size values; the max and original
	 * sizes both go to X_LARGE.
	 */
	public String createUrl(StaticMapModule module) {
		if (mOoiId == null) {
			return null;
		}

		final StaticMapModule.Size staticMapSize;

		// Compares against the size held by a freshly built max/original option instead of a
		// shared constant, so it follows whatever those builder presets set.
		if (mSize != null && mSize.equals(ImageOptions.builder().max().build().mSize)) {
			staticMapSize = StaticMapModule.Size.X_LARGE;
		} else if (mSize != null && mSize.equals(ImageOptions.builder().original().build().mSize)) {
			staticMapSize = StaticMapModule.Size.X_LARGE;
		} else {
			int sizeWidth = mSize != null ? mSize.getWidth() : 0;
			int sizeHeight = mSize != null ? mSize.getHeight() : 0;

			// A 0x0 or unset size gives a null Size and leaves the choice to the module; any other
			// size is rounded to the best matching fixed size.
			staticMapSize = sizeWidth != 0 || sizeHeight != 0 ? StaticMapModule.Size.findBestMatching(sizeWidth, sizeHeight) : null;
		}

		return module.getStaticMapUrl(mOoiId, mOoiType, staticMapSize);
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
		StaticMapImage image = (StaticMapImage) o;
		// mOoiType is part of equality and hashCode, since two images that differ only in ooi
		// type may have different URLs.
		return Objects.equals(mOoiId, image.mOoiId) && Objects.equals(mOoiType, image.mOoiType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), mOoiId, mOoiType);
	}

}
