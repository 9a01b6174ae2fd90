/*
 * Splits a route's length into track, total, flat, uphill and downhill figures, each an optional
 * Integer read from JSON through the nested Builder. No field is required, there is no validity
 * check, and missing values stay null. On serialization, the getters' NON_NULL rule drops null
 * fields, so JSON output holds only the values that were set. The class neither computes nor
 * checks any relation between the parts, such as whether flat, uphill and downhill add up to
 * total.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Distance.Builder.class)
public class Distance {

	private final Integer mTrack;
	private final Integer mTotal;
	private final Integer mFlat;
	private final Integer mUpHill;
	private final Integer mDownHill;

	private Distance(Builder builder) {
		mTrack = Builder.peekTrack(builder);
		mTotal = Builder.peekTotal(builder);
		mFlat = Builder.peekFlat(builder);
		mUpHill = Builder.peekUpHill(builder);
		mDownHill = Builder.peekDownHill(builder);
	}

	/**
	 * Example: a Distance built with only total(1200) serializes to just the "total" key.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getTrack() {
		return mTrack;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getTotal() {
		return mTotal;
	}

	/**
	 * Sum of flat distances.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getFlat() {
		return mFlat;
	}

	/**
	 * Sum of ascending distances.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getUpHill() {
		return mUpHill;
	}

	/**
	 * Sum of distances of downhill sections.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getDownHill() {
		return mDownHill;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private Integer mTrack;
		private Integer mTotal;
		private Integer mFlat;
		private Integer mUpHill;
		private Integer mDownHill;

		public Builder() {
		}

		/**
		 * Copies through the getters, which return Integer, so null values carry over unchanged
		 * into the new builder.
		 */
		public Builder(Distance object) {
			mTrack = object.getTrack();
			mTotal = object.getTotal();
			mFlat = object.getFlat();
			mUpHill = object.getUpHill();
			mDownHill = object.getDownHill();
		}

		@JsonProperty("track")
		public Builder track(Integer track) {
			mTrack = track;
			return this;
		}

		@JsonProperty("total")
		public Builder total(Integer total) {
			mTotal = total;
			return this;
		}

		@JsonProperty("flat")
		public Builder flat(Integer flat) {
			mFlat = flat;
			return this;
		}

		@JsonProperty("upHill")
		public Builder upHill(Integer upHill) {
			mUpHill = upHill;
			return this;
		}

		@JsonProperty("downHill")
		public Builder downHill(Integer downHill) {
			mDownHill = downHill;
			return this;
		}

		public Distance build() {
			return new Distance(this);
		}

		protected static Integer peekTrack(Builder builder) {
			return builder.mTrack;
		}

		protected static Integer peekTotal(Builder builder) {
			return builder.mTotal;
		}

		protected static Integer peekFlat(Builder builder) {
			return builder.mFlat;
		}

		protected static Integer peekUpHill(Builder builder) {
			return builder.mUpHill;
		}

		protected static Integer peekDownHill(Builder builder) {
			return builder.mDownHill;
		}
	}
}
