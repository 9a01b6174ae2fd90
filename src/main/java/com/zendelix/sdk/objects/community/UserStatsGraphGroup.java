package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object describing a titled group of graphs.
 */
@JsonDeserialize(builder = UserStatsGraphGroup.Builder.class)
public class UserStatsGraphGroup implements Validatable
{

	private final String mTitle;
	private final List<UserStatsGraph> mGraphs;

	/**
	 * Constructor used by the {@link Builder}.
	 *
	 * @param builder Builder object
	 */
	private UserStatsGraphGroup(Builder builder)
	{
		this.mTitle = builder.mTitle;
		// When graphs is never set, the stored list may be null, and isValid calls isEmpty on it
		// without a null check.
		this.mGraphs = CollectionUtils.safeCopy(builder.mGraphs);
	}

	/**
	 * @see Builder#graphs(List)
	 */
	public List<UserStatsGraph> getGraphs()
	{
		return mGraphs;
	}

	/**
	 * @see Builder#title(String)
	 */
	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public boolean isValid()
	{
		// A group is valid only with a non-empty title and at least one graph; the graphs
		// themselves are not checked.
		return mTitle != null && !mTitle.isEmpty() &&
			!mGraphs.isEmpty();
	}

	/**
	 * Instances of UserStatsGraphGroup should be constructed with this Builder.
	 */
	public static final class Builder
	{

		private String mTitle;
		private List<UserStatsGraph> mGraphs;

		/**
		 * Creates a builder for {@link UserStatsGraphGroup} objects.
		 */
		public Builder()
		{
		}

		/**
		 * Fill a builder with the values of a given {@link UserStatsGraphGroup}.
		 * Mutable collections are defensively copied.
		 *
		 * @param userStatsGraphGroup a {@link UserStatsGraphGroup} to "copy" from
		 */
		public Builder(UserStatsGraphGroup userStatsGraphGroup)
		{
			mTitle = userStatsGraphGroup.mTitle;
			// The graph list is copied, so the new Builder and the source group share no list.
			mGraphs = CollectionUtils.safeCopy(userStatsGraphGroup.mGraphs);
		}

		/**
		 * Build a `UserStatsGraphGroup` from the current state of this Builder.
		 *
		 * @return UserStatsGraphGroup
		 */
		public UserStatsGraphGroup build()
		{
			return new UserStatsGraphGroup(this);
		}

		/**
		 * Graphs included.
		 *
		 * @param mGraphs mGraphs
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("graphs")
		public Builder graphs(List<UserStatsGraph> mGraphs)
		{
			// The list is kept by reference here and copied only when build is called.
			this.mGraphs = mGraphs;
			return this;
		}

		/**
		 * Title
		 *
		 * @param mTitle mTitle
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("title")
		public Builder title(String mTitle)
		{
			this.mTitle = mTitle;
			return this;
		}

	}

}
