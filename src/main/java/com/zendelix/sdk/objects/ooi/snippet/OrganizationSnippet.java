/*
 * Snippet for the organisation type, with the builder chain Builder, OrganizationBaseBuilder and
 * OoiBaseBuilder. Jackson builds it through Builder, whose no-arg constructor presets
 * OoiType.ORGANIZATION. build() passes the builder to the constructor, which copies the shared
 * fields through Ooi and the organisation fields itself. newBuilder() seeds a Builder from the
 * current object for modified copies, and apply() sends the snippet to
 * handle(OrganizationSnippet).
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A snippet class representing OOI type Organization.
 */
@JsonDeserialize(builder = OrganizationSnippet.Builder.class)
@SuppressWarnings("WeakerAccess")
public class OrganizationSnippet extends Ooi {

	/**
	 * Base builder class for builders of Organization and sub-classes.
	 */
	public abstract static class OrganizationBaseBuilder<T extends OrganizationBaseBuilder<T, V>, V extends OrganizationSnippet>
		extends OoiBaseBuilder<T, V> {

		private IdObject mBackgroundImage;
		private String mTeaserText;
		private Stats mStats;
		private Set<Label> mLabels;
		/**
		 * Primitive flags, so they stay false when JSON or the caller never sets them.
		 */
		private boolean mFollowedByLoggedInUser;
		private boolean mFollowsLoggedInUser;

		/**
		 * Sets the {@link OoiType#ORGANIZATION} for this object.
		 */
		public OrganizationBaseBuilder() {
			// Runs before any setter. A "type" property in JSON then also passes through
			// type(...).
			type(OoiType.ORGANIZATION);
		}

		public OrganizationBaseBuilder(OrganizationSnippet src) {
			super(src);

			this.mBackgroundImage = backgroundImageOf(src);
			this.mTeaserText = teaserTextOf(src);
			this.mStats = statsOf(src);
			// Labels pass through CollectionUtils.safeCopy here and again in the constructor,
			// while the labels(...) setter stores the given set as it is.
			this.mLabels = CollectionUtils.safeCopy(labelsOf(src));
			this.mFollowedByLoggedInUser = followedByLoggedInUserOf(src);
			this.mFollowsLoggedInUser = followsLoggedInUserOf(src);
		}

		@JsonProperty("backgroundImage")
		public T backgroundImage(IdObject backgroundImage) {
			this.mBackgroundImage = backgroundImage;
			return self();
		}

		@JsonProperty("teaserText")
		public T teaserText(String teaserText) {
			this.mTeaserText = teaserText;
			return self();
		}

		@JsonProperty("stats")
		public T stats(Stats stats) {
			this.mStats = stats;
			return self();
		}

		@JsonProperty("labels")
		public T labels(Set<Label> labels) {
			this.mLabels = labels;
			return self();
		}

		@JsonProperty("followedByLoggedInUser")
		public T followedByLoggedInUser(boolean followedByLoggedInUser) {
			this.mFollowedByLoggedInUser = followedByLoggedInUser;
			return self();
		}

		@JsonProperty("followsLoggedInUser")
		public T followsLoggedInUser(boolean followsLoggedInUser) {
			this.mFollowsLoggedInUser = followsLoggedInUser;
			return self();
		}
	}

	/* Hidden getters for the builders of subclasses. */

	static IdObject backgroundImageOf(OrganizationSnippet organization) {
		return organization.mBackgroundImage;
	}

	static String teaserTextOf(OrganizationSnippet organization) {
		return organization.mTeaserText;
	}

	static Stats statsOf(OrganizationSnippet organization) {
		return organization.mStats;
	}

	static Set<Label> labelsOf(OrganizationSnippet organization) {
		return organization.mLabels;
	}

	static boolean followedByLoggedInUserOf(OrganizationSnippet organization) {
		return organization.mFollowedByLoggedInUser;
	}

	static boolean followsLoggedInUserOf(OrganizationSnippet organization) {
		return organization.mFollowsLoggedInUser;
	}

	private final IdObject mBackgroundImage;
	private final String mTeaserText;
	private final Stats mStats;
	private final Set<Label> mLabels;
	private final boolean mFollowedByLoggedInUser;
	private final boolean mFollowsLoggedInUser;

	/**
	 * Takes the builder's values at call time. The labels go through CollectionUtils.safeCopy
	 * before being stored.
	 */
	public OrganizationSnippet(OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder) {
		super(builder);

		this.mBackgroundImage = builder.mBackgroundImage;
		this.mTeaserText = builder.mTeaserText;
		this.mStats = builder.mStats;
		this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
		this.mFollowedByLoggedInUser = builder.mFollowedByLoggedInUser;
		this.mFollowsLoggedInUser = builder.mFollowsLoggedInUser;
	}

	/**
	 * @return The background image (if any)
	 */
	public IdObject getBackgroundImage() {
		return mBackgroundImage;
	}

	/**
	 * @return A teaser text (if any)
	 */
	public String getTeaserText() {
		return mTeaserText;
	}

	/**
	 * @return Organization {@link Stats} (if any)
	 */
	public Stats getStats() {
		return mStats;
	}

	/**
	 * @return The {@link Label} of this organization
	 */
	public Set<Label> getLabels() {
		return mLabels;
	}

	/**
	 * @return True if the logged in user follows this organization, false otherwise
	 */
	@JsonProperty("followedByLoggedInUser")
	@SuppressWarnings("squid:S2326")
	public boolean followedByLoggedInUser() {
		return mFollowedByLoggedInUser;
	}

	/**
	 * @return True if the organization follows the logged in user, false otherwise
	 */
	@JsonProperty("followsLoggedInUser")
	@SuppressWarnings("squid:S2326")
	public boolean followsLoggedInUser() {
		return mFollowsLoggedInUser;
	}

	/**
	 * @return True if this organization has the specified {@link Label}, false otherwise
	 */
	@SuppressWarnings("unused")
	public boolean hasLabel(Label label) {
		// A null label set yields false instead of throwing.
		return mLabels != null && mLabels.contains(label);
	}

	@Override
	public OrganizationBaseBuilder<?, ? extends OrganizationSnippet> newBuilder() {
		return new Builder(this);
	}

	@Override
	public boolean isValid() {
		// Replaces Ooi's check rather than extending it: super.isValid() is not called and point
		// is not required, so an organisation without a location still counts as valid when id,
		// category, title and type are set.
		return getId() != null &&
			getCategory() != null &&
			getTitle() != null &&
			getType() != null;
	}

	/**
	 * Returns a fresh Builder whose type is already ORGANIZATION.
	 */
	public static OrganizationBaseBuilder<?, ? extends OrganizationSnippet> builder() {
		return new Builder();
	}

	/**
	 * Final, so Builder fixes the generic parameters with T as Builder and V as
	 * OrganizationSnippet.
	 */
	public static final class Builder extends OrganizationBaseBuilder<Builder, OrganizationSnippet> {

		public Builder() {}

		public Builder(OrganizationSnippet src) {
			super(src);
		}

		@Override
		public Builder self() {
			return this;
		}

		@Override
		public OrganizationSnippet build() {
			return new OrganizationSnippet(this);
		}

	}

	@Override
	public void apply(OoiSnippetAction action) {
		// The static type of this is OrganizationSnippet, so the handle(OrganizationSnippet)
		// overload is chosen.
		action.handle(this);
	}
}
