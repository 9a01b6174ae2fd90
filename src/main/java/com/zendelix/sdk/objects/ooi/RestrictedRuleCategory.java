/*
 * Groups restriction rules under a title and is built from JSON by Jackson through its Builder,
 * whose rules and title setters feed the private constructor. Both that constructor and the
 * copying Builder constructor pass the rule list through CollectionUtils.safeCopy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = RestrictedRuleCategory.Builder.class)
public class RestrictedRuleCategory implements Validatable {

	public final String mTitle;

	public final List<RestrictedRule> mRules;

	private RestrictedRuleCategory(Builder builder) {
		this.mTitle = builder.mTitle;
		this.mRules = CollectionUtils.safeCopy(builder.mRules);
	}

	public List<RestrictedRule> getRules() {
		return mRules;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Valid only when a title is set and the rule list has at least one entry; the rules
	 * themselves are not checked with isValid here.
	 */
	@Override
	public boolean isValid() {
		return mTitle != null && !mRules.isEmpty();
	}

	public static final class Builder {

		private String mTitle;

		private List<RestrictedRule> mRules;

		public Builder() {
		}

		public Builder(RestrictedRuleCategory restrictedRuleCategory) {
			this.mTitle = restrictedRuleCategory.mTitle;
			this.mRules = CollectionUtils.safeCopy(restrictedRuleCategory.mRules);
		}

		@JsonProperty("rules")
		public Builder rules(List<RestrictedRule> rules) {
			this.mRules = rules;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			this.mTitle = title;
			return this;
		}

		public RestrictedRuleCategory build() {
			return new RestrictedRuleCategory(this);
		}

	}

}
