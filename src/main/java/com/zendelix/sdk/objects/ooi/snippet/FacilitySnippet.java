/*
 * Holds the facility form of an Ooi snippet as final fields, filled from a self-typed builder that
 * Jackson also uses to read JSON. Building runs one way: the FacilityBaseBuilder setters store
 * values, build() hands the builder to the FacilitySnippet constructor, and that constructor pulls
 * each value back through the builder's static read methods. newBuilder() runs the other way,
 * seeding a fresh Builder from an existing snippet through the snippet's own static readers, so a
 * changed copy is built instead of the snippet being altered. apply() routes the snippet to an
 * OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends Ooi {

    private final String mDayOfInspection;
    private final String mLocationNumber;
    private final String mLocationLabel;
    /**
     * Primitive fields take Java defaults when the builder never set them: mHasOpenTasks is false
     * and mNotificationDistance is 0.0.
     */
    private final boolean mHasOpenTasks;
    private final double mNotificationDistance;
    private final Set<Label> mLabels;

    /**
     * Returns a new builder.
     *
     * @see FacilityBaseBuilder
     */
    public static FacilityBaseBuilder<?, ? extends FacilitySnippet> builder() {
        // Returns the concrete Builder typed as the base builder; its no-arg constructor has
        // already set the type to FACILITY.
        return new FacilitySnippet.Builder();
    }

    public FacilitySnippet(FacilityBaseBuilder<?, ? extends FacilitySnippet> builder) {
        // The Ooi part is filled from the same builder first; the facility fields follow, each
        // read through a static reader of FacilityBaseBuilder.
        super(builder);
        this.mDayOfInspection = FacilityBaseBuilder.readDayOfInspection(builder);
        this.mLocationNumber = FacilityBaseBuilder.readLocationNumber(builder);
        this.mLocationLabel = FacilityBaseBuilder.readLocationLabel(builder);
        this.mHasOpenTasks = FacilityBaseBuilder.readHasOpenTasks(builder);
        this.mNotificationDistance = FacilityBaseBuilder.readNotificationDistance(builder);
        // Only the labels pass through CollectionUtils.safeCopy; the strings and primitives are
        // stored as read.
        this.mLabels = CollectionUtils.safeCopy(FacilityBaseBuilder.readLabels(builder));
    }

    /**
     * These static readers let FacilityBaseBuilder(FacilitySnippet) get at each private field,
     * mirroring the builder readers that the constructor above uses.
     */
    public static String readDayOfInspection(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mDayOfInspection;
    }

    public static boolean readHasOpenTasks(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mHasOpenTasks;
    }

    public static Set readLabels(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mLabels;
    }

    public static String readLocationLabel(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mLocationLabel;
    }

    public static String readLocationNumber(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mLocationNumber;
    }

    public static double readNotificationDistance(FacilitySnippet facilitySnippet) {
        return facilitySnippet.mNotificationDistance;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes this typed as FacilitySnippet, so the handle overload for facilities is picked at
        // compile time.
        ooiSnippetAction.handle(this);
    }

    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public String getLocationLabel() {
        return mLocationLabel;
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    public boolean hasLabel(Label label) {
        // Returns false instead of throwing when no label set is held.
        return this.mLabels != null && this.mLabels.contains(label);
    }

    /**
     * The annotation is needed because the method name has no get or is prefix, so Jackson would
     * not otherwise serialize this flag as hasOpenTasks.
     */
    @JsonProperty("hasOpenTasks")
    public boolean hasOpenTasks() {
        return mHasOpenTasks;
    }

    @Override
    public FacilityBaseBuilder<?, ? extends FacilitySnippet> newBuilder() {
        // Changing the returned builder and calling build() yields a new snippet; this instance's
        // final fields stay as they are.
        return new FacilitySnippet.Builder(this);
    }

    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {
        public Builder() {
        }

        public Builder(FacilitySnippet bean) {
            super(bean);
        }

        /**
         * Returns this as the concrete type so the setters inherited from the base builders keep
         * returning Builder when chained.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public FacilitySnippet build() {
            return new FacilitySnippet(this);
        }
    }

    /**
     * Base builder for {@link FacilitySnippet}s.
     */
    @SuppressWarnings("unchecked")
    public abstract static class FacilityBaseBuilder<T extends FacilityBaseBuilder<T, V>, V extends FacilitySnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        /**
         * T is the concrete builder that every setter returns through self(), and V is the snippet
         * type build() produces, so subclasses can add fields without breaking fluent chaining.
         */
        private String mDayOfInspection;
        private String mLocationNumber;
        private String mLocationLabel;
        private boolean mHasOpenTasks;
        private double mNotificationDistance;
        private Set<Label> mLabels;

        public static String readDayOfInspection(FacilityBaseBuilder builder) {
            return builder.mDayOfInspection;
        }

        public static boolean readHasOpenTasks(FacilityBaseBuilder builder) {
            return builder.mHasOpenTasks;
        }

        public static Set readLabels(FacilityBaseBuilder builder) {
            return builder.mLabels;
        }

        public static String readLocationLabel(FacilityBaseBuilder builder) {
            return builder.mLocationLabel;
        }

        public static String readLocationNumber(FacilityBaseBuilder builder) {
            return builder.mLocationNumber;
        }

        public static double readNotificationDistance(FacilityBaseBuilder builder) {
            return builder.mNotificationDistance;
        }

        /**
         * Sets the ${link dayOfInspection}.
         *
         * @return the builder
         */
        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String mDayOfInspection) {
            // No validation is done in any setter; null strings are accepted and reach the snippet
            // unchanged.
            this.mDayOfInspection = mDayOfInspection;
            return self();
        }

        /**
         * Sets the ${link hasOpenTasks}.
         *
         * @return the builder
         */
        @JsonProperty("hasOpenTasks")
        public T hasOpenTasks(boolean mHasOpenTasks) {
            this.mHasOpenTasks = mHasOpenTasks;
            return self();
        }

        /**
         * Sets the ${link labels}.
         *
         * @return the builder
         */
        @JsonProperty("labels")
        public T labels(Set<Label> mLabels) {
            // Keeps the caller's set reference; it reaches the snippet only after passing through
            // CollectionUtils.safeCopy in the constructor.
            this.mLabels = mLabels;
            return self();
        }

        /**
         * Sets the ${link locationLabel}.
         *
         * @return the builder
         */
        @JsonProperty("locationLabel")
        public T locationLabel(String mLocationLabel) {
            this.mLocationLabel = mLocationLabel;
            return self();
        }

        /**
         * Sets the ${link locationNumber}.
         *
         * @return the builder
         */
        @JsonProperty("locationNumber")
        public T locationNumber(String mLocationNumber) {
            this.mLocationNumber = mLocationNumber;
            return self();
        }

        /**
         * Sets the ${link notificationDistance}.
         *
         * @return the builder
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double mNotificationDistance) {
            this.mNotificationDistance = mNotificationDistance;
            return self();
        }

        public FacilityBaseBuilder() {
            // Presets the type, so a builder from builder() or from Jackson already carries
            // FACILITY without the caller setting it.
            type(OoiType.FACILITY);
        }

        public FacilityBaseBuilder(FacilitySnippet bean) {
            // This constructor does not call type(FACILITY) itself; the type is whatever
            // super(bean) takes from the source snippet.
            super(bean);

            this.mDayOfInspection = FacilitySnippet.readDayOfInspection(bean);
            this.mLocationNumber = FacilitySnippet.readLocationNumber(bean);
            this.mLocationLabel = FacilitySnippet.readLocationLabel(bean);
            this.mHasOpenTasks = FacilitySnippet.readHasOpenTasks(bean);
            this.mNotificationDistance = FacilitySnippet.readNotificationDistance(bean);
            // The labels pass through safeCopy here as well as in the snippet constructor, so the
            // builder and each snippet built from it go through their own copy step.
            this.mLabels = CollectionUtils.safeCopy(FacilitySnippet.readLabels(bean));
        }
    }
}
