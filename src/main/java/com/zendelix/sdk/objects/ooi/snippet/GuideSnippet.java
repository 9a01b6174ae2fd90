/*
 * Holds the guide form of an Ooi snippet (a bounding box, teaser text, a guide category and a
 * related region) as final fields built from a self-typed builder that Jackson uses for JSON
 * input. The GuidePageBaseBuilder setters store values, build() passes the builder to the
 * GuideSnippet constructor, and that constructor reads each value through the builder's static
 * readers. newBuilder() seeds a new Builder from a snippet's static readers for copy-and-change.
 * Unlike the other snippets here, it overrides isValid() with its own rule.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

@JsonDeserialize(builder = GuideSnippet.Builder.class)
public class GuideSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final String mTeaserText;
    private final Category mGuideCategory;
    private final RelatedRegion mGuideRegion;

    /**
     * Returns a new builder.
     *
     * @see GuidePageBaseBuilder
     */
    public static GuidePageBaseBuilder<?, ? extends GuideSnippet> builder() {
        return new GuideSnippet.Builder();
    }

    public GuideSnippet(GuidePageBaseBuilder<?, ? extends GuideSnippet> builder) {
        super(builder);
        // All four fields are assigned as read, with no copy step or default, so any value left
        // unset on the builder stays null.
        this.mBbox = GuidePageBaseBuilder.readBbox(builder);
        this.mTeaserText = GuidePageBaseBuilder.readTeaserText(builder);
        this.mGuideCategory = GuidePageBaseBuilder.readGuideCategory(builder);
        this.mGuideRegion = GuidePageBaseBuilder.readGuideRegion(builder);
    }

    /**
     * The static readers let GuidePageBaseBuilder(GuideSnippet) get at each private field when
     * seeding a copy builder.
     */
    public static BoundingBox readBbox(GuideSnippet guideSnippet) {
        return guideSnippet.mBbox;
    }

    public static Category readGuideCategory(GuideSnippet guideSnippet) {
        return guideSnippet.mGuideCategory;
    }

    public static RelatedRegion readGuideRegion(GuideSnippet guideSnippet) {
        return guideSnippet.mGuideRegion;
    }

    public static String readTeaserText(GuideSnippet guideSnippet) {
        return guideSnippet.mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passing this as GuideSnippet selects the handle overload for guides at compile time.
        ooiSnippetAction.handle(this);
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public Category getGuideCategory() {
        return mGuideCategory;
    }

    public RelatedRegion getGuideRegion() {
        return mGuideRegion;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public boolean isValid() {
        // Valid only when id, title and type are all non-null; the guide fields are not checked,
        // so a snippet with a null bbox, category or region still passes.
        return getId() != null && getTitle() != null && getType() != null;
    }

    @Override
    public GuidePageBaseBuilder<?, ? extends GuideSnippet> newBuilder() {
        // The returned builder starts with this snippet's values; calling build() on it gives a
        // separate snippet.
        return new GuideSnippet.Builder(this);
    }

    public static final class Builder extends GuidePageBaseBuilder<Builder, GuideSnippet> {
        public Builder() {
        }

        public Builder(GuideSnippet bean) {
            super(bean);
        }

        @Override
        public Builder self() {
            // Returns this as the concrete type so inherited setters keep returning Builder when
            // chained.
            return this;
        }

        @Override
        public GuideSnippet build() {
            return new GuideSnippet(this);
        }
    }

    /**
     * Base builder for {@link GuideSnippet}s.
     */
    @SuppressWarnings("unchecked")
    public abstract static class GuidePageBaseBuilder<T extends GuidePageBaseBuilder<T, V>, V extends GuideSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        /**
         * T is the concrete builder that every setter returns through self(), and V is the snippet
         * type produced by build().
         */
        private BoundingBox mBbox;
        private String mTeaserText;
        private Category mGuideCategory;
        private RelatedRegion mGuideRegion;

        public static BoundingBox readBbox(GuidePageBaseBuilder guidePageBaseBuilder) {
            return guidePageBaseBuilder.mBbox;
        }

        public static Category readGuideCategory(GuidePageBaseBuilder guidePageBaseBuilder) {
            return guidePageBaseBuilder.mGuideCategory;
        }

        public static RelatedRegion readGuideRegion(GuidePageBaseBuilder guidePageBaseBuilder) {
            return guidePageBaseBuilder.mGuideRegion;
        }

        public static String readTeaserText(GuidePageBaseBuilder guidePageBaseBuilder) {
            return guidePageBaseBuilder.mTeaserText;
        }

        /**
         * Sets the ${link bbox}.
         *
         * @return the builder
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox mBbox) {
            // The setters do no validation; null is stored and carried into the snippet as is.
            this.mBbox = mBbox;
            return self();
        }

        /**
         * Sets the ${link guideCategory}.
         *
         * @return the builder
         */
        @JsonProperty("guideCategory")
        public T guideCategory(Category mGuideCategory) {
            this.mGuideCategory = mGuideCategory;
            return self();
        }

        /**
         * Sets the ${link guideRegion}.
         *
         * @return the builder
         */
        @JsonProperty("guideRegion")
        public T guideRegion(RelatedRegion mGuideRegion) {
            this.mGuideRegion = mGuideRegion;
            return self();
        }

        /**
         * Sets the ${link teaserText}.
         *
         * @return the builder
         */
        @JsonProperty("teaserText")
        public T teaserText(String mTeaserText) {
            this.mTeaserText = mTeaserText;
            return self();
        }

        public GuidePageBaseBuilder() {
            // Presets the type, so a builder from builder() or from Jackson already carries GUIDE.
            type(OoiType.GUIDE);
        }

        public GuidePageBaseBuilder(GuideSnippet bean) {
            // The type is not set again here; it is whatever super(bean) takes from the source
            // snippet.
            super(bean);

            this.mBbox = GuideSnippet.readBbox(bean);
            this.mTeaserText = GuideSnippet.readTeaserText(bean);
            this.mGuideCategory = GuideSnippet.readGuideCategory(bean);
            this.mGuideRegion = GuideSnippet.readGuideRegion(bean);
        }
    }
}
