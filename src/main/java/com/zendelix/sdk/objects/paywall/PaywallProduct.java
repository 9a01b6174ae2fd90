/*
 * Describes one purchasable tier on a paywall: its title, optional subtitle and ProLevel, display
 * and purchase flags, and the CarouselSubscription data behind it. Jackson builds it through the
 * nested Builder. Paywall.isValid() requires both of its products to be present, and this class's
 * own isValid() adds that the subscription data exists and the title is non-empty.
 */
package com.zendelix.sdk.objects.paywall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.CarouselSubscription;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.ProLevel;

@JsonDeserialize(builder = PaywallProduct.Builder.class)
public class PaywallProduct implements Validatable {

    @NonNull
    private final String mTitle;
    @Nullable
    private final String mSubTitle;
    @Nullable
    private final ProLevel mProLevel;
    /**
     * False when the JSON has no isHighlighted key, because the Builder's boolean fields start
     * false; the same holds for mUserCanPurchase.
     */
    private final boolean mIsHighlighted;
    private final boolean mUserCanPurchase;
    @NonNull
    private final CarouselSubscription mSubscriptionInfo;

    private PaywallProduct(Builder builder) {
        mTitle = builder.mTitle;
        mSubTitle = builder.mSubTitle;
        mProLevel = builder.mProLevel;
        mIsHighlighted = builder.mIsHighlighted;
        mUserCanPurchase = builder.mUserCanPurchase;
        mSubscriptionInfo = builder.mSubscriptionInfo;
    }

    /**
     * Valid only with subscription data and a title of at least one character, so an empty title
     * fails just as a null one does; subtitle and ProLevel are optional.
     */
    @Override
    public boolean isValid() {
        return mSubscriptionInfo != null && mTitle != null && !mTitle.isEmpty();
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }


    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getSubTitle() {
        return mSubTitle;
    }

    @Nullable
    public ProLevel getProLevel() {
        return mProLevel;
    }

    /**
     * The annotation keeps the serialized name as isHighlighted; without it, Jackson would derive
     * the name highlighted from the is-prefixed getter.
     */
    @JsonProperty("isHighlighted")
    public boolean isHighlighted() {
        return mIsHighlighted;
    }

    /**
     * The method has no get or is prefix, so Jackson treats it as a property only because of this
     * annotation.
     */
    @JsonProperty("userCanPurchase")
    public boolean userCanPurchase() {
        return mUserCanPurchase;
    }

    @NonNull
    public CarouselSubscription getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

    /**
     * Copies every field, booleans included, into a new Builder for building a modified product.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static final class Builder {
        private String mTitle;
        private String mSubTitle;
        private ProLevel mProLevel;
        private boolean mIsHighlighted;
        private boolean mUserCanPurchase;
        private CarouselSubscription mSubscriptionInfo;

        public Builder() {
        }

        public Builder(PaywallProduct paywallProduct) {
            mTitle = paywallProduct.mTitle;
            mSubTitle = paywallProduct.mSubTitle;
            mProLevel = paywallProduct.mProLevel;
            mIsHighlighted = paywallProduct.mIsHighlighted;
            mUserCanPurchase = paywallProduct.mUserCanPurchase;
            mSubscriptionInfo = paywallProduct.mSubscriptionInfo;
        }

        @NonNull
        public PaywallProduct build() {
            return new PaywallProduct(this);
        }

        @JsonProperty("title")
        public Builder title(@NonNull String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("subTitle")
        public Builder subTitle(@Nullable String subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        @JsonProperty("proLevel")
        public Builder proLevel(@Nullable ProLevel proLevel) {
            mProLevel = proLevel;
            return this;
        }

        @JsonProperty("isHighlighted")
        public Builder isHighlighted(boolean isHighlighted) {
            mIsHighlighted = isHighlighted;
            return this;
        }

        @JsonProperty("userCanPurchase")
        public Builder userCanPurchase(boolean canPurchaseProduct) {
            mUserCanPurchase = canPurchaseProduct;
            return this;
        }

        /**
         * The JSON key is subscription, though the value is stored in mSubscriptionInfo and read
         * back through getSubscriptionInfo().
         */
        @JsonProperty("subscription")
        public Builder subscription(@NonNull CarouselSubscription subscription) {
            mSubscriptionInfo = subscription;
            return this;
        }
    }
}
