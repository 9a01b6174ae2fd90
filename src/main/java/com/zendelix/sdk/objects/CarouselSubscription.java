/*
 * Describes a subscription attached to a carousel button: title, subtitle, identifier, payment
 * text and a feature list. Jackson fills the nested Builder through its private annotated setters,
 * and build() hands the builder to the constructor, which passes the feature list through
 * CollectionUtils.safeCopy. newBuilder() starts from an existing subscription, and isValid() rests
 * on the identifier alone.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = CarouselSubscription.Builder.class)
public class CarouselSubscription implements Validatable {

    private final String mTitle;
    private final String mSubTitle;
    private final String mId;
    private final String mPaymentText;
    private final List<String> mFeatureList;

    private CarouselSubscription(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mSubTitle = builder.mSubTitle;
        this.mId = builder.mId;
        this.mPaymentText = builder.mPaymentText;
        this.mFeatureList = CollectionUtils.safeCopy(builder.mFeatureList);
    }

    /**
     * An instance method here, it returns an empty Builder that ignores this object's values;
     * newBuilder() is the one that copies them.
     */
    public Builder builder() {
        return new Builder();
    }

    public List<String> getFeatureList() {
        return this.mFeatureList;
    }

    public String getId() {
        return this.mId;
    }

    public String getPaymentText() {
        return this.mPaymentText;
    }

    public String getSubTitle() {
        return this.mSubTitle;
    }

    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public boolean isValid() {
        // Only the id is required; a subscription with a title and features but no id is invalid,
        // while one with just an id is valid.
        return mId != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mSubTitle;
        private String mId;
        private String mPaymentText;
        private List<String> mFeatureList;

        public Builder() {
        }

        /**
         * Copies every field, passing the feature list through CollectionUtils.safeCopy as the
         * constructor does.
         */
        public Builder(CarouselSubscription from) {
            this.mTitle = from.mTitle;
            this.mSubTitle = from.mSubTitle;
            this.mId = from.mId;
            this.mPaymentText = from.mPaymentText;
            this.mFeatureList = CollectionUtils.safeCopy(from.mFeatureList);
        }

        public CarouselSubscription build() {
            return new CarouselSubscription(this);
        }

        @JsonProperty("featureList")
        private Builder featureList(List<String> featureList) {
            this.mFeatureList = featureList;
            return this;
        }

        @JsonProperty("id")
        private Builder id(String id) {
            this.mId = id;
            return this;
        }

        @JsonProperty("paymentText")
        private Builder paymentText(String paymentText) {
            this.mPaymentText = paymentText;
            return this;
        }

        @JsonProperty("subTitle")
        private Builder subTitle(String subTitle) {
            this.mSubTitle = subTitle;
            return this;
        }

        @JsonProperty("title")
        private Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }
}
