/*
 * Holds one restriction rule with an icon name, restriction text, optional protected-area name and
 * optional comment, on top of the identity data kept by IdObject. Jackson reads JSON into it
 * through the nested Builder, whose @JsonProperty setters fill the fields before build() passes
 * the builder to the constructor. newBuilder() copies a rule back into a Builder so it can be
 * changed and rebuilt without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Makes Jackson deserialize through Builder, calling its no-argument constructor, the annotated
 * setters and then build().
 */
@JsonDeserialize(builder = RestrictedRule.Builder.class)
public class RestrictedRule extends IdObject {

	public final String mRuleIconName;

  public final String mRestrictionText;

  public final String mProtectedAreaName;

  public final String mComment;

	public RestrictedRule(Builder builder) {
		super(builder);
		this.mRuleIconName = builder.mRuleIconName;
    this.mRestrictionText = builder.mRestrictionText;
    this.mProtectedAreaName = builder.mProtectedAreaName;
    this.mComment = builder.mComment;
  }

	public static Builder builder() {
		return new Builder();
	}

  public String getComment() {
    return mComment;
  }

  public String getProtectedAreaName() {
    return mProtectedAreaName;
  }

  public String getRestrictionText() {
    return mRestrictionText;
  }

	public String getRuleIconName() {
		return mRuleIconName;
	}

  /**
   * A rule is valid only if the IdObject checks pass and both the icon name and the restriction
   * text are set; the protected area and comment may be null.
   */
  @Override
	public boolean isValid() {
		return super.isValid() && mRuleIconName != null && mRestrictionText != null;
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends BaseBuilder<Builder, RestrictedRule> {

		public String mRuleIconName;

		public String mRestrictionText;

		public String mProtectedAreaName;

		public String mComment;

		public Builder() {
		}

		/**
		 * Hands the rule to the BaseBuilder constructor first, then copies the four fields
		 * declared here, so a rebuilt rule keeps every value these fields held.
		 */
		public Builder(RestrictedRule restrictedRule) {
			super(restrictedRule);
			this.mRuleIconName = restrictedRule.mRuleIconName;
			this.mRestrictionText = restrictedRule.mRestrictionText;
			this.mProtectedAreaName = restrictedRule.mProtectedAreaName;
			this.mComment = restrictedRule.mComment;
		}

    /**
     * Optional additional information
     *
     * @param comment Additional information
     *
     * @return Builder (self)
     */
		@JsonProperty("comment")
		public Builder comment(String comment) {
			this.mComment = comment;
			return self();
		}

    /**
     * Optional name of a protected area
     *
     * @param protectedAreaName Name of a protected area
     *
     * @return Builder (self)
     */
		@JsonProperty("protectedAreaName")
		public Builder protectedAreaName(String protectedAreaName) {
			this.mProtectedAreaName = protectedAreaName;
			return self();
		}

    /**
     * The restriction text
     *
     * @param restrictionText The restriction text
     *
     * @return Builder (self)
     */
		@JsonProperty("restrictionText")
		public Builder restrictionText(String restrictionText) {
			this.mRestrictionText = restrictionText;
			return self();
		}

    /**
     * The name of the rule icon
     *
     * @param ruleIconName The name of the rule icon
     *
     * @return Builder (self)
     */
		@JsonProperty("ruleIconName")
		public Builder ruleIconName(String ruleIconName) {
			this.mRuleIconName = ruleIconName;
			return self();
		}

		/**
		 * Returns this builder typed as Builder, which lets the setters be chained and gives
		 * BaseBuilder its concrete builder type.
		 */
		@Override
		public Builder self() {
			return this;
		}

		@Override
		public RestrictedRule build() {
			return new RestrictedRule(this);
		}
	}

}
