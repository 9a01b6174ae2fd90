/*
 * Models a carousel response that Jackson builds from JSON through the nested Builder. Each JSON
 * property goes to the matching annotated builder setter. build() then hands the builder to the
 * private constructor, which runs the three list fields through CollectionUtils.safeCopy. The
 * finished object serves as its own successful ApiResponse, and isValid() decides whether it has
 * enough content to show.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Carousel.Builder.class)
public class Carousel implements Validatable, ApiResponse<Carousel> {

    private final CarouselType mCarouselType;
    private final String mTitle;
    private final List<KnowledgePage> mPanels;
    private final List<CarouselButton> mButtons;
    private final List<String> mOffers;
    private final CarouselFooter mFooter;
    private final String mTopoRegion;
    private final String mRegion;

    private Carousel(Builder builder) {
        this.mCarouselType = builder.mCarouselType;
        this.mTitle = builder.mTitle;
        // Only the three lists go through CollectionUtils.safeCopy; the footer, the type and the
        // strings are assigned as they stand, so the footer object is shared with the builder.
        this.mPanels = CollectionUtils.safeCopy(builder.mPanels);
        this.mButtons = CollectionUtils.safeCopy(builder.mButtons);
        this.mOffers = CollectionUtils.safeCopy(builder.mOffers);
        this.mFooter = builder.mFooter;
        this.mTopoRegion = builder.mTopoRegion;
        this.mRegion = builder.mRegion;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Throwable exceptionOrNull() {
        // A built carousel is a successful response, so there is no exception to report.
        return null;
    }

    public List<CarouselButton> getButtons() {
        return this.mButtons;
    }

    public CarouselFooter getFooter() {
        return this.mFooter;
    }

    public List<String> getOffers() {
        return this.mOffers;
    }

    @Override
    public List<Carousel> getOrNull() {
        // The response's result is this single carousel, handed to CollectionUtils.wrap to obtain
        // the list form the ApiResponse contract asks for.
        return CollectionUtils.wrap(this);
    }

    public List<KnowledgePage> getPanels() {
        return this.mPanels;
    }

    public String getRegion() {
        return this.mRegion;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getTopoRegion() {
        return this.mTopoRegion;
    }

    @Override
    public boolean isValid() {
        // Requires at least one panel and at least one button; for example two panels with an
        // empty button list gives false, as does a null panel list. Title, type, offers, footer
        // and regions are not checked.
        return mPanels != null && mPanels.size() > 0 && mButtons != null && mButtons.size() > 0;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private CarouselType mCarouselType;
        private String mTitle;
        private List<KnowledgePage> mPanels;
        private List<CarouselButton> mButtons;
        private List<String> mOffers;
        private CarouselFooter mFooter;
        private String mTopoRegion;
        private String mRegion;

        public Builder() {
        }

        /**
         * Seeds a builder with every field of an existing carousel, as used by newBuilder; the
         * lists go through CollectionUtils.safeCopy just as in the constructor.
         */
        public Builder(Carousel from) {
            this.mCarouselType = from.mCarouselType;
            this.mTitle = from.mTitle;
            this.mPanels = CollectionUtils.safeCopy(from.mPanels);
            this.mButtons = CollectionUtils.safeCopy(from.mButtons);
            this.mFooter = from.mFooter;
            this.mOffers = CollectionUtils.safeCopy(from.mOffers);
            this.mTopoRegion = from.mTopoRegion;
            this.mRegion = from.mRegion;
        }

        private Carousel build() {
            return new Carousel(this);
        }

        @JsonProperty("buttons")
        private Builder buttons(List<CarouselButton> buttons) {
            this.mButtons = buttons;
            return this;
        }

        @JsonProperty("carouselType")
        private Builder carouselType(CarouselType carouselType) {
            this.mCarouselType = carouselType;
            return this;
        }

        @JsonProperty("footer")
        private Builder footer(CarouselFooter footer) {
            this.mFooter = footer;
            return this;
        }

        @JsonProperty("offers")
        private Builder offers(List<String> offers) {
            this.mOffers = offers;
            return this;
        }

        @JsonProperty("panels")
        private Builder panels(List<KnowledgePage> panels) {
            this.mPanels = panels;
            return this;
        }

        @JsonProperty("region")
        private Builder region(String region) {
            this.mRegion = region;
            return this;
        }

        @JsonProperty("title")
        private Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("topoRegion")
        private Builder topoRegion(String topoRegion) {
            this.mTopoRegion = topoRegion;
            return this;
        }
    }

    public enum CarouselType {

        /**
         * The single constant reads from the JSON string PAYWALL and keeps the same text as its
         * raw value.
         */
        @JsonProperty("PAYWALL") PAYWALL("PAYWALL");

        public final String mRawValue;

        CarouselType(String rawValue) {
            this.mRawValue = rawValue;
        }
    }
}
