/*
 * Holds one subscription offer as a name plus an optional tag, built by Jackson or by code through
 * the nested Builder, with no validation step.
 */
package com.zendelix.sdk.objects.paywall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SubscriptionOffer.Builder.class)
public class SubscriptionOffer {

    @NonNull
    private final String mName;
    /**
     * May be null: the tag setter accepts null, and a JSON payload without a tag key leaves it
     * unset.
     */
    private final String mTag;

    private SubscriptionOffer(Builder builder) {
        mName = builder.mName;
        mTag = builder.mTag;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }


    @NonNull
    public String getName() {
        return mName;
    }

    @Nullable
    public String getTag() {
        return mTag;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Setters overwrite and return this, and build() copies both values without checking that a
     * name was given.
     */
    public static final class Builder {
        private String mName;
        private String mTag;

        public Builder() {
        }

        public Builder(SubscriptionOffer subscriptionOffer) {
            mName = subscriptionOffer.mName;
            mTag = subscriptionOffer.mTag;
        }

        @NonNull
        public SubscriptionOffer build() {
            return new SubscriptionOffer(this);
        }

        @JsonProperty("name")
        public Builder name(@NonNull String name) {
            mName = name;
            return this;
        }

        @JsonProperty("tag")
        public Builder tag(@Nullable String tag) {
            mTag = tag;
            return this;
        }
    }
}
