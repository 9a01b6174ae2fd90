/*
 * Carries the subscription terms title and text plus a list of footer links, deserialized by
 * Jackson through the nested Builder. build() passes the builder to the constructor, which runs
 * the link list through CollectionUtils.safeCopy while the strings are assigned directly, and
 * newBuilder() reseeds a builder from a finished footer.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = CarouselFooter.Builder.class)
public class CarouselFooter {

    private final String mSubscriptionTermsTitle;
    private final String mSubscriptionTermsText;
    private final List<CarouselFooterLinks> mFooterLinks;

    private CarouselFooter(Builder builder) {
        this.mSubscriptionTermsTitle = builder.mSubscriptionTermsTitle;
        this.mSubscriptionTermsText = builder.mSubscriptionTermsText;
        // The footer has no validity check of its own, so links that fail
        // CarouselFooterLinks.isValid are kept here as given.
        this.mFooterLinks = CollectionUtils.safeCopy(builder.mFooterLinks);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<CarouselFooterLinks> getFooterLinks() {
        return this.mFooterLinks;
    }

    public String getSubscriptionTermsText() {
        return this.mSubscriptionTermsText;
    }

    public String getSubscriptionTermsTitle() {
        return this.mSubscriptionTermsTitle;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mSubscriptionTermsTitle;
        private String mSubscriptionTermsText;
        private List<CarouselFooterLinks> mFooterLinks;

        public Builder() {
        }

        /**
         * Copies both strings and passes the link list through CollectionUtils.safeCopy, mirroring
         * the constructor.
         */
        public Builder(CarouselFooter from) {
            this.mSubscriptionTermsTitle = from.mSubscriptionTermsTitle;
            this.mSubscriptionTermsText = from.mSubscriptionTermsText;
            this.mFooterLinks = CollectionUtils.safeCopy(from.mFooterLinks);
        }

        public CarouselFooter build() {
            return new CarouselFooter(this);
        }

        /**
         * Unlike the other carousel builders, these setters are public, so code outside
         * deserialization can assemble a footer and chain calls before build().
         */
        @JsonProperty("footerLinks")
        public Builder footerLinks(List<CarouselFooterLinks> footerLinks) {
            this.mFooterLinks = footerLinks;
            return this;
        }

        @JsonProperty("subscriptionTermsText")
        public Builder subscriptionTermsText(String subscriptionTermsText) {
            this.mSubscriptionTermsText = subscriptionTermsText;
            return this;
        }

        @JsonProperty("subscriptionTermsTitle")
        public Builder subscriptionTermsTitle(String subscriptionTermsTitle) {
            this.mSubscriptionTermsTitle = subscriptionTermsTitle;
            return this;
        }
    }
}
