/*
 * Represents one footer link, a display text and a target, deserialized by Jackson through the
 * nested Builder and copied field for field by newBuilder().
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CarouselFooterLinks.Builder.class)
public class CarouselFooterLinks implements Validatable {

    private final String mLinkText;
    private final String mLink;

    private CarouselFooterLinks(Builder builder) {
        this.mLinkText = builder.mLinkText;
        this.mLink = builder.mLink;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLink() {
        return this.mLink;
    }

    public String getLinkText() {
        return this.mLinkText;
    }

    @Override
    public boolean isValid() {
        // Only the target counts: a link with text "Terms" and a null link is invalid, while a
        // link with a target but null text is valid.
        return this.mLink != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mLinkText;

        private String mLink;

        public Builder() {
        }

        /**
         * Seeds a builder with both fields of an existing link.
         */
        public Builder(CarouselFooterLinks from) {
            this.mLinkText = from.mLinkText;
            this.mLink = from.mLink;
        }

        public CarouselFooterLinks build() {
            return new CarouselFooterLinks(this);
        }

        @JsonProperty("link")
        public Builder link(String link) {
            this.mLink = link;
            return this;
        }

        @JsonProperty("linkText")
        public Builder linkText(String linkText) {
            this.mLinkText = linkText;
            return this;
        }
    }
}
