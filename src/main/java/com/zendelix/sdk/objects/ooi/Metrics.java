package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Class represents a common metric of a OOI.
 * Not all values are necessarily used in a specific OOI.
 */
@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics
{
	/**
	 * Any of these may be null when the OOI does not use that metric, so callers have to check
	 * each one before using it.
	 */
	private final Duration mDuration;
	private final Elevation mElevation;
	private final Distance mDistance;
	private final Speed mSpeed;
	private final Heartrate mHeartrate;
	private final Steps mSteps;
	/**
	 * This is a primitive with no null handling, so a length missing from the JSON reads as 0 and
	 * cannot be told apart from a real 0.
	 */
	private final int mLength;

	/**
	 * Returns a new empty {@link Builder} instance.
	 *
	 * @return a new {@link Builder} instance
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * @return duration values
	 */
	public Duration getDuration() { return mDuration; }

	/**
	 * @return elevation values
	 */
	public Elevation getElevation() { return mElevation; }

	/**
	 * @return distance values
	 */
	public Distance getDistance() { return mDistance; }

	/**
	 * @return speed values
	 */
	public Speed getSpeed() { return mSpeed; }

	/**
	 * @return heartrate values
	 */
	public Heartrate getHeartrate() { return mHeartrate; }

	/**
	 * @return steps values
	 */
	public Steps getSteps() { return mSteps; }

	/**
	 * @return length
	 */
	public int getLength() { return mLength; }

	/**
	 * The nested metric objects are shared by reference and not copied, so a Metrics is only as
	 * immutable as the objects it holds.
	 */
	private Metrics(Builder builder)
	{
		mDuration = builder.mDuration;
		mElevation = builder.mElevation;
		mDistance = builder.mDistance;
		mSpeed = builder.mSpeed;
		mHeartrate = builder.mHeartrate;
		mSteps = builder.mSteps;
		mLength = builder.mLength;
	}

	public Builder newBuilder()
	{
		return new Builder(this);
	}

	/**
	 * The builder class for the immutable {@link Metrics} object.
	 */
	public static final class Builder
	{
		private Duration mDuration;
		private Elevation mElevation;
		private Distance mDistance;
		private Speed mSpeed;
		private Heartrate mHeartrate;
		private Steps mSteps;
		private int mLength;

		public Builder()
		{
		}

		/**
		 * This gives a shallow copy: the new builder points to the same Duration, Elevation and
		 * other instances as the source.
		 */
		public Builder(Metrics value)
		{
			mDuration = value.mDuration;
			mElevation = value.mElevation;
			mDistance = value.mDistance;
			mSpeed = value.mSpeed;
			mHeartrate = value.mHeartrate;
			mSteps = value.mSteps;
			mLength = value.mLength;
		}

		public Metrics build()
		{
			return new Metrics(this);
		}

		@JsonProperty("duration")
		public Builder duration(Duration duration)
		{
			mDuration = duration;
			return this;
		}

		@JsonProperty("elevation")
		public Builder elevation(Elevation elevation)
		{
			mElevation = elevation;
			return this;
		}

		@JsonProperty("distance")
		public Builder distance(Distance distance)
		{
			mDistance = distance;
			return this;
		}

		@JsonProperty("speed")
		public Builder speed(Speed speed)
		{
			mSpeed = speed;
			return this;
		}

		@JsonProperty("heartrate")
		public Builder heartrate(Heartrate heartrate)
		{
			mHeartrate = heartrate;
			return this;
		}

		@JsonProperty("steps")
		public Builder steps(Steps steps)
		{
			mSteps = steps;
			return this;
		}

		/**
		 * Jackson passes the number into this int parameter directly. Unlike Membership.level,
		 * nothing here maps null to a default.
		 */
		@JsonProperty("length")
		public Builder length(int length)
		{
			mLength = length;
			return this;
		}
	}
}
