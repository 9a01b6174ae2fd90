/*
 * Describes a cross-country ski run by its technique type and its open state, built from JSON
 * through the nested Builder. The constructor turns a missing type or open state into the matching
 * UNKNOWN constant, so neither getter returns null and the class needs no validity check. Type
 * keeps each technique's raw JSON string alongside its Jackson name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CrossCountrySkiRunType.Builder.class)
public class CrossCountrySkiRunType {

	private final CrossCountrySkiRunType.Type mType;
	private final OpenState mOpenState;

	private CrossCountrySkiRunType(Builder builder) {
		// Example: JSON that has "openState" but no "type" gives Type.UNKNOWN here while keeping
		// the parsed open state.
		mType = Builder.peekType(builder) != null ? Builder.peekType(builder) : Type.UNKNOWN;

		mOpenState = Builder.peekOpenState(builder) != null ? Builder.peekOpenState(builder) : OpenState.UNKNOWN;
	}

	/**
	 * Type of the cross country ski run.
	 */
	public CrossCountrySkiRunType.Type getType() {
		return mType;
	}

	/**
	 * Open state of the cross country ski run.
	 */
	public OpenState getOpenState() {
		return mOpenState;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private CrossCountrySkiRunType.Type mType;
		private OpenState mOpenState;

		public Builder() {
		}

		/**
		 * Values copied from a built instance are already defaulted, so a rebuilt copy carries
		 * UNKNOWN, not null, for fields that were missing in the original.
		 */
		public Builder(CrossCountrySkiRunType object) {
			mType = object.getType();
			mOpenState = object.getOpenState();
		}

		@JsonProperty("type")
		public Builder type(Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("openState")
		public Builder openState(OpenState openState) {
			mOpenState = openState;
			return this;
		}

		public CrossCountrySkiRunType build() {
			return new CrossCountrySkiRunType(this);
		}

		protected static Type peekType(Builder builder) {
			return builder.mType;
		}

		protected static OpenState peekOpenState(Builder builder) {
			return builder.mOpenState;
		}
	}

	public enum Type {

		@JsonProperty("classic")
		CLASSIC("classic"),

		@JsonProperty("skating")
		SKATING("skating"),

		@JsonProperty("unknown")
		UNKNOWN("unknown");

		final String mRawValue;

		Type(String rawValue) {
			mRawValue = rawValue;
		}
	}
}
