/*
 * Stores a top and a bottom danger level as nullable Integers, plus an optional elevation, built
 * from JSON through the nested Builder. The builder starts both levels at -1, so they become null
 * only when explicitly set to null, and isValid() tests just that. The int getters unbox the
 * stored values, so they need a valid instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.avalanche.AvalancheReportElevation;

/**
 * Data structure that defines the avalanche danger-levels for certain altitudes.
 */
@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels implements Validatable {

	private final Integer mTop;
	private final Integer mBottom;
	private final AvalancheReportElevation mElevation;

	private DangerLevels(Builder builder) {
		mTop = Builder.peekTop(builder);
		mBottom = Builder.peekBottom(builder);
		mElevation = Builder.peekElevation(builder);
	}

	/**
	 * Unboxes mTop, so calling this when top is null throws NullPointerException; check isValid()
	 * first.
	 */
	public int getTop() {
		return mTop;
	}

	public int getBottom() {
		return mBottom;
	}

	public AvalancheReportElevation getElevation() {
		return mElevation;
	}

	@JsonIgnore
	public boolean hasElevation() {
		return mElevation != null;
	}

	@Override
	public boolean isValid() {
		// Example: a builder with no calls keeps -1 for both levels and passes; calling top(null)
		// makes it fail.
		return mTop != null && mBottom != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		// -1 marks values that were not set
		private Integer mTop = -1;
		private Integer mBottom = -1;
		private AvalancheReportElevation mElevation = null;

		public Builder() {
		}

		public Builder(DangerLevels object) {
			// Reads the fields directly rather than through getTop or getBottom, so a null level
			// is copied as null instead of throwing on unboxing.
			mTop = object.mTop;
			mBottom = object.mBottom;
			mElevation = object.getElevation();
		}

		@JsonProperty("top")
		public Builder top(Integer top) {
			mTop = top;
			return this;
		}

		@JsonProperty("bottom")
		public Builder bottom(Integer bottom) {
			mBottom = bottom;
			return this;
		}

		@JsonProperty("elevation")
		public Builder elevation(AvalancheReportElevation elevation) {
			mElevation = elevation;
			return this;
		}

		public DangerLevels build() {
			return new DangerLevels(this);
		}

		protected static Integer peekTop(Builder builder) {
			return builder.mTop;
		}

		protected static Integer peekBottom(Builder builder) {
			return builder.mBottom;
		}

		protected static AvalancheReportElevation peekElevation(Builder builder) {
			return builder.mElevation;
		}
	}
}
