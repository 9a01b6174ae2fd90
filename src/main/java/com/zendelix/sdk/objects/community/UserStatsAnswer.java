package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.filter.ExtraFilterDataItem;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Answer containing the user statistics together with their filter suggestions and extra filter data.
 */
@JsonDeserialize(builder = UserStatsAnswer.Builder.class)
public class UserStatsAnswer extends BaseAnswer<IdObject>
	implements ApiResponse<UserStatsAnswer>, Validatable
{

	private final String mContentType;
	private final String mTimeFilterLabel;
	private final String mMinStatsDateTime;
	private final List<FilterSuggestion> mFilterSuggestions;
	private final List<QuickStat> mStats;
	private final List<ExtraFilterDataItem> mExtraFilterData;

	/**
	 * Constructor used by the {@link Builder}.
	 *
	 * @param builder Builder object
	 */
	private UserStatsAnswer(Builder builder)
	{
		// Contents and errors are copied here, so a list later changed on the Builder does not
		// reach the built answer.
		super(CollectionUtils.safeCopy(builder.mContents), CollectionUtils.safeCopy(builder.mErrors));
		this.mContentType = builder.mContentType;
		this.mTimeFilterLabel = builder.mTimeFilterLabel;
		this.mMinStatsDateTime = builder.mMinStatsDateTime;
		// Each list is copied at build time, so the answer keeps its own lists while the Builder
		// can still be changed and reused.
		this.mFilterSuggestions = CollectionUtils.safeCopy(builder.mFilterSuggestions);
		this.mStats = CollectionUtils.safeCopy(builder.mStats);
		this.mExtraFilterData = CollectionUtils.safeCopy(builder.mExtraFilterData);
	}

	/**
	 * Creates a new, empty builder for {@link UserStatsAnswer} objects.
	 *
	 * @return UserStatsAnswer.Builder
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public boolean isValid()
	{
		// An answer counts as valid when no error list was set or the list is empty; contents and
		// stats are not checked.
		return getErrors() == null || getErrors().isEmpty();
	}

	@Override
	public List<UserStatsAnswer> getOrNull()
	{
		// An answer that carries errors yields null instead of a list, and callers can then use
		// exceptionOrNull for the reason.
		if (!isValid()) {
			return null;
		}

		// A valid answer is returned as a list holding only itself.
		return CollectionUtils.wrap(this);
	}

	@Override
	public Throwable exceptionOrNull()
	{
		// This test matches isValid, so a null result here always goes with a non-null getOrNull.
		if (getErrors() == null || getErrors().isEmpty()) {
			return null;
		}

		// All errors are joined into one message in list order, using the toString of each Error.
		String message = Arrays.toString(getErrors().toArray(new Error[0]));
		// The ApiException is given no cause, so the joined message is the only detail it carries.
		return new ApiException(message, null);
	}

	/**
	 * @see Builder#contentType(String)
	 */
	public String getContentType()
	{
		return mContentType;
	}

	/**
	 * @see Builder#extraFilterData(List)
	 */
	public List<ExtraFilterDataItem> getExtraFilterData()
	{
		return mExtraFilterData;
	}

	/**
	 * @see Builder#filterSuggestions(List)
	 */
	public List<FilterSuggestion> getFilterSuggestions()
	{
		return mFilterSuggestions;
	}

	/**
	 * An easy way to extract the ids out a list of {@link IdObject}s.
	 *
	 * @return a List of IDs
	 */
	@JsonIgnore
	public List<String> getIds()
	{
		// The ids follow the order of getContents.
		return CollectionUtils.asIdList(getContents());
	}

	/**
	 * @see Builder#minStatsDateTime(String)
	 */
	public String getMinStatsDateTime()
	{
		return mMinStatsDateTime;
	}

	/**
	 * @see Builder#stats(List)
	 */
	public List<QuickStat> getStats()
	{
		return mStats;
	}

	/**
	 * @see Builder#timeFilterLabel(String)
	 */
	public String getTimeFilterLabel()
	{
		return mTimeFilterLabel;
	}

	/**
	 * Get a copy builder for this `UserStatsAnswer`.
	 *
	 * @return UserStatsAnswer.Builder
	 */
	public Builder newBuilder()
	{
		return new Builder(this);
	}

	/**
	 * Instances of UserStatsAnswer should be constructed with this Builder.
	 */
	public static final class Builder
	{

		private String mContentType;
		private String mTimeFilterLabel;
		private String mMinStatsDateTime;
		private List<IdObject> mContents;
		private List<FilterSuggestion> mFilterSuggestions;
		private List<QuickStat> mStats;
		private List<ExtraFilterDataItem> mExtraFilterData;
		/**
		 * The type is written out in full because this class has no import of BaseAnswer.Error.
		 */
		private List<com.zendelix.sdk.api.BaseAnswer.Error> mErrors;

		/**
		 * Creates a builder for {@link UserStatsAnswer} objects.
		 */
		public Builder()
		{
		}

		/**
		 * Fill a builder with the values of a given {@link UserStatsAnswer}.
		 * Mutable collections are defensively copied.
		 *
		 * @param userStatsAnswer a {@link UserStatsAnswer} to "copy" from
		 */
		public Builder(UserStatsAnswer userStatsAnswer)
		{
			mContentType = userStatsAnswer.mContentType;
			mTimeFilterLabel = userStatsAnswer.mTimeFilterLabel;
			mMinStatsDateTime = userStatsAnswer.mMinStatsDateTime;
			// Contents and errors are read through the getters of BaseAnswer, since they are
			// stored on the superclass.
			mContents = CollectionUtils.safeCopy(userStatsAnswer.getContents());
			mFilterSuggestions = CollectionUtils.safeCopy(userStatsAnswer.mFilterSuggestions);
			mStats = CollectionUtils.safeCopy(userStatsAnswer.mStats);
			mExtraFilterData = CollectionUtils.safeCopy(userStatsAnswer.mExtraFilterData);
			mErrors = CollectionUtils.safeCopy(userStatsAnswer.getErrors());
		}

		/**
		 * Build a `UserStatsAnswer` from the current state of this Builder.
		 *
		 * @return UserStatsAnswer
		 */
		public UserStatsAnswer build()
		{
			return new UserStatsAnswer(this);
		}

		/**
		 * Content type.
		 *
		 * @param mContentType mContentType
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("contentType")
		public Builder contentType(String mContentType)
		{
			this.mContentType = mContentType;
			return this;
		}

		/**
		 * Contents.
		 *
		 * @param mContents mContents
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("contents")
		public Builder contents(List<IdObject> mContents)
		{
			// The list is kept by reference here and copied only when build is called.
			this.mContents = mContents;
			return this;
		}

		/**
		 * Errors.
		 *
		 * @param mErrors mErrors
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("errors")
		public Builder errors(List<com.zendelix.sdk.api.BaseAnswer.Error> mErrors)
		{
			// Setting a non-empty error list makes the built answer invalid.
			this.mErrors = mErrors;
			return this;
		}

		/**
		 * Extra filter data.
		 *
		 * @param mExtraFilterData mExtraFilterData
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("extraFilterData")
		public Builder extraFilterData(List<ExtraFilterDataItem> mExtraFilterData)
		{
			this.mExtraFilterData = mExtraFilterData;
			return this;
		}

		/**
		 * Filter suggestions.
		 *
		 * @param mFilterSuggestions mFilterSuggestions
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("filterSuggestions")
		public Builder filterSuggestions(List<FilterSuggestion> mFilterSuggestions)
		{
			this.mFilterSuggestions = mFilterSuggestions;
			return this;
		}

		/**
		 * Earliest date and time of the stats.
		 *
		 * @param mMinStatsDateTime mMinStatsDateTime
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("minStatsDateTime")
		public Builder minStatsDateTime(String mMinStatsDateTime)
		{
			this.mMinStatsDateTime = mMinStatsDateTime;
			return this;
		}

		/**
		 * Quick stats.
		 *
		 * @param mStats mStats
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("stats")
		public Builder stats(List<QuickStat> mStats)
		{
			this.mStats = mStats;
			return this;
		}

		/**
		 * Label of the time filter.
		 *
		 * @param mTimeFilterLabel mTimeFilterLabel
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("timeFilterLabel")
		public Builder timeFilterLabel(String mTimeFilterLabel)
		{
			this.mTimeFilterLabel = mTimeFilterLabel;
			return this;
		}

	}

}
