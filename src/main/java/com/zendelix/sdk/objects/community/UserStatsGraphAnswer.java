package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Answer containing the graph groups of the user statistics.
 */
@JsonDeserialize(builder = UserStatsGraphAnswer.Builder.class)
public class UserStatsGraphAnswer
	implements ApiResponse<UserStatsGraphAnswer>, Validatable
{

	private final List<UserStatsGraphGroup> mGraphGroups;

	/**
	 * Constructor used by the {@link Builder}.
	 *
	 * @param builder Builder object
	 */
	private UserStatsGraphAnswer(Builder builder)
	{
		// When graphGroups is never set, the stored list may be null, and isValid calls isEmpty on
		// it without a null check.
		this.mGraphGroups = CollectionUtils.safeCopy(builder.mGraphGroups);
	}

	/**
	 * @see Builder#graphGroups(List)
	 */
	public List<UserStatsGraphGroup> getGraphGroups()
	{
		return mGraphGroups;
	}

	@Override
	public List<UserStatsGraphAnswer> getOrNull()
	{
		// An answer with no graph groups yields null instead of a list.
		if (!isValid()) {
			return null;
		}

		return CollectionUtils.wrap(this);
	}

	@Override
	public Throwable exceptionOrNull()
	{
		// This answer has no error list, so no exception is ever returned, even when getOrNull
		// returns null.
		return null;
	}

	@Override
	public boolean isValid()
	{
		// Validity depends only on the group list not being empty; the groups themselves are not
		// checked.
		return !mGraphGroups.isEmpty();
	}

	/**
	 * Instances of UserStatsGraphAnswer should be constructed with this Builder.
	 */
	public static final class Builder
	{

		private List<UserStatsGraphGroup> mGraphGroups;

		/**
		 * Creates a builder for {@link UserStatsGraphAnswer} objects.
		 */
		public Builder()
		{
		}

		/**
		 * Fill a builder with the values of a given {@link UserStatsGraphAnswer}.
		 * Mutable collections are defensively copied.
		 *
		 * @param userStatsGraphAnswer a {@link UserStatsGraphAnswer} to "copy" from
		 */
		public Builder(UserStatsGraphAnswer userStatsGraphAnswer)
		{
			// The group list is copied, so the new Builder and the source answer share no list.
			mGraphGroups = CollectionUtils.safeCopy(userStatsGraphAnswer.mGraphGroups);
		}

		/**
		 * Build a `UserStatsGraphAnswer` from the current state of this Builder.
		 *
		 * @return UserStatsGraphAnswer
		 */
		public UserStatsGraphAnswer build()
		{
			return new UserStatsGraphAnswer(this);
		}

		/**
		 * Graph groups included.
		 *
		 * @param mGraphGroups mGraphGroups
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("graphGroups")
		public Builder graphGroups(List<UserStatsGraphGroup> mGraphGroups)
		{
			this.mGraphGroups = mGraphGroups;
			return this;
		}

	}

}
