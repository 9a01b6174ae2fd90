/*
 * Describes a difficulty rating with a type, a title, a textual value and a normalized integer, on
 * top of the identity held by IdObject. Its Builder extends IdObject.BaseBuilder, so construction
 * also passes through the parent builder. isValid() combines the parent check with null checks on
 * the three strings. getDifficultyLabel() turns the normalized number into a DifficultyLabel and
 * is kept out of JSON by @JsonIgnore.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Difficulty.Builder.class)
public class Difficulty extends IdObject {

	private final String mType;
	private final String mTitle;
	private final String mValue;
	private final int mNormalized;

	private Difficulty(Builder builder) {
		// The parent constructor receives the same builder, so IdObject's fields are set from it
		// before this class reads its own.
		super(builder);

		mType = Builder.peekType(builder);
		mTitle = Builder.peekTitle(builder);
		mValue = Builder.peekValue(builder);
		mNormalized = Builder.peekNormalized(builder);
	}

	/**
	 * Type of the difficulty.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Title of the difficulty.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * The value for the difficulty.
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * The normalized value for the difficulty.
	 */
	public int getNormalized() {
		return mNormalized;
	}

	@JsonIgnore
	public DifficultyLabel getDifficultyLabel() {
		// Only 0, 1 and 2 map to a named label; for example, 2 gives DIFFICULT, while -1 or 3 fall
		// through to UNKNOWN.
		if (mNormalized == 2) {
			return DifficultyLabel.DIFFICULT;
		}
		else if (mNormalized == 1) {
			return DifficultyLabel.MODERATE;
		}
		else if (mNormalized == 0) {
			return DifficultyLabel.EASY;
		}
		else {
			return DifficultyLabel.UNKNOWN;
		}
	}

	@Override
	public boolean isValid() {
		return super.isValid() && mType != null && mTitle != null && mValue != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends IdObject.BaseBuilder<Builder, Difficulty> {

		private String mType;
		private String mTitle;
		private String mValue;
		/**
		 * This is a primitive int, so a builder never given "normalized" keeps 0, and the result
		 * is labelled EASY.
		 */
		private int mNormalized;

		public Builder() {
		}

		public Builder(Difficulty object) {
			super(object);

			mType = object.getType();
			mTitle = object.getTitle();
			mValue = object.getValue();
			mNormalized = object.getNormalized();
		}

		/**
		 * Returns this builder as the concrete Builder type named in the BaseBuilder type
		 * parameters.
		 */
		@Override
		public Builder self() {
			return this;
		}

		@JsonProperty("type")
		public Builder type(String type) {
			mType = type;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("value")
		public Builder value(String value) {
			mValue = value;
			return this;
		}

		@JsonProperty("normalized")
		public Builder normalized(int normalized) {
			mNormalized = normalized;
			return this;
		}

		@Override
		public Difficulty build() {
			return new Difficulty(this);
		}

		protected static String peekType(Builder builder) {
			return builder.mType;
		}

		protected static String peekTitle(Builder builder) {
			return builder.mTitle;
		}

		protected static String peekValue(Builder builder) {
			return builder.mValue;
		}

		protected static int peekNormalized(Builder builder) {
			return builder.mNormalized;
		}
	}
}
