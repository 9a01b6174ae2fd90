/*
 * Records a State value for each of the twelve months, read from JSON keys such as jan or sep
 * through the Builder's setters and written back under the same keys by the annotated getters.
 * Each month is set on its own, so a builder can leave any month null, and isValid() is the check
 * that all twelve were supplied. newBuilder() and the copying Builder constructor carry every
 * month over, so one month can be changed and the result rebuilt.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Season.Builder.class)
public class Season implements Validatable {

	private final State mJanuary;

	private final State mFebruary;

	private final State mMarch;

	private final State mApril;

	private final State mMay;

	private final State mJune;

	private final State mJuly;

	private final State mAugust;

	private final State mSeptember;

	private final State mOctober;

	private final State mNovember;

	private final State mDecember;

	private Season(Builder builder) {
		this.mJanuary = builder.mJanuary;
		this.mFebruary = builder.mFebruary;
		this.mMarch = builder.mMarch;
		this.mApril = builder.mApril;
		this.mMay = builder.mMay;
		this.mJune = builder.mJune;
		this.mJuly = builder.mJuly;
		this.mAugust = builder.mAugust;
		this.mSeptember = builder.mSeptember;
		this.mOctober = builder.mOctober;
		this.mNovember = builder.mNovember;
		this.mDecember = builder.mDecember;
	}

	public static Builder builder() {
		return new Builder();
	}

	@JsonProperty("apr")
	public State getApril() {
		return mApril;
	}

	@JsonProperty("aug")
	public State getAugust() {
		return mAugust;
	}

	@JsonProperty("dec")
	public State getDecember() {
		return mDecember;
	}

	@JsonProperty("feb")
	public State getFebruary() {
		return mFebruary;
	}

	@JsonProperty("jan")
	public State getJanuary() {
		return mJanuary;
	}

	@JsonProperty("jul")
	public State getJuly() {
		return mJuly;
	}

	@JsonProperty("jun")
	public State getJune() {
		return mJune;
	}

	@JsonProperty("mar")
	public State getMarch() {
		return mMarch;
	}

	@JsonProperty("may")
	public State getMay() {
		return mMay;
	}

	@JsonProperty("nov")
	public State getNovember() {
		return mNovember;
	}

	@JsonProperty("oct")
	public State getOctober() {
		return mOctober;
	}

	@JsonProperty("sep")
	public State getSeptember() {
		return mSeptember;
	}

	/**
	 * Requires every month to be non-null; for example, a season built with only jan through nov
	 * set fails because December is missing.
	 */
	@Override
	public boolean isValid() {
		return mJanuary != null && mFebruary != null && mMarch != null && mApril != null && mMay != null && mJune != null && mJuly != null && mAugust != null && mSeptember != null && mOctober != null && mNovember != null && mDecember != null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private State mJanuary;

		private State mFebruary;

		private State mMarch;

		private State mApril;

		private State mMay;

		private State mJune;

		private State mJuly;

		private State mAugust;

		private State mSeptember;

		private State mOctober;

		private State mNovember;

		private State mDecember;

		public Builder() {
		}

		/**
		 * Copies all twelve months; a month field added to Season must also be copied here, or
		 * newBuilder() would drop it.
		 */
		public Builder(Season season) {
			this.mJanuary = season.mJanuary;
			this.mFebruary = season.mFebruary;
			this.mMarch = season.mMarch;
			this.mApril = season.mApril;
			this.mMay = season.mMay;
			this.mJune = season.mJune;
			this.mJuly = season.mJuly;
			this.mAugust = season.mAugust;
			this.mSeptember = season.mSeptember;
			this.mOctober = season.mOctober;
			this.mNovember = season.mNovember;
			this.mDecember = season.mDecember;
		}

		@JsonProperty("apr")
		public Builder april(State april) {
			this.mApril = april;
			return this;
		}

		@JsonProperty("aug")
		public Builder august(State august) {
			this.mAugust = august;
			return this;
		}

		@JsonProperty("dec")
		public Builder december(State december) {
			this.mDecember = december;
			return this;
		}

		@JsonProperty("feb")
		public Builder february(State february) {
			this.mFebruary = february;
			return this;
		}

		@JsonProperty("jan")
		public Builder january(State january) {
			this.mJanuary = january;
			return this;
		}

		@JsonProperty("jul")
		public Builder july(State july) {
			this.mJuly = july;
			return this;
		}

		@JsonProperty("jun")
		public Builder june(State june) {
			this.mJune = june;
			return this;
		}

		@JsonProperty("mar")
		public Builder march(State march) {
			this.mMarch = march;
			return this;
		}

		@JsonProperty("may")
		public Builder may(State may) {
			this.mMay = may;
			return this;
		}

		@JsonProperty("nov")
		public Builder november(State november) {
			this.mNovember = november;
			return this;
		}

		@JsonProperty("oct")
		public Builder october(State october) {
			this.mOctober = october;
			return this;
		}

		@JsonProperty("sep")
		public Builder september(State september) {
			this.mSeptember = september;
			return this;
		}

		public Season build() {
			return new Season(this);
		}

	}

	public enum State {

		@JsonProperty("yes")
		YES("yes"),

		@JsonProperty("no")
		NO("no"),

		@JsonProperty("partly")
		PARTLY("partly"),

		@JsonProperty("once")
		ONCE("once");

		public final String mRawValue;

		State(String rawValue) {
			this.mRawValue = rawValue;
		}

	}

}
