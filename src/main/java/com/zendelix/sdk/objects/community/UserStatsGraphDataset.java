package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Object describing a concrete dataset of a graph.
 */
@JsonDeserialize(builder = UserStatsGraphDataset.Builder.class)
public class UserStatsGraphDataset implements Validatable
{

	private final GraphType mGraphType;
	private final List<Double> mData;
	private final List<String> mFormatted;
	private final String mFillColor;
	private final String mPointColor;
	private final boolean mFill;

	/**
	 * Constructor used by the {@link Builder}.
	 *
	 * @param builder Builder object
	 */
	private UserStatsGraphDataset(Builder builder)
	{
		this.mGraphType = builder.mGraphType;
		// Data and formatted are copied at build time, so later changes on the Builder do not
		// reach this dataset.
		this.mData = CollectionUtils.safeCopy(builder.mData);
		this.mFormatted = CollectionUtils.safeCopy(builder.mFormatted);
		this.mFillColor = builder.mFillColor;
		this.mPointColor = builder.mPointColor;
		// When fill is never set, it stays false, the default for a boolean.
		this.mFill = builder.mFill;
	}

	/**
	 * @see Builder#data(List)
	 */
	public List<Double> getData()
	{
		return mData;
	}

	/**
	 * @see Builder#fill(boolean)
	 */
	@JsonProperty("fill")
	public boolean getFill()
	{
		return mFill;
	}

	/**
	 * @see Builder#fillColor(String)
	 */
	public String getFillColor()
	{
		return mFillColor;
	}

	/**
	 * @see Builder#formatted(List)
	 */
	public List<String> getFormatted()
	{
		return mFormatted;
	}

	/**
	 * @see Builder#graphType(GraphType)
	 */
	public GraphType getGraphType()
	{
		return mGraphType;
	}

	/**
	 * @see Builder#pointColor(String)
	 */
	public String getPointColor()
	{
		return mPointColor;
	}

	@Override
	public boolean isValid()
	{
		// A dataset is valid with data, formatted values and a graph type; empty lists pass, and
		// the two lists are not checked to have the same length.
		return mData != null &&
			mFormatted != null &&
			mGraphType != null;
	}

	/**
	 * Instances of UserStatsGraphDataset should be constructed with this Builder.
	 */
	public static final class Builder
	{

		private GraphType mGraphType;
		private List<Double> mData;
		private List<String> mFormatted;
		private String mFillColor;
		private String mPointColor;
		/**
		 * Because this is a primitive, a missing "fill" value cannot be told apart from false.
		 */
		private boolean mFill;

		/**
		 * Creates a builder for {@link UserStatsGraphDataset} objects.
		 */
		public Builder()
		{
		}

		/**
		 * Fill a builder with the values of a given {@link UserStatsGraphDataset}.
		 * Mutable collections are defensively copied.
		 *
		 * @param userStatsGraphDataset a {@link UserStatsGraphDataset} to "copy" from
		 */
		public Builder(UserStatsGraphDataset userStatsGraphDataset)
		{
			mGraphType = userStatsGraphDataset.mGraphType;
			// Both lists are copied, so the new Builder and the source dataset share no list.
			mData = CollectionUtils.safeCopy(userStatsGraphDataset.mData);
			mFormatted = CollectionUtils.safeCopy(userStatsGraphDataset.mFormatted);
			mFillColor = userStatsGraphDataset.mFillColor;
			mPointColor = userStatsGraphDataset.mPointColor;
			mFill = userStatsGraphDataset.mFill;
		}

		/**
		 * Build a `UserStatsGraphDataset` from the current state of this Builder.
		 *
		 * @return UserStatsGraphDataset
		 */
		public UserStatsGraphDataset build()
		{
			return new UserStatsGraphDataset(this);
		}

		/**
		 * Values of the graph.
		 *
		 * @param mData mData
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("data")
		public Builder data(List<Double> mData)
		{
			// The list is kept by reference here and copied only when build is called.
			this.mData = mData;
			return this;
		}

		/**
		 * Whether the dataset is filled.
		 *
		 * @param mFill mFill
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("fill")
		public Builder fill(boolean mFill)
		{
			this.mFill = mFill;
			return this;
		}

		/**
		 * Fill color.
		 *
		 * @param mFillColor mFillColor
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("fillColor")
		public Builder fillColor(String mFillColor)
		{
			this.mFillColor = mFillColor;
			return this;
		}

		/**
		 * Formatted values of the graph.
		 *
		 * @param mFormatted mFormatted
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("formatted")
		public Builder formatted(List<String> mFormatted)
		{
			this.mFormatted = mFormatted;
			return this;
		}

		/**
		 * Type of this dataset.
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
		 * Point color.
		 *
		 * @param mPointColor mPointColor
		 * @return This Builder instance is returned to allow method chaining
		 */
		@JsonProperty("pointColor")
		public Builder pointColor(String mPointColor)
		{
			this.mPointColor = mPointColor;
			return this;
		}

	}

}
