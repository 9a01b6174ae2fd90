/*
 * Carries one coordinate reading as a display title, a format type and the coordinate text, built
 * from JSON through the nested Builder. The constructor replaces a missing type with OTHER, so
 * getType() never returns null. Title and value stay null when absent, and isValid() checks those
 * two. Type pairs each format with the raw JSON string that both Jackson and the from lookup use.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents coordinates as a titled, typed string value.
 */
@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem implements Validatable {

	private final String mTitle;
	private final Type mType;
	private final String mValue;

	private CoordinatesItem(Builder builder) {
		mTitle = Builder.peekTitle(builder);
		// A builder with no type, for example from JSON without a "type" key, yields OTHER here.
		mType = Builder.peekType(builder) != null ? Builder.peekType(builder) : Type.OTHER;
		mValue = Builder.peekValue(builder);
	}

	/**
	 * Display string of the {@link Type}.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Type of this coordinate item.
	 */
	public Type getType() {
		return mType;
	}

	/**
	 * The coordinates of this item as string.
	 */
	public String getValue() {
		return mValue;
	}

	@Override
	public boolean isValid() {
		// The type is not checked because the constructor has already replaced a null type with
		// OTHER.
		return mTitle != null && mValue != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mTitle;
		private Type mType;
		private String mValue;

		public Builder() {
		}

		public Builder(CoordinatesItem object) {
			mTitle = object.getTitle();
			mType = object.getType();
			mValue = object.getValue();
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("type")
		public Builder type(Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("value")
		public Builder value(String value) {
			mValue = value;
			return this;
		}

		public CoordinatesItem build() {
			return new CoordinatesItem(this);
		}

		protected static String peekTitle(Builder builder) {
			return builder.mTitle;
		}

		protected static Type peekType(Builder builder) {
			return builder.mType;
		}

		protected static String peekValue(Builder builder) {
			return builder.mValue;
		}
	}

	/**
	 * Type of this coordinate item.
	 */
	public enum Type {
		@JsonProperty("address")
		ADDRESS("address"),
		@JsonProperty("utm")
		UTM("utm"),
		@JsonProperty("dd")
		DD("dd"),
		@JsonProperty("dms")
		DMS("dms"),
		@JsonProperty("w3w")
		W3W("w3w"),
		@JsonProperty("other")
		OTHER("other");

		public final String mRawValue;

		Type(String rawValue) {
			mRawValue = rawValue;
		}

		// Returns null if no type matches the raw value
		public static Type from(String rawValue) {
			for (Type type : Type.values()) {
				// Calling equals on the constant's raw value means a null argument simply fails to
				// match instead of throwing. The comparison is case-sensitive, so "UTM" finds
				// nothing while "utm" gives UTM.
				if (type.mRawValue.equals(rawValue)) {
					return type;
				}
			}

			return null;
		}
	}
}
