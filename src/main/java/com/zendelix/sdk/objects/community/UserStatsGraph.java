package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object describing an individual graph.
 */
@JsonDeserialize(builder = UserStatsGraph.Builder.class)
public class UserStatsGraph implements Validatable
{

	private final GraphType mGraphType;
	private final String mTitle;
	private final List<UserStatsGraphDataset> mDatasets;
	private final List<String> mLabels;
	private final String mYAxisLabel;
	private final String mXAxisLabel;
	private final String mHelpKey;
	private final int mRestrictedMemberLevel;

	/**
	 * Constructor used by the {@link Builder}.
	 *
	 * @param builder Builder object
	 */
	private UserStatsGraph(Builder builder)
	{
		this.mGraphType = builder.mGraphType;
		this.mTitle = builder.mTitle;
		// Datasets and labels are copied at build time, so later changes on the Builder do not
		// reach this graph.
		this.mDatasets = CollectionUtils.safeCopy(builder.mDatasets);
		this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
		this.mYAxisLabel = builder.mYAxisLabel;
		this.mXAxisLabel = builder.mXAxisLabel;
		this.mHelpKey = builder.mHelpKey;
		// When restrictedMemberLevel is never set, the level stays 0, the default for an int.
		this.mRestrictedMemberLevel = builder.mRestrictedMemberLevel;
	}

	/**
	 * @see Builder#datasets(List)
	 */
	public List<UserStatsGraphDataset> getDatasets()
	{
		return mDatasets;
	}

	/**
	 * @see Builder#graphType(GraphType)
	 */
	public GraphType getGraphType()
	{
		return mGraphType;
	}

	/**
	 * @see Builder#helpKey(String)
	 */
	public String getHelpKey()
	{
		return mHelpKey;
	}

	/**
	 * @see Builder#labels(List)
	 */
	public List<String> getLabels()
	{
		return mLabels;
	}

	/**
	 * @see Builder#restrictedMemberLevel(int)
	 */
	public int getRestrictedMemberLevel()
	{
		return mRestrictedMemberLevel;
	}

	/**
	 * @see Builder#title(String)
	 */
	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * @see Builder#xAxisLabel(String)
	 */
	public String getXAxisLabel()
	{
		return mXAxisLabel;
	}

	/**
	 * @see Builder#yAxisLabel(String)
	 */
	public String getYAxisLabel()
	{
		return mYAxisLabel;
	}

	@Override
	public boolean isValid()
	{
		// A graph is valid only with a graph type, a labels list and at least one dataset; an
		// empty labels list still passes.
		return mGraphType != null &&
			mLabels != null &&
			mDatasets != null && !mDatasets.isEmpty();
	}

	/**
	 * Instances of UserStatsGraph should be constructed with this Builder.
	 */
	public static final class Builder
	{

		private GraphType mGraphType;
		private String mTitle;
		private List<UserStatsGraphDataset> mDatasets;
		private List<String> mLabels;
		private String mYAxisLabel;
		private String mXAxisLabel;
		private String mHelpKey;
		/**
		 * Because this is a primitive, it cannot tell "not set" apart from 0.
		 */
		private int mRestrictedMemberLevel;

		/**
		 * Creates a builder for {@link UserStatsGraph} objects.
		 */
		public Builder()
		{
		}

		/**
		 * Fill a builder with the values of a given {@link UserStatsGraph}.
		 * Mutable collections are defensively copied.
		 *
		 * @param userStatsGraph a {@link UserStatsGraph} to "copy" from
		 */
		public Builder(UserStatsGraph userStatsGraph)
		{
			mGraphType = userStatsGraph.mGraphType;
			mTitle = userStatsGraph.mTitle;
			// Both lists are copied again, so the new Builder and the source graph share no list.
			mDatasets = CollectionUtils.safeCopy(userStatsGraph.mDatasets);
			mLabels = CollectionUtils.safeCopy(userStatsGraph.mLabels);
			mYAxisLabel = userStatsGraph.mYAxisLabel;
			mXAxisLabel = userStatsGraph.mXAxisLabel;
			mHelpKey = userStatsGraph.mHelpKey;
			mRestrictedMemberLevel = userStatsGraph.mRestrictedMemberLevel;
		}

		/**
		 * Build a `UserStatsGraph` from the current state of this Builder.
		 *
		 * @return UserStatsGraph
		 */
		public UserStatsGraph build()
		{
			return new UserStatsGraph(this);
		}

		/**
		 * Datasets included in this graph.
		 *
		 * @param mDatasets mDatasets
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("datasets")
		public Builder datasets(List<UserStatsGraphDataset> mDatasets)
		{
			// An empty list set here makes the built graph invalid.
			this.mDatasets = mDatasets;
			return this;
		}

		/**
		 * Type of graph.
		 *
		 * @param mGraphType mGraphType
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("graphType")
		public Builder graphType(GraphType mGraphType)
		{
			this.mGraphType = mGraphType;
			return this;
		}

		/**
		 * Help key.
		 *
		 * @param mHelpKey mHelpKey
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("helpKey")
		public Builder helpKey(String mHelpKey)
		{
			this.mHelpKey = mHelpKey;
			return this;
		}

		/**
		 * Labels for the elements of the graph.
		 *
		 * @param mLabels mLabels
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("labels")
		public Builder labels(List<String> mLabels)
		{
			this.mLabels = mLabels;
			return this;
		}

		/**
		 * Restricted member level.
		 *
		 * @param mRestrictedMemberLevel mRestrictedMemberLevel
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("restrictedMemberLevel")
		public Builder restrictedMemberLevel(int mRestrictedMemberLevel)
		{
			this.mRestrictedMemberLevel = mRestrictedMemberLevel;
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

		/**
		 * Label of X-axis.
		 *
		 * @param mXAxisLabel mXAxisLabel
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("xAxisLabel")
		public Builder xAxisLabel(String mXAxisLabel)
		{
			this.mXAxisLabel = mXAxisLabel;
			return this;
		}

		/**
		 * Label of Y-axis.
		 *
		 * @param mYAxisLabel mYAxisLabel
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("yAxisLabel")
		public Builder yAxisLabel(String mYAxisLabel)
		{
			this.mYAxisLabel = mYAxisLabel;
			return this;
		}

	}

}
