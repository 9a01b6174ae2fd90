/*
 * Carries the Pole of a signpost and is read from JSON through its Builder, which sets the pole
 * field and builds the instance. It has no validity check, so a built instance may hold a null
 * pole.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SignpostInfo.Builder.class)
public class SignpostInfo {

	private final Pole mPole;

	private SignpostInfo(Builder builder) {
		this.mPole = builder.mPole;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Pole getPole() {
		return mPole;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private Pole mPole;

		public Builder() {
		}

		public Builder(SignpostInfo signpostInfo) {
			this.mPole = signpostInfo.mPole;
		}

		@JsonProperty("pole")
		public Builder pole(Pole pole) {
			this.mPole = pole;
			return this;
		}

		public SignpostInfo build() {
			return new SignpostInfo(this);
		}

	}

}
