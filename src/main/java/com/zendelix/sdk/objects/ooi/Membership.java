package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Class represents the associated membership level.
 */
@JsonDeserialize(builder = Membership.Builder.class)
public class Membership
{
	/**
	 * The level is always non-null here and defaults to 0. The builder keeps an Integer so it can
	 * tell an unset level from one that was set.
	 */
	private final int mLevel;
	private final int mBusinessLevel;
	private final String mTitle;
	private final boolean mIsProUser;
	private final List<Subscription> mSubscriptions;
	private final boolean mIsHasTrial;
	private final String mSubscriptionId;
	private final String mStatusText;
	private final String mStatusColor;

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
	 * @return the membership level
	 */
	public int getLevel() { return mLevel; }

	/**
	 * @return the business membership level
	 */
	public int getBusinessLevel() { return mBusinessLevel; }

	/**
	 * @return the membership title
	 */
	public String getTitle() { return mTitle; }

	/**
	 * @return true if the user is a PRO user
	 */
	@JsonProperty("isProUser")
	public boolean isProUser() { return mIsProUser; }

	/**
	 * @return a list of {@link Subscription} objects
	 */
	public List<Subscription> getSubscriptions() { return mSubscriptions; }

	/**
	 * @return true if there is a trial membership available
	 */
	@JsonProperty("isHasTrial")
	public boolean isHasTrial() { return mIsHasTrial; }

	/**
	 * @return the id of the current subscription
	 */
	public String getSubscriptionId() { return mSubscriptionId; }

	/**
	 * @return the current status text, if available
	 */
	public String getStatusText() { return mStatusText; }

	/**
	 * @return the status color, if available
	 */
	public String getStatusColor() { return mStatusColor; }

	/**
	 * Use the {@link Builder}.
	 */
	private Membership(Builder builder)
	{
		// A level left unset or set to null in the builder reads as 0 here, so getLevel() never
		// has to deal with a missing value.
		mLevel = builder.mLevel != null ? builder.mLevel : 0;
		mBusinessLevel = builder.mBusinessLevel != null ? builder.mBusinessLevel : 0;
		mTitle = builder.mTitle;
		mIsProUser = builder.mIsProUser;
		// The list is copied so that later changes to the list handed to the builder do not show
		// up in this immutable object.
		mSubscriptions = CollectionUtils.safeCopy(builder.mSubscriptions);
		mIsHasTrial = builder.mIsHasTrial;
		mSubscriptionId = builder.mSubscriptionId;
		mStatusText = builder.mStatusText;
		mStatusColor = builder.mStatusColor;
	}

	/**
	 * Returns a new {@link Builder} instance.
	 *
	 * @return a new {@link Builder} instance
	 */
	public Builder newBuilder()
	{
		return new Builder(this);
	}

	/**
	 * The builder class for the immutable {@link Membership} object.
	 */
	public static final class Builder
	{
		private Integer mLevel;
		private Integer mBusinessLevel;
		private String mTitle;
		private boolean mIsProUser;
		private List<Subscription> mSubscriptions;
		private boolean mIsHasTrial;
		private String mSubscriptionId;
		private String mStatusText;
		private String mStatusColor;

		public Builder()
		{
		}

		public Builder(Membership membership)
		{
			mLevel = membership.mLevel;
			mBusinessLevel = membership.mBusinessLevel;
			mTitle = membership.mTitle;
			mIsProUser = membership.mIsProUser;
			// This copies the list again so that edits made through the new builder leave the
			// original Membership unchanged.
			mSubscriptions = CollectionUtils.safeCopy(membership.mSubscriptions);
			mIsHasTrial = membership.mIsHasTrial;
			mSubscriptionId = membership.mSubscriptionId;
			mStatusText = membership.mStatusText;
			mStatusColor = membership.mStatusColor;
		}

		public Membership build()
		{
			return new Membership(this);
		}

		@JsonProperty("level")
		public Builder level(Integer level)
		{
			// Null becomes 0 already at this point, so a builder created from JSON with "level":
			// null ends up the same as one where the level was never set.
			mLevel = level != null ? level : 0;
			return this;
		}

		@JsonProperty("businessLevel")
		public Builder businessLevel(Integer businessLevel)
		{
			mBusinessLevel = businessLevel != null ? businessLevel : 0;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title)
		{
			this.mTitle = title;
			return this;
		}

		/**
		 * This uses the same JSON name as the getter, so serialized output reads back into this
		 * property. A missing key leaves false.
		 */
		@JsonProperty("isProUser")
		public Builder isProUser(boolean proUser)
		{
			this.mIsProUser = proUser;
			return this;
		}

		@JsonProperty("subscriptions")
		public Builder subscriptions(List<Subscription> subscriptions)
		{
			this.mSubscriptions = subscriptions;
			return this;
		}

		@JsonProperty("isHasTrial")
		public Builder isHasTrial(boolean hasTrial)
		{
			this.mIsHasTrial = hasTrial;
			return this;
		}

		/**
		 * The JSON key is "subscription", but the value is stored as the subscription id. Renaming
		 * either side breaks deserialization.
		 */
		@JsonProperty("subscription")
		public Builder subscription(String subscriptionId)
		{
			this.mSubscriptionId = subscriptionId;
			return this;
		}

		@JsonProperty("statusText")
		public Builder statusText(String statusText)
		{
			this.mStatusText = statusText;
			return this;
		}

		@JsonProperty("statusColor")
		public Builder statusColor(String statusColor)
		{
			this.mStatusColor = statusColor;
			return this;
		}
	}
}
