package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Class represents meta information of an OOI.
 */
@JsonDeserialize(builder = Meta.Builder.class)
public class Meta
{
	/**
	 * Class represents the workflow state.
	 */
	public enum WorkflowState
	{

		/**
		 * Jackson matches JSON values through these annotations. mRawValue has to stay equal to
		 * each annotation so that code sending the raw string produces the same value Jackson
		 * reads.
		 */
		@JsonProperty("new")
		NEW("new"),

		@JsonProperty("published")
		PUBLISHED("published"),

		@JsonProperty("completed")
		COMPLETED("completed"),

		@JsonProperty("approved")
		APPROVED("approved"),

		@JsonProperty("incomplete")
		INCOMPLETE("incomplete"),

		@JsonProperty("deleted")
		DELETED("deleted"),

		@JsonProperty("waste")
		WASTE("waste"),

		@JsonProperty("rejected")
		REJECTED("rejected");

		/**
		 * The raw string value of the workflow state.
		 */
		public final String mRawValue;

		WorkflowState(String rawValue)
		{
			mRawValue = rawValue;
		}
	}

	/**
	 * Class represents options to display a OOI.
	 */
	public enum DisplayOption
	{
		/**
		 * Each annotation must match its mRawValue. An unknown option string in the JSON fails to
		 * map to any constant here.
		 */
		@JsonProperty("showAdFree")
		SHOW_AD_FREE("showAdFree"),

		@JsonProperty("showCondensed")
		SHOW_CONDENSED("showCondensed"),

		@JsonProperty("topPartnerRegular")
		TOP_PARTNER_REGULAR("topPartnerRegular"),

		@JsonProperty("topPartnerReach")
		TOP_PARTNER_REACH("topPartnerReach");

		/**
		 * The raw string value of the display option.
		 */
		public final String mRawValue;

		DisplayOption(String rawValue)
		{
			mRawValue = rawValue;
		}
	}

	private final Author mAuthor;
	private final Source mSource;
	private final Timestamp mTimestamp;
	/**
	 * Null or empty JSON arrays are passed through CollectionUtils.safeCopy in the constructor,
	 * and whatever it returns is stored.
	 */
	private final Set<String> mTranslations;
	private final int mRanking;
	private final WorkflowState mWorkflow;
	private final PriceInfo mPremium;
	private final License mLicense;
	private final IdObject mExternalInfo;
	private final Set<Permission> mPermissions;
	private final Set<DisplayOption> mDisplayOptions;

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
	 * @return the author of the OOI
	 */
	public Author getAuthor() { return mAuthor; }

	/**
	 * @return a source of the OOI
	 */
	public Source getSource() { return mSource; }

	/**
	 * @return the OOI time information
	 */
	public Timestamp getTimestamp() { return mTimestamp; }

	/**
	 * @return the supported translations by the OOI
	 */
	public Set<String> getTranslations() { return mTranslations; }

	/**
	 * @return the ranking of the OOI
	 */
	public int getRanking() { return mRanking; }

	/**
	 * @return the workflow status of the OOI
	 */
	public WorkflowState getWorkflow() { return mWorkflow; }

	/**
	 * @return the OOI premium information
	 */
	public PriceInfo getPremium() { return mPremium; }

	/**
	 * @return the OOI license information
	 */
	public License getLicense() { return mLicense; }

	/**
	 * @return the OOI links with external services
	 */
	public IdObject getExternalInfo() { return mExternalInfo; }

	/**
	 * @return the permissions for the OOI
	 */
	public Set<Permission> getPermissions() { return mPermissions; }

	/**
	 * @return the displayOptions of the OOI
	 */
	public Set<DisplayOption> getDisplayOptions() { return mDisplayOptions; }

	/**
	 * Use the {@link Builder}.
	 */
	private Meta(Builder builder)
	{
		mAuthor = builder.mAuthor;
		mSource = builder.mSource;
		mTimestamp = builder.mTimestamp;
		// The sets are copied so that this Meta stays unaffected by later changes to the builder's
		// sets, and the sets are also copied when making a new builder.
		mTranslations = CollectionUtils.safeCopy(builder.mTranslations);
		// An unset or null ranking becomes -1 rather than 0, so callers can tell "no ranking"
		// apart from a real ranking of 0. Membership levels default to 0 instead.
		mRanking = builder.mRanking != null ? builder.mRanking : -1;
		mWorkflow = builder.mWorkflow;
		mPremium = builder.mPremium;
		mLicense = builder.mLicense;
		mExternalInfo = builder.mExternalInfo;
		mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
		mDisplayOptions = CollectionUtils.safeCopy(builder.mDisplayOptions);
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
	 * The builder class for the immutable {@link Meta} object.
	 */
	public static final class Builder
	{
		private Author mAuthor;
		private Source mSource;
		private Timestamp mTimestamp;
		private Set<String> mTranslations;
		private Integer mRanking;
		private WorkflowState mWorkflow;
		private PriceInfo mPremium;
		private License mLicense;
		private IdObject mExternalInfo;
		private Set<Permission> mPermissions;
		private Set<DisplayOption> mDisplayOptions;

		public Builder()
		{
		}

		public Builder(Meta meta)
		{
			mAuthor = meta.mAuthor;
			mSource = meta.mSource;
			mTimestamp = meta.mTimestamp;
			mTranslations = CollectionUtils.safeCopy(meta.mTranslations);
			// The stored int is boxed here, so a ranking that defaulted to -1 is carried into the
			// new builder as an explicit -1 and is not treated as unset.
			mRanking = meta.mRanking;
			mWorkflow = meta.mWorkflow;
			mPremium = meta.mPremium;
			mLicense = meta.mLicense;
			mExternalInfo = meta.mExternalInfo;
			mPermissions = CollectionUtils.safeCopy(meta.mPermissions);
			mDisplayOptions = CollectionUtils.safeCopy(meta.mDisplayOptions);
		}

		public Meta build()
		{
			return new Meta(this);
		}

		@JsonProperty("author")
		public Builder author(Author author)
		{
			mAuthor = author;
			return this;
		}

		@JsonProperty("source")
		public Builder source(Source source)
		{
			mSource = source;
			return this;
		}

		@JsonProperty("timestamp")
		public Builder timestamp(Timestamp timestamp)
		{
			mTimestamp = timestamp;
			return this;
		}

		@JsonProperty("translations")
		public Builder translations(Set<String> translations)
		{
			mTranslations = translations;
			return this;
		}

		@JsonProperty("ranking")
		public Builder ranking(Integer ranking)
		{
			// Null is kept as it is here, and build() turns it into -1.
			mRanking = ranking;
			return this;
		}

		@JsonProperty("workflow")
		public Builder workflow(WorkflowState workflow)
		{
			mWorkflow = workflow;
			return this;
		}

		@JsonProperty("premium")
		public Builder premium(PriceInfo premium)
		{
			mPremium = premium;
			return this;
		}

		@JsonProperty("license")
		public Builder license(License license)
		{
			mLicense = license;
			return this;
		}

		@JsonProperty("externalInfo")
		public Builder externalInfo(IdObject externalInfo)
		{
			mExternalInfo = externalInfo;
			return this;
		}

		@JsonProperty("permissions")
		public Builder permissions(Set<Permission> permissions)
		{
			mPermissions = permissions;
			return this;
		}

		@JsonProperty("displayOptions")
		public Builder displayOptions(Set<DisplayOption> displayOptions)
		{
			mDisplayOptions = displayOptions;
			return this;
		}
	}
}
