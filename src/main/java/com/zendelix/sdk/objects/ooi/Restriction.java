/*
 * Wraps a single restriction text that Jackson reads from the JSON field text through the Builder;
 * newBuilder() turns an instance back into a Builder for changes.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Restriction.Builder.class)
public class Restriction implements Validatable {

	private final String mText;

	private Restriction(Builder builder) {
		this.mText = builder.mText;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getText() {
		return mText;
	}

	/**
	 * The text is the only field, so an instance is valid exactly when it has been set.
	 */
	@Override
	public boolean isValid() {
		return mText != null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mText;

		public Builder() {
		}

		public Builder(Restriction restriction) {
			this.mText = restriction.mText;
		}

		@JsonProperty("text")
		public Builder text(String text) {
			this.mText = text;
			return this;
		}

		public Restriction build() {
			return new Restriction(this);
		}

	}

}
