/*
 * Wraps an optional display title for a country, built from JSON by Jackson through the nested
 * Builder; there is no validity check, so a null title is accepted.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Country.Builder.class)
public class Country {

	private final String mTitle;

	private Country(Builder builder) {
		mTitle = Builder.peekTitle(builder);
	}

	/**
	 * Optional title that can be displayed on screen.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Private, so code outside this class starts from new Builder() or newBuilder() instead.
	 */
	private static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mTitle;

		public Builder() {
		}

		public Builder(Country object) {
			mTitle = object.getTitle();
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		public Country build() {
			return new Country(this);
		}

		protected static String peekTitle(Builder builder) {
			return builder.mTitle;
		}
	}
}
