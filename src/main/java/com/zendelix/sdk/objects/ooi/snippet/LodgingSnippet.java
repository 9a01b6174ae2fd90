package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Snippet version of a lodging.
 */
@JsonDeserialize(builder = LodgingSnippet.Builder.class)
public class LodgingSnippet extends Ooi {

	private final OpenState mOpenState;

	private final int mBedCount;

	private final StarCategory mStarCategory;

	private final PriceInfo mPriceInfo;

	private final List<Tag> mProperties;

	private final List<Tag> mSeals;

	private final Double mNotificationDistance;

	private final Set<Label> mLabels;

	private final OpenTimes mOpenTimes;

	public LodgingSnippet(LodgingBaseBuilder<?, ? extends LodgingSnippet> builder) {
		super(builder);

		// A builder that never had openState set, or had it set to null, yields UNKNOWN. So
		// getOpenState never returns null, and callers can switch on it directly.
		mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
		// Defaults to 0 when the builder or the JSON never sets bedCount, because the builder
		// field is a primitive int. A count of 0 therefore cannot be told apart from a missing
		// value.
		mBedCount = builder.mBedCount;
		mStarCategory = builder.mStarCategory;
		mPriceInfo = builder.mPriceInfo;
		// Properties and seals go through CollectionUtils.safeCopy, as labels do, so the lists
		// returned by the getters are independent of the builder's lists.
		mProperties = CollectionUtils.safeCopy(builder.mProperties);
		mSeals = CollectionUtils.safeCopy(builder.mSeals);
		// The builder holds a primitive double, so this boxed field always receives a value, 0.0
		// when unset. That is why the unboxing in getNotificationDistance cannot hit a null.
		mNotificationDistance = builder.mNotificationDistance;
		mLabels = CollectionUtils.safeCopy(builder.mLabels);
		mOpenTimes = builder.mOpenTimes;
	}

	/**
	 * Returns the bed count of the lodging.
	 */
	public int getBedCount() {
		return mBedCount;
	}

	/**
	 * Returns a set of labels.
	 */
	public Set<Label> getLabels() {
		return mLabels;
	}

	/**
	 * Returns the notification distance.
	 */
	public double getNotificationDistance() {
		// Unboxes the Double. This is only null-free because the field is always assigned from the
		// builder's primitive double.
		return mNotificationDistance;
	}

	/**
	 * Returns the open state of the lodging.
	 */
	public OpenState getOpenState() {
		return mOpenState;
	}

	/**
	 * Returns the open times.
	 */
	public OpenTimes getOpenTimes() {
		return mOpenTimes;
	}

	/**
	 * Returns the price info of the lodging.
	 */
	public PriceInfo getPriceInfo() {
		return mPriceInfo;
	}

	/**
	 * Returns a list with properties of this lodging.
	 */
	public List<Tag> getProperties() {
		return mProperties;
	}

	/**
	 * Returns a list of seals of the lodging.
	 */
	public List<Tag> getSeals() {
		return mSeals;
	}

	/**
	 * Returns the star category.
	 */
	public StarCategory getStarCategory() {
		return mStarCategory;
	}

	/**
	 * Returns true, if this lodging has the supplied label
	 */
	public boolean hasLabel(Label label) {
		// Returns false instead of throwing when no label set is held.
		if (mLabels == null) {
			return false;
		}

		return mLabels.contains(label);
	}

	/**
	 * A builder that generates {@link LodgingSnippet} instances.
	 */
	public abstract static class LodgingBaseBuilder<T extends LodgingBaseBuilder<T, V>, V extends LodgingSnippet> extends OoiBaseBuilder<T, V> {

		private OpenState mOpenState;

		private int mBedCount;

		private StarCategory mStarCategory;

		private PriceInfo mPriceInfo;

		private List<Tag> mProperties;

		private List<Tag> mSeals;

		private double mNotificationDistance;

		private Set<Label> mLabels;

		private OpenTimes mOpenTimes;

		public LodgingBaseBuilder() {
			// Every builder created from scratch is tagged as a LODGING ooi. Builders copied from
			// an existing snippet take the type from super(snippet) instead.
			type(OoiType.LODGING);
		}

		public LodgingBaseBuilder(LodgingSnippet snippet) {
			super(snippet);

			// This is never null here, because the LodgingSnippet constructor has already replaced
			// null with UNKNOWN.
			mOpenState = snippet.mOpenState;
			mBedCount = snippet.mBedCount;
			mStarCategory = snippet.mStarCategory;
			mPriceInfo = snippet.mPriceInfo;
			// Copies the collections so that edits made through this builder do not reach the
			// source snippet's collections.
			mProperties = CollectionUtils.safeCopy(snippet.mProperties);
			mSeals = CollectionUtils.safeCopy(snippet.mSeals);
			mNotificationDistance = snippet.mNotificationDistance;
			mLabels = CollectionUtils.safeCopy(snippet.mLabels);
			mOpenTimes = snippet.mOpenTimes;
		}

		/**
		 * The bed count in the lodging.
		 */
		@JsonProperty("bedCount")
		public T bedCount(int bedCount) {
			mBedCount = bedCount;
			return self();
		}

		/**
		 * The labels.
		 */
		@JsonProperty("labels")
		public T labels(Set<Label> labels) {
			mLabels = labels;
			return self();
		}

		/**
		 * The notification distance.
		 */
		@JsonProperty("notificationDistance")
		public T notificationDistance(double notificationDistance) {
			mNotificationDistance = notificationDistance;
			return self();
		}

		/**
		 * The open state of the lodging.
		 */
		@JsonProperty("openState")
		public T openState(OpenState openState) {
			mOpenState = openState;
			return self();
		}

		/**
		 * The open times of the lodging.
		 */
		@JsonProperty("openTimes")
		public T openTimes(OpenTimes openTimes) {
			mOpenTimes = openTimes;
			return self();
		}

		/**
		 * The price info for this lodging.
		 */
		@JsonProperty("priceInfo")
		public T priceInfo(PriceInfo priceInfo) {
			mPriceInfo = priceInfo;
			return self();
		}

		/**
		 * A list of properties of the lodging
		 */
		@JsonProperty("properties")
		public T properties(List<Tag> properties) {
			mProperties = properties;
			return self();
		}

		/**
		 * A list of seals of the lodging.
		 */
		@JsonProperty("seals")
		public T seals(List<Tag> seals) {
			mSeals = seals;
			return self();
		}

		/**
		 * The star category.
		 */
		@JsonProperty("starCategory")
		public T starCategory(StarCategory starCategory) {
			mStarCategory = starCategory;
			return self();
		}

	}

	/**
	 * A static builder that generates {@link LodgingSnippet} instances.
	 */
	public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {

		public Builder() {
			super();
		}

		public Builder(LodgingSnippet snippet) {
			super(snippet);
		}

		@Override
		public Builder self() {
			return this;
		}

		@Override
		public LodgingSnippet build() {
			return new LodgingSnippet(this);
		}

	}

	/**
	 * The returned type uses wildcards, so callers can chain setters but should only rely on
	 * build() yielding a LodgingSnippet.
	 */
	public static LodgingBaseBuilder<?, ? extends LodgingSnippet> builder() {
		return new LodgingSnippet.Builder();
	}

	@Override
	public LodgingBaseBuilder<?, ? extends LodgingSnippet> newBuilder() {
		// Starts a builder pre-filled from this instance. Use it to derive a modified copy, since
		// the snippet fields are final.
		return new LodgingSnippet.Builder(this);
	}

	@Override
	public void apply(OoiSnippetAction action) {
		// Double dispatch: the action's handle overload for LodgingSnippet is selected at compile
		// time from the static type of this.
		action.handle(this);
	}
}
