/*
 * Holds one carousel button: its label, its highlight and purchase flags and a subscription.
 * Jackson builds it through the nested Builder, whose annotated setters fill fields before build()
 * copies them into the immutable instance, and newBuilder() starts a builder from an existing
 * button.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CarouselButton.Builder.class)
public class CarouselButton {

    private final String mButtonText;
    private final boolean mIsHighlighted;
    private final boolean mUserCanPurchase;
    private final CarouselSubscription mSubscription;

    private CarouselButton(Builder builder) {
        this.mButtonText = builder.mButtonText;
        this.mIsHighlighted = builder.mIsHighlighted;
        this.mUserCanPurchase = builder.mUserCanPurchase;
        this.mSubscription = builder.mSubscription;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getButtonText() {
        return this.mButtonText;
    }

    public CarouselSubscription getSubscription() {
        return this.mSubscription;
    }

    /**
     * The explicit property name keeps the serialized key isHighlighted, matching the builder's
     * input key, instead of the name Jackson would derive from an is-prefixed getter.
     */
    @JsonProperty("isHighlighted")
    public boolean isHighlighted() {
        return this.mIsHighlighted;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * userCanPurchase() has no get or is prefix, so this annotation is what exposes it as a JSON
     * property with the same key the builder reads.
     */
    @JsonProperty("userCanPurchase")
    public boolean userCanPurchase() {
        return this.mUserCanPurchase;
    }

    public static final class Builder {

        private String mButtonText;
        /**
         * Primitive flags stay false when the JSON omits them.
         */
        private boolean mIsHighlighted;
        private boolean mUserCanPurchase;
        private CarouselSubscription mSubscription;

        public Builder() {
        }

        public Builder(CarouselButton from) {
            this.mButtonText = from.mButtonText;
            this.mIsHighlighted = from.mIsHighlighted;
            this.mUserCanPurchase = from.mUserCanPurchase;
            this.mSubscription = from.mSubscription;
        }

        public CarouselButton build() {
            return new CarouselButton(this);
        }

        @JsonProperty("buttonText")
        private Builder buttonText(String buttonText) {
            this.mButtonText = buttonText;
            return this;
        }

        @JsonProperty("isHighlighted")
        private Builder isHighlighted(boolean isHighlighted) {
            this.mIsHighlighted = isHighlighted;
            return this;
        }

        @JsonProperty("subscription")
        private Builder subscription(CarouselSubscription subscription) {
            this.mSubscription = subscription;
            return this;
        }

        @JsonProperty("userCanPurchase")
        private Builder userCanPurchase(boolean userCanPurchase) {
            this.mUserCanPurchase = userCanPurchase;
            return this;
        }
    }
}
