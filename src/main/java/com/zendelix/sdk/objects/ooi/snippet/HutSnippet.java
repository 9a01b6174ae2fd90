/*
 * Holds the hut form of an Ooi snippet (tag properties and seals, price info, open state and
 * times, a bed count, labels and a notification distance) as final fields built from a self-typed
 * builder that Jackson uses for JSON input. The HutBaseBuilder setters store values, build() hands
 * the builder to the HutSnippet constructor, and that constructor reads each value back through
 * the builder's static readers, passing the collections through CollectionUtils.safeCopy and
 * defaulting the open state. newBuilder() runs the path backwards, seeding a Builder from a
 * snippet's static readers so a changed copy can be built. apply() dispatches to an
 * OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = HutSnippet.Builder.class)
public class HutSnippet extends Ooi {

    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    private final PriceInfo mPriceInfo;
    private final OpenState mOpenState;
    /**
     * Bed count and notification distance are primitives, so a builder that never set them gives 0
     * and 0.0; a bed count of 0 therefore means either zero beds or no value given.
     */
    private final int mBedCount;
    private final OpenTimes mOpenTimes;
    private final double mNotificationDistance;
    private final Set<Label> mLabels;

    /**
     * Returns a new builder.
     *
     * @see HutBaseBuilder
     */
    public static HutBaseBuilder<?, ? extends HutSnippet> builder() {
        return new HutSnippet.Builder();
    }

    public HutSnippet(HutBaseBuilder<?, ? extends HutSnippet> builder) {
        // The Ooi part is filled from the same builder before the hut fields are read.
        super(builder);
        // The properties and seals go through CollectionUtils.safeCopy, as the labels do,
        // so they are passed through the copy step.
        this.mProperties = CollectionUtils.safeCopy(HutBaseBuilder.readProperties(builder));
        this.mSeals = CollectionUtils.safeCopy(HutBaseBuilder.readSeals(builder));
        this.mPriceInfo = HutBaseBuilder.readPriceInfo(builder);
        // A missing open state becomes OpenState.UNKNOWN: openState(null), or no call at all,
        // gives getOpenState() == UNKNOWN, while openState(X) gives X, so getOpenState() never
        // returns null.
        this.mOpenState = (HutBaseBuilder.readOpenState(builder) != null) ? HutBaseBuilder.readOpenState(builder) : OpenState.UNKNOWN;
        // Stored without a range check, so a negative value given to the builder is kept.
        this.mBedCount = HutBaseBuilder.readBedCount(builder);
        // Open times and price info get no default and stay null when absent.
        this.mOpenTimes = HutBaseBuilder.readOpenTimes(builder);
        this.mNotificationDistance = HutBaseBuilder.readNotificationDistance(builder);
        this.mLabels = CollectionUtils.safeCopy(HutBaseBuilder.readLabels(builder));
    }

    /**
     * The static readers let HutBaseBuilder(HutSnippet) get at each private field when it seeds a
     * copy builder.
     */
    public static int readBedCount(HutSnippet hutSnippet) {
        return hutSnippet.mBedCount;
    }

    public static Set readLabels(HutSnippet hutSnippet) {
        return hutSnippet.mLabels;
    }

    public static double readNotificationDistance(HutSnippet hutSnippet) {
        return hutSnippet.mNotificationDistance;
    }

    public static OpenState readOpenState(HutSnippet hutSnippet) {
        return hutSnippet.mOpenState;
    }

    public static OpenTimes readOpenTimes(HutSnippet hutSnippet) {
        return hutSnippet.mOpenTimes;
    }

    public static PriceInfo readPriceInfo(HutSnippet hutSnippet) {
        return hutSnippet.mPriceInfo;
    }

    public static List readProperties(HutSnippet hutSnippet) {
        return hutSnippet.mProperties;
    }

    public static List readSeals(HutSnippet hutSnippet) {
        return hutSnippet.mSeals;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passing this as HutSnippet selects the handle overload for huts at compile time.
        ooiSnippetAction.handle(this);
    }

    public int getBedCount() {
        return mBedCount;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    public List<Tag> getSeals() {
        return mSeals;
    }

    public boolean hasLabel(Label label) {
        // False when the snippet holds no label set, instead of throwing.
        return this.mLabels != null && this.mLabels.contains(label);
    }

    @Override
    public HutBaseBuilder<?, ? extends HutSnippet> newBuilder() {
        // The returned builder starts with this snippet's values; build() on it gives a separate
        // snippet and leaves this one's final fields as they are.
        return new HutSnippet.Builder(this);
    }

    public static final class Builder extends HutBaseBuilder<Builder, HutSnippet> {
        public Builder() {
        }

        public Builder(HutSnippet bean) {
            super(bean);
        }

        @Override
        public Builder self() {
            // Returns this as the concrete type so inherited setters keep returning Builder when
            // chained.
            return this;
        }

        @Override
        public HutSnippet build() {
            return new HutSnippet(this);
        }
    }

    /**
     * Base builder for {@link HutSnippet}s.
     */
    @SuppressWarnings("unchecked")
    public abstract static class HutBaseBuilder<T extends HutBaseBuilder<T, V>, V extends HutSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        /**
         * T is the concrete builder that every setter returns through self(), and V is the snippet
         * type build() produces, so subclasses keep fluent chaining.
         */
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private PriceInfo mPriceInfo;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private int mBedCount;
        private double mNotificationDistance;
        private Set<Label> mLabels;

        public static int readBedCount(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mBedCount;
        }

        public static Set readLabels(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mLabels;
        }

        public static double readNotificationDistance(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mNotificationDistance;
        }

        public static OpenState readOpenState(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mOpenState;
        }

        public static OpenTimes readOpenTimes(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mOpenTimes;
        }

        public static PriceInfo readPriceInfo(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mPriceInfo;
        }

        public static List readProperties(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mProperties;
        }

        public static List readSeals(HutBaseBuilder hutBaseBuilder) {
            return hutBaseBuilder.mSeals;
        }

        /**
         * Sets the ${link bedCount}.
         *
         * @return the builder
         */
        @JsonProperty("bedCount")
        public T bedCount(int mBedCount) {
            // No range check here or in the snippet constructor.
            this.mBedCount = mBedCount;
            return self();
        }

        /**
         * Sets the ${link labels}.
         *
         * @return the builder
         */
        @JsonProperty("labels")
        public T labels(Set<Label> mLabels) {
            this.mLabels = mLabels;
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

        /**
         * Sets the ${link openState}.
         *
         * @return the builder
         */
        @JsonProperty("openState")
        public T openState(OpenState mOpenState) {
            // Null is accepted and becomes UNKNOWN only when build() runs the snippet constructor.
            this.mOpenState = mOpenState;
            return self();
        }

        /**
         * Sets the ${link openTimes}.
         *
         * @return the builder
         */
        @JsonProperty("openTimes")
        public T openTimes(OpenTimes mOpenTimes) {
            this.mOpenTimes = mOpenTimes;
            return self();
        }

        /**
         * Sets the ${link priceInfo}.
         *
         * @return the builder
         */
        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo mPriceInfo) {
            this.mPriceInfo = mPriceInfo;
            return self();
        }

        /**
         * Sets the ${link properties}.
         *
         * @return the builder
         */
        @JsonProperty("properties")
        public T properties(List<Tag> mProperties) {
            this.mProperties = mProperties;
            return self();
        }

        /**
         * Sets the ${link seals}.
         *
         * @return the builder
         */
        @JsonProperty("seals")
        public T seals(List<Tag> mSeals) {
            // Keeps the caller's list reference until build(), where it passes through safeCopy.
            this.mSeals = mSeals;
            return self();
        }

        public HutBaseBuilder() {
            // Presets the type, so a builder from builder() or from Jackson already carries HUT.
            type(OoiType.HUT);
        }

        public HutBaseBuilder(HutSnippet bean) {
            // The type is not set again here; it is whatever super(bean) takes from the source
            // snippet.
            super(bean);

            this.mProperties = CollectionUtils.safeCopy(HutSnippet.readProperties(bean));
            this.mSeals = CollectionUtils.safeCopy(HutSnippet.readSeals(bean));
            this.mPriceInfo = HutSnippet.readPriceInfo(bean);
            // The snippet constructor has already replaced a null open state, so a builder seeded
            // from a snippet holds UNKNOWN here, not null.
            this.mOpenState = HutSnippet.readOpenState(bean);
            this.mOpenTimes = HutSnippet.readOpenTimes(bean);

            this.mBedCount = HutSnippet.readBedCount(bean);
            this.mNotificationDistance = HutSnippet.readNotificationDistance(bean);
            // All three collections pass through safeCopy on their way into the builder and again
            // at build(), so the builder and each snippet built from it go through their own copy
            // step.
            this.mLabels = CollectionUtils.safeCopy(HutSnippet.readLabels(bean));
        }
    }
}
