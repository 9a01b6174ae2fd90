/*
 * Holds an immutable avalanche-report snippet: a region bounding box, the report itself and a
 * teaser text on top of the common Ooi fields. Callers or Jackson fill a self-typed builder
 * through its @JsonProperty setters, build copies its fields into the snippet, and newBuilder
 * copies them back for editing. isValid needs the report as well as the inherited id, title, type
 * and point.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Report;

/**
 * Snippet for 'avalanche-report' ooi objects
 */
@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
public class AvalancheReportSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final Report mReport;
    private final String mTeaserText;

    /**
     * super(builder) sets the inherited fields before the three avalanche fields are copied as
     * references.
     */
    public AvalancheReportSnippet(AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder) {
        super(builder);
        mBbox = builder.mBbox;
        mReport = builder.mReport;
        mTeaserText = builder.mTeaserText;
    }

    /**
     * Creates a builder instance for an avalanche report snippet
     */
    @SuppressWarnings("rawtypes")
    public static AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder() {
        return new Builder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(OoiSnippetAction action) {
        // Passing this selects the handle overload for AvalancheReportSnippet, so the action runs
        // its code for this type.
        action.handle(this);
    }

    /**
     * The region as bounding box
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * The actual avalanche report
     */
    public Report getReport() {
        return mReport;
    }

    /**
     * The teaser text
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public boolean isValid() {
        // Unlike the common checks, the report is required: a snippet built without calling report
        // stays invalid even with id, title, type and point set.
        return getId() != null && getTitle() != null && getType() != null && getPoint() != null
                && mReport != null;
    }

    @Override
    public AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> newBuilder() {
        // The new builder holds this snippet's bounding box, report and teaser text, so only the
        // fields changed afterwards differ.
        return new Builder(this);
    }

    /**
     * Builder for an {@link AvalancheReportSnippet}
     */
    public static abstract class AvalancheRegionBaseBuilder<T extends AvalancheRegionBaseBuilder<T, V>, V extends AvalancheReportSnippet>
            extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        /**
         * Protected, unlike the other two fields, so subclass builders can read or set the report
         * directly.
         */
        protected Report mReport;
        private String mTeaserText;

        public AvalancheRegionBaseBuilder() {
            // The type is fixed to AVALANCHE_REPORT here so every fresh or Jackson-created builder
            // carries it.
            type(OoiType.AVALANCHE_REPORT);
        }

        public AvalancheRegionBaseBuilder(AvalancheReportSnippet snippet) {
            super(snippet);
            mBbox = snippet.mBbox;
            mReport = snippet.mReport;
            mTeaserText = snippet.mTeaserText;
        }

        /**
         * Sets the region as {@link BoundingBox}
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return self();
        }

        /**
         * Sets the actual report
         */
        @JsonProperty("report")
        public T report(Report report) {
            this.mReport = report;
            // Passing null here makes any snippet built afterwards fail isValid.
            return self();
        }

        /**
         * Sets the teaser text
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

    }

    /**
     * Concrete builder for the avalanche report snippet
     */
    public static final class Builder extends AvalancheRegionBaseBuilder<Builder, AvalancheReportSnippet> {

        /**
         * The implicit super() call sets the avalanche report type.
         */
        public Builder() {
            // Nothing here
        }

        public Builder(AvalancheReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public AvalancheReportSnippet build() {
            // Each call returns a new snippet; the builder keeps its values and can be reused.
            return new AvalancheReportSnippet(this);
        }

    }

}
