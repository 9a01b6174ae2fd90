/*
 * Holds the subscription terms heading, its text and the footer links shown under a paywall,
 * deserialized by Jackson through the nested Builder. Because the constructor is private,
 * instances come only from Builder.build(), either after JSON mapping or from builder() and
 * newBuilder() in code.
 */
package com.zendelix.sdk.objects.paywall;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.CarouselFooterLinks;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PaywallFooter.Builder.class)
public class PaywallFooter {

    @NonNull
    private final String mSubscriptionTermsTitle;
    @NonNull
    private final String mSubscriptionTermsText;
    @NonNull
    private final List<CarouselFooterLinks> mFooterLinks;

    /**
     * Private so that every instance is made via Builder.build(); the link list is passed through
     * CollectionUtils.safeCopy while the two strings are stored as given.
     */
    private PaywallFooter(@NonNull Builder builder) {
        mSubscriptionTermsTitle = builder.mSubscriptionTermsTitle;
        mSubscriptionTermsText = builder.mSubscriptionTermsText;
        mFooterLinks = CollectionUtils.safeCopy(builder.mFooterLinks);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public String getSubscriptionTermsTitle() {
        return mSubscriptionTermsTitle;
    }

    @NonNull
    public String getSubscriptionTermsText() {
        return mSubscriptionTermsText;
    }

    @NonNull
    public List<CarouselFooterLinks> getFooterLinks() {
        return mFooterLinks;
    }

    /**
     * Returns a Builder holding this footer's values, used to derive a modified copy.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mSubscriptionTermsTitle;
        private String mSubscriptionTermsText;
        private List<CarouselFooterLinks> mFooterLinks;

        public Builder() {
        }

        public Builder(PaywallFooter footer) {
            mSubscriptionTermsTitle = footer.mSubscriptionTermsTitle;
            mSubscriptionTermsText = footer.mSubscriptionTermsText;
            mFooterLinks = CollectionUtils.safeCopy(footer.mFooterLinks);
        }

        @NonNull
        public PaywallFooter build() {
            return new PaywallFooter(this);
        }

        @JsonProperty("subscriptionTermsTitle")
        public Builder subscriptionTermsTitle(@NonNull String subscriptionTermsTitle) {
            mSubscriptionTermsTitle = subscriptionTermsTitle;
            return this;
        }

        @JsonProperty("subscriptionTermsText")
        public Builder subscriptionTermsText(@NonNull String subscriptionTermsText) {
            mSubscriptionTermsText = subscriptionTermsText;
            return this;
        }

        @JsonProperty("footerLinks")
        public Builder footerLinks(@NonNull List<CarouselFooterLinks> footerLinks) {
            mFooterLinks = footerLinks;
            return this;
        }
    }
}
