/*
 * Groups one avalanche danger reading: the time of day it applies to, the slope directions it
 * covers, and the danger levels themselves. Jackson fills the nested Builder from the "daytime",
 * "exposition" and "dangerLevels" keys, and build() passes it to the private constructor.
 * isValid() requires only the daytime and the levels, so the exposition set is optional.
 * newBuilder() seeds a builder from the instance for making a modified copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Contains the avalanche danger levels.
 */
@JsonDeserialize(builder = Danger.Builder.class)
public class Danger implements Validatable {

	private final Daytime mDaytime;
	private final Set<Exposition> mExposition;
	private final DangerLevels mDangerLevels;

	private Danger(Builder builder) {
		mDaytime = Builder.peekDaytime(builder);
		// The exposition set goes through CollectionUtils.safeCopy here and in Builder(Danger),
		// instead of keeping the reference that was given to exposition().
		mExposition = CollectionUtils.safeCopy(Builder.peekExposition(builder));
		mDangerLevels = Builder.peekDangerLevels(builder);
	}

	/**
	 * Daytime of the avalanche-danger-index.
	 */
	public Daytime getDaytime() {
		return mDaytime;
	}

	/**
	 * The direction in which this danger-index is applied.
	 *
	 * @see Exposition
	 */
	public Set<Exposition> getExposition() {
		return mExposition;
	}

	/**
	 * The actual avalanche danger-levels.
	 *
	 * @see DangerLevels
	 */
	public DangerLevels getDangerLevels() {
		return mDangerLevels;
	}

	@Override
	public boolean isValid() {
		// This makes only null checks. The nested DangerLevels' own isValid() is not consulted, so
		// a Danger whose levels have a null top still passes here.
		return mDaytime != null && mDangerLevels != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private Daytime mDaytime;
		private Set<Exposition> mExposition;
		private DangerLevels mDangerLevels;

		public Builder() {
		}

		public Builder(Danger object) {
			mDaytime = object.getDaytime();
			mExposition = CollectionUtils.safeCopy(object.getExposition());
			mDangerLevels = object.getDangerLevels();
		}

		@JsonProperty("daytime")
		public Builder daytime(Daytime daytime) {
			mDaytime = daytime;
			return this;
		}

		@JsonProperty("exposition")
		public Builder exposition(Set<Exposition> exposition) {
			mExposition = exposition;
			return this;
		}

		@JsonProperty("dangerLevels")
		public Builder dangerLevels(DangerLevels dangerLevels) {
			mDangerLevels = dangerLevels;
			return this;
		}

		public Danger build() {
			return new Danger(this);
		}

		protected static Daytime peekDaytime(Builder builder) {
			return builder.mDaytime;
		}

		protected static Set<Exposition> peekExposition(Builder builder) {
			return builder.mExposition;
		}

		protected static DangerLevels peekDangerLevels(Builder builder) {
			return builder.mDangerLevels;
		}
	}
}
