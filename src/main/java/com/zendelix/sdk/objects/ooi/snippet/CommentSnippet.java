package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The immutable CommentSnippet object.
 */
@JsonDeserialize(builder = CommentSnippet.Builder.class)
public class CommentSnippet extends Ooi {

	private final RelatedOoi mFor;
	private final String mTeaserText;
	private final double mAssessment;
	private final String mExperiencedAt;
	private final Set<Label> mLabels;

	public CommentSnippet(CommentBaseBuilder<?, ? extends CommentSnippet> builder) {
		super(builder);

		mFor = CommentBaseBuilder.forOf(builder);
		mTeaserText = CommentBaseBuilder.teaserTextOf(builder);

		// -1 marks a missing assessment
		mAssessment = CommentBaseBuilder.assessmentOf(builder) != null ? CommentBaseBuilder.assessmentOf(builder) : -1;
		mExperiencedAt = CommentBaseBuilder.experiencedAtOf(builder);
		// Labels go through safeCopy here and in the copy constructor.
		mLabels = CollectionUtils.safeCopy(CommentBaseBuilder.labelsOf(builder));
	}

	public static CommentBaseBuilder<?, ? extends CommentSnippet> builder() {return new CommentSnippet.Builder();}

	public static double assessmentOf(CommentSnippet snippet) {return snippet.mAssessment;}

	public static String experiencedAtOf(CommentSnippet snippet) {return snippet.mExperiencedAt;}

	public static RelatedOoi forOf(CommentSnippet snippet) {return snippet.mFor;}

	public static Set labelsOf(CommentSnippet snippet) {return snippet.mLabels;}

	public static String teaserTextOf(CommentSnippet snippet) {return snippet.mTeaserText;}

	@Override
	public void apply(OoiSnippetAction action) {
		action.handle(this);
	}

	/**
	 * Describes the quality of an ooi after someone tried it.
	 *
	 * @return The assessment value, or -1 if not set
	 */
	public double getAssessment() {
		return mAssessment;
	}

	@Override
	@JsonIgnore
	public Category getCategory() {
		// Delegates to the related ooi, or returns null if there is none.
		return mFor != null ? mFor.getCategory() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CommunityInfo getCommunityInfo() {
		// Comments don't have community infos
		return null;
	}

	/**
	 * The date when the experience occurred.
	 *
	 * @return the date when the experience occurred or null if not set
	 */
	public String getExperiencedAt() {
		return mExperiencedAt;
	}

	/**
	 * The related ooi that this comment is for.
	 *
	 * @return the related ooi that this comment is for.
	 */
	public RelatedOoi getFor() {
		return mFor;
	}

	/**
	 * Comment labels, as short categorized indicators.
	 *
	 * @return A {@link Set} of labels
	 * @see Label
	 */
	public Set<Label> getLabels() {
		return mLabels;
	}

	/**
	 * The location of the ooi this comment is related to.
	 *
	 * @return The location of the related ooi
	 */
	@Override
	@JsonIgnore
	public ApiLocation getPoint() {
		// The point is taken from the related ooi, or null if there is none.
		return mFor != null ? mFor.getPoint() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RelatedRegion getPrimaryRegion() {
		// Comments can't have a primary region
		return null;
	}

	/**
	 * A teaser text for comments that might be used to be displayed as a snippet.
	 *
	 * @return The text representing this comment
	 */
	public String getTeaserText() {
		return mTeaserText;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() {
		// Uses the comment's own title first and falls back to the related ooi's title. isValid
		// sees this fallback, so a comment with no title of its own can still be valid.
		String title = super.getTitle();

		if (title == null && mFor != null) {
			title = mFor.getTitle();
		}

		return title;
	}

	/**
	 * Returns whether or not this comment has the specified {@link Label} label.
	 *
	 * @param label A {@link Label} label to look for
	 * @return <code>true</code> if this comment has the specified {@link Label}, <code>false</code> otherwise.
	 */
	public boolean hasLabel(Label label) {
		// A null label set counts as having no labels, so this returns false instead of failing.
		return mLabels != null && mLabels.contains(label);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValid() {
		// getTitle here includes the fallback to mFor's title.
		return getId() != null &&
			getType() != null &&
			(mFor != null) &&
			getTitle() != null;
	}

	@Override
	public CommentBaseBuilder<?, ? extends CommentSnippet> newBuilder() {
		return new CommentSnippet.Builder(this);
	}

	@SuppressWarnings("rawtypes")
	public static abstract class CommentBaseBuilder<T extends CommentBaseBuilder<T, V>, V extends CommentSnippet> extends Ooi.OoiBaseBuilder<T, V> {

		private RelatedOoi mFor;
		private String mTeaserText;
		/**
		 * Boxed Double so that "not set" (null) can be told apart from a real value. The snippet
		 * turns null into -1.
		 */
		private Double mAssessment;
		private String mExperiencedAt;
		private Set<Label> mLabels;

		public CommentBaseBuilder() {
			type(OoiType.COMMENT);
		}

		public static Double assessmentOf(CommentBaseBuilder builder) {return builder.mAssessment;}

		public static String experiencedAtOf(CommentBaseBuilder builder) {return builder.mExperiencedAt;}

		public static RelatedOoi forOf(CommentBaseBuilder builder) {return builder.mFor;}

		public static Set labelsOf(CommentBaseBuilder builder) {return builder.mLabels;}

		public static String teaserTextOf(CommentBaseBuilder builder) {return builder.mTeaserText;}

		/**
		 * Add a label (see {@link Label}).
		 *
		 * @param label The {@link Label} to be added to this comment.
		 * @return This builder
		 */
		public T addLabel(Label label) {
			// Creates the set on first use. If a set was passed through labels(), that same set is
			// changed in place.
			if (mLabels == null) {
				mLabels = new HashSet<>();
			}
			// A duplicate label is ignored by the set semantics.
			mLabels.add(label);
			return self();
		}

		/**
		 * Describes the quality of an ooi after someone tried it.
		 *
		 * @param assessment The assessment value
		 * @return This builder
		 */
		@JsonProperty("assessment")
		public T assessment(Double assessment) {
			this.mAssessment = assessment;
			return self();
		}

		/**
		 * The date when the experience occurred.
		 *
		 * @param experiencedAt the date when the experience occurred or null
		 * @return This builder
		 */
		@JsonProperty("experiencedAt")
		public T experiencedAt(String experiencedAt) {
			this.mExperiencedAt = experiencedAt;
			return self();
		}

		/**
		 * The related ooi that this comment is for.
		 *
		 * @param for_ the related ooi that this comment is for
		 * @return This builder
		 */
		@JsonProperty("for")
		public T forOoi(RelatedOoi for_) {
			this.mFor = for_;
			return self();
		}

		/**
		 * Comment labels, as short categorized indicators.
		 *
		 * @param labels A {@link Set} of labels
		 * @see Label
		 * @return This builder
		 */
		@JsonProperty("labels")
		public T labels(Set<Label> labels) {
			this.mLabels = labels;
			return self();
		}

		/**
		 * Remove a label (see {@link Label}).
		 *
		 * @param label The {@link Label} to be removed from this comment.
		 * @return This builder
		 */
		public T removeLabel(Label label) {
			// Removing from a null set does nothing.
			if (mLabels != null) {
				mLabels.remove(label);
			}

			return self();
		}

		/**
		 * A teaser text for comments that might be used to be displayed as a snippet.
		 *
		 * @param teaserText The text representing this comment
		 * @return This builder
		 */
		@JsonProperty("teaserText")
		public T teaserText(String teaserText) {
			this.mTeaserText = teaserText;
			return self();
		}

		public CommentBaseBuilder(CommentSnippet source) {
			super(source);

			mFor = CommentSnippet.forOf(source);
			mTeaserText = CommentSnippet.teaserTextOf(source);

			// The snippet stores -1 for a missing value. A builder from a snapshot therefore holds
			// -1.0, not null, and rebuilding keeps -1.
			mAssessment = CommentSnippet.assessmentOf(source);
			mExperiencedAt = CommentSnippet.experiencedAtOf(source);
			mLabels = CollectionUtils.safeCopy(CommentSnippet.labelsOf(source));
		}
	}

	public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet> {

		@Override
		public Builder self() {
			return this;
		}

		public Builder() {
		}

		public Builder(CommentSnippet source) {
			super(source);
		}

		@Override
		public CommentSnippet build() {
			return new CommentSnippet(this);
		}
	}

}
