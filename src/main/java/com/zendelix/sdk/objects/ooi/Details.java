/*
 * Carries display details for an entity: a color string for icons or other graphics and the time
 * of the last update. Both are kept as raw strings from JSON without parsing. Jackson builds the
 * object through the nested Builder, and since there is no validity check, either field may be
 * null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Details.Builder.class)
public class Details {

	private final String mColor;
	/**
	 * Held as text with no format check here, so consumers must parse it themselves.
	 */
	private final String mLastUpdatedAt;

	private Details(Builder builder) {
		mColor = Builder.peekColor(builder);
		mLastUpdatedAt = Builder.peekLastUpdatedAt(builder);
	}

	/**
	 * The color to use for icons or other graphical elements.
	 */
	public String getColor() {
		return mColor;
	}

	/**
	 * The time at which the entity has been updated.
	 */
	public String getLastUpdatedAt() {
		return mLastUpdatedAt;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mColor;
		private String mLastUpdatedAt;

		public Builder() {
		}

		public Builder(Details object) {
			mColor = object.getColor();
			mLastUpdatedAt = object.getLastUpdatedAt();
		}

		@JsonProperty("color")
		public Builder color(String color) {
			mColor = color;
			return this;
		}

		@JsonProperty("lastUpdatedAt")
		public Builder lastUpdatedAt(String lastUpdatedAt) {
			mLastUpdatedAt = lastUpdatedAt;
			return this;
		}

		public Details build() {
			return new Details(this);
		}

		protected static String peekColor(Builder builder) {
			return builder.mColor;
		}

		protected static String peekLastUpdatedAt(Builder builder) {
			return builder.mLastUpdatedAt;
		}
	}
}
