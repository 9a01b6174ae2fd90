/*
 * Holds an immutable accessibility-report snippet: a certification plus four impairment values on
 * top of the common fields inherited from Ooi. Values reach it only through a self-typed builder,
 * either filled by callers or by Jackson, which calls the Builder's @JsonProperty setters and then
 * build. The snippet constructor copies each builder field once, and newBuilder copies them back,
 * so a snippet is changed by copying it into a builder, editing and building again. apply hands
 * the snippet to an OoiSnippetAction so the caller's handler for this exact type runs.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.objects.ooi.Impairment;

/**
 * Snippet for 'accessibility-report' Ooi objects
 */
@JsonDeserialize(builder = AccessibilityReportSnippet.Builder.class)
public class AccessibilityReportSnippet extends Ooi {

    private final Certified mCertified;
    private final Impairment mWalkingDisability;
    private final Impairment mHearingImpairment;
    private final Impairment mVisualImpairment;
    private final Impairment mCognitiveDisability;

    /**
     * super(builder) must run first so the inherited fields are set; the five fields below are
     * then copied as references from the builder, so later builder changes do not reach this
     * snippet.
     */
    public AccessibilityReportSnippet(AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder) {
        super(builder);
        mCertified = builder.mCertified;
        mWalkingDisability = builder.mWalkingDisability;
        mHearingImpairment = builder.mHearingImpairment;
        mVisualImpairment = builder.mVisualImpairment;
        mCognitiveDisability = builder.mCognitiveDisability;
    }

    /**
     * Creates a builder instance for an accessibility report snippet
     *
     * @return An {@link AccessibilityReportBaseBuilder}
     */
    @SuppressWarnings("rawtypes")
    public static AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> builder() {
        // Returns the concrete Builder under the generic base type, so callers can chain setters
        // and call build without naming Builder.
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passing this picks the handle overload for AccessibilityReportSnippet at compile time,
        // which is how the action tells snippet types apart.
        action.handle(this);
    }

    /**
     * The certification
     */
    public Certified getCertified() {
        return mCertified;
    }

    /**
     * Cognitive disability
     */
    public Impairment getCognitiveDisability() {
        return mCognitiveDisability;
    }

    /**
     * The hearing impairment
     */
    public Impairment getHearingImpairment() {
        return mHearingImpairment;
    }

    /**
     * The visual impairment
     */
    public Impairment getVisualImpairment() {
        return mVisualImpairment;
    }

    /**
     * The walking disability
     */
    public Impairment getWalkingDisability() {
        return mWalkingDisability;
    }

    @Override
    public boolean isValid() {
        // Only the inherited id, title, type and point are required; a snippet whose certification
        // and all four impairments are null is still valid.
        return getId() != null && getTitle() != null && getType() != null && getPoint() != null;
    }

    @Override
    public AccessibilityReportBaseBuilder<?, ? extends AccessibilityReportSnippet> newBuilder() {
        // The builder starts with this snippet's values, so building it at once gives an equal
        // copy.
        return new Builder(this);
    }

    /**
     * Builder for an {@link AccessibilityReportSnippet}
     */
    public static abstract class AccessibilityReportBaseBuilder<T extends AccessibilityReportBaseBuilder<T, V>, V extends AccessibilityReportSnippet>
            extends OoiBaseBuilder<T, V> {

        /**
         * All five stay null until a setter is called, and build accepts null for each.
         */
        private Certified mCertified;
        private Impairment mWalkingDisability;
        private Impairment mHearingImpairment;
        private Impairment mVisualImpairment;
        private Impairment mCognitiveDisability;

        public AccessibilityReportBaseBuilder() {
            // Setting the type here means a builder made by builder() or by Jackson already
            // carries ACCESSIBILITY_REPORT before any setter runs.
            type(OoiType.ACCESSIBILITY_REPORT);
        }

        public AccessibilityReportBaseBuilder(AccessibilityReportSnippet snippet) {
            // The type is not set again here; whatever super(snippet) carries over from the
            // snippet stands.
            super(snippet);
            mCertified = snippet.mCertified;
            mWalkingDisability = snippet.mWalkingDisability;
            mHearingImpairment = snippet.mHearingImpairment;
            mVisualImpairment = snippet.mVisualImpairment;
            mCognitiveDisability = snippet.mCognitiveDisability;
        }

        /**
         * Sets the {@link Certified}
         */
        @JsonProperty("certified")
        public T certified(Certified certified) {
            this.mCertified = certified;
            // Returning self() rather than this keeps the subclass type T, so chained calls on a
            // subclass builder still reach its own setters.
            return self();
        }

        /**
         * Sets the cognitive disability
         */
        @JsonProperty("cognitiveDisability")
        public T cognitiveDisability(Impairment cognitiveDisability) {
            this.mCognitiveDisability = cognitiveDisability;
            return self();
        }

        /**
         * Sets the hearing impairment
         */
        @JsonProperty("hearingImpairment")
        public T hearingImpairment(Impairment hearingImpairment) {
            this.mHearingImpairment = hearingImpairment;
            return self();
        }

        /**
         * Sets the visual impairment
         */
        @JsonProperty("visualImpairment")
        public T visualImpairment(Impairment visualImpairment) {
            this.mVisualImpairment = visualImpairment;
            return self();
        }

        /**
         * Sets the walking disability
         */
        @JsonProperty("walkingDisability")
        public T walkingDisability(Impairment walkingDisability) {
            this.mWalkingDisability = walkingDisability;
            return self();
        }

    }

    /**
     * Concrete builder for the accessibility report snippet
     */
    public static final class Builder extends AccessibilityReportBaseBuilder<Builder, AccessibilityReportSnippet> {

        /**
         * The implicit super() call runs the base constructor, which sets the report type.
         */
        public Builder() {
            // Nothing here
        }

        public Builder(AccessibilityReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            // Gives the base builder's setters their concrete return type.
            return this;
        }

        @Override
        public AccessibilityReportSnippet build() {
            // Each call makes a new snippet, so one builder can build several independent
            // snippets.
            return new AccessibilityReportSnippet(this);
        }

    }

}
