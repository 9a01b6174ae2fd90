/*
 * Carries lift counts for an area: an overall total and open count plus a total and an open count
 * for each of six lift kinds, namely railway, cabin, gondola, chair, drag and conveyor belt.
 * Jackson fills the nested Builder from JSON keys such as total, open, railwayTotal and chairOpen,
 * and build() copies all fourteen values into final fields. newBuilder() goes the other way,
 * seeding a builder from an instance so one count can change while the rest are kept. No check
 * ties the totals to the per-kind figures or the open counts to the totals.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Information about lifts and their total and open counts.
 */
@JsonDeserialize(builder = LiftsInfo.Builder.class)
public class LiftsInfo {
    /**
     * Counts are primitive ints, so a key missing from the JSON leaves 0 rather than null, and a
     * reader cannot tell an absent count from a real zero.
     */
    private final int mTotal;
    private final int mOpen;
    /**
     * Per-kind totals follow, then per-kind open counts in the same order of kinds.
     */
    private final int mRailwayTotal;
    private final int mCabinTotal;
    private final int mGondolaTotal;
    private final int mChairTotal;
    private final int mDragTotal;
    private final int mConveyorBeltTotal;
    /**
     * Open counts by kind; for example, with chairTotal 5 and chairOpen 3 two chair lifts are
     * closed, though nothing here computes that difference.
     */
    private final int mRailwayOpen;
    private final int mCabinOpen;
    private final int mGondolaOpen;
    private final int mChairOpen;
    private final int mDragOpen;
    private final int mConveyorBeltOpen;

    /**
     * Mutable holder for the fourteen counts; every setter stores its argument and returns this so
     * calls chain, and an unset count stays at the int default 0.
     */
    public static final class Builder {
        private int mTotal;
        private int mOpen;
        private int mRailwayTotal;
        private int mCabinTotal;
        private int mGondolaTotal;
        private int mChairTotal;
        private int mDragTotal;
        private int mConveyorBeltTotal;
        private int mRailwayOpen;
        private int mCabinOpen;
        private int mGondolaOpen;
        private int mChairOpen;
        private int mDragOpen;
        private int mConveyorBeltOpen;

        public Builder() {
        }

        /**
         * Copies each count from an existing instance, field for field in declaration order, so
         * build() on an unchanged builder yields the same fourteen values.
         */
        public Builder(LiftsInfo liftsInfo) {
            mTotal = extractTotal(liftsInfo);
            mOpen = extractOpen(liftsInfo);
            mRailwayTotal = extractRailwayTotal(liftsInfo);
            mCabinTotal = extractCabinTotal(liftsInfo);
            mGondolaTotal = extractGondolaTotal(liftsInfo);
            mChairTotal = extractChairTotal(liftsInfo);
            mDragTotal = extractDragTotal(liftsInfo);
            mConveyorBeltTotal = extractConveyorBeltTotal(liftsInfo);
            mRailwayOpen = extractRailwayOpen(liftsInfo);
            mCabinOpen = extractCabinOpen(liftsInfo);
            mGondolaOpen = extractGondolaOpen(liftsInfo);
            mChairOpen = extractChairOpen(liftsInfo);
            mDragOpen = extractDragOpen(liftsInfo);
            mConveyorBeltOpen = extractConveyorBeltOpen(liftsInfo);
        }

        /**
         * Values are stored as given, so negative numbers or an open count above its total pass
         * through unchanged.
         */
        @JsonProperty("total")
        public Builder total(int total) {
            this.mTotal = total;
            return this;
        }

        /**
         * The overall open count has its own JSON key, open, and is not summed from the
         * kind-specific open setters below.
         */
        @JsonProperty("open")
        public Builder open(int open) {
            this.mOpen = open;
            return this;
        }

        @JsonProperty("railwayTotal")
        public Builder railwayTotal(int railwayTotal) {
            this.mRailwayTotal = railwayTotal;
            return this;
        }

        @JsonProperty("cabinTotal")
        public Builder cabinTotal(int cabinTotal) {
            this.mCabinTotal = cabinTotal;
            return this;
        }

        @JsonProperty("gondolaTotal")
        public Builder gondolaTotal(int gondolaTotal) {
            this.mGondolaTotal = gondolaTotal;
            return this;
        }

        @JsonProperty("chairTotal")
        public Builder chairTotal(int chairTotal) {
            this.mChairTotal = chairTotal;
            return this;
        }

        @JsonProperty("dragTotal")
        public Builder dragTotal(int dragTotal) {
            this.mDragTotal = dragTotal;
            return this;
        }

        @JsonProperty("conveyorBeltTotal")
        public Builder conveyorBeltTotal(int conveyorBeltTotal) {
            this.mConveyorBeltTotal = conveyorBeltTotal;
            return this;
        }

        /**
         * Setters for open counts by kind, keyed railwayOpen through conveyorBeltOpen.
         */
        @JsonProperty("railwayOpen")
        public Builder railwayOpen(int railwayOpen) {
            this.mRailwayOpen = railwayOpen;
            return this;
        }

        @JsonProperty("cabinOpen")
        public Builder cabinOpen(int cabinOpen) {
            this.mCabinOpen = cabinOpen;
            return this;
        }

        @JsonProperty("gondolaOpen")
        public Builder gondolaOpen(int gondolaOpen) {
            this.mGondolaOpen = gondolaOpen;
            return this;
        }

        @JsonProperty("chairOpen")
        public Builder chairOpen(int chairOpen) {
            this.mChairOpen = chairOpen;
            return this;
        }

        @JsonProperty("dragOpen")
        public Builder dragOpen(int dragOpen) {
            this.mDragOpen = dragOpen;
            return this;
        }

        @JsonProperty("conveyorBeltOpen")
        public Builder conveyorBeltOpen(int conveyorBeltOpen) {
            this.mConveyorBeltOpen = conveyorBeltOpen;
            return this;
        }

        /**
         * Each call makes a new LiftsInfo from the builder's current counts, so one builder can
         * produce several instances.
         */
        public LiftsInfo build() {
            return new LiftsInfo(this);
        }
    }

    /**
     * Private, so instances come only from Builder.build(); it reads the builder through the
     * extract helpers rather than its fields directly.
     */
    private LiftsInfo(Builder builder) {
        mTotal = extractTotal(builder);
        mOpen = extractOpen(builder);
        mRailwayTotal = extractRailwayTotal(builder);
        mCabinTotal = extractCabinTotal(builder);
        mGondolaTotal = extractGondolaTotal(builder);
        mChairTotal = extractChairTotal(builder);
        mDragTotal = extractDragTotal(builder);
        mConveyorBeltTotal = extractConveyorBeltTotal(builder);
        mRailwayOpen = extractRailwayOpen(builder);
        mCabinOpen = extractCabinOpen(builder);
        mGondolaOpen = extractGondolaOpen(builder);
        mChairOpen = extractChairOpen(builder);
        mDragOpen = extractDragOpen(builder);
        mConveyorBeltOpen = extractConveyorBeltOpen(builder);
    }

    /**
     * These getters return the stored counts; getTotal() and getOpen() are separate values from
     * the JSON, not sums of the per-kind getters.
     */
    public int getTotal() {
        return mTotal;
    }

    public int getOpen() {
        return mOpen;
    }

    public int getRailwayTotal() {
        return mRailwayTotal;
    }

    public int getCabinTotal() {
        return mCabinTotal;
    }

    public int getGondolaTotal() {
        return mGondolaTotal;
    }

    public int getChairTotal() {
        return mChairTotal;
    }

    public int getDragTotal() {
        return mDragTotal;
    }

    public int getConveyorBeltTotal() {
        return mConveyorBeltTotal;
    }

    /**
     * Open-count getters by kind, returning 0 for any kind absent from the JSON.
     */
    public int getRailwayOpen() {
        return mRailwayOpen;
    }

    public int getCabinOpen() {
        return mCabinOpen;
    }

    public int getGondolaOpen() {
        return mGondolaOpen;
    }

    public int getChairOpen() {
        return mChairOpen;
    }

    public int getDragOpen() {
        return mDragOpen;
    }

    public int getConveyorBeltOpen() {
        return mConveyorBeltOpen;
    }

    /**
     * Returns a builder holding this object's counts; changing it does not affect this instance,
     * since ints are copied by value.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Each count has a pair of static helpers, one reading a Builder and one reading a LiftsInfo;
     * the private constructor uses the first of each pair and the builder's copy constructor the
     * second.
     */
    private static int extractTotal(Builder builder) {
        return builder.mTotal;
    }

    private static int extractTotal(LiftsInfo object) {
        return object.mTotal;
    }

    private static int extractOpen(Builder builder) {
        return builder.mOpen;
    }

    private static int extractOpen(LiftsInfo object) {
        return object.mOpen;
    }

    private static int extractRailwayTotal(Builder builder) {
        return builder.mRailwayTotal;
    }

    private static int extractRailwayTotal(LiftsInfo object) {
        return object.mRailwayTotal;
    }

    private static int extractCabinTotal(Builder builder) {
        return builder.mCabinTotal;
    }

    private static int extractCabinTotal(LiftsInfo object) {
        return object.mCabinTotal;
    }

    private static int extractGondolaTotal(Builder builder) {
        return builder.mGondolaTotal;
    }

    private static int extractGondolaTotal(LiftsInfo object) {
        return object.mGondolaTotal;
    }

    private static int extractChairTotal(Builder builder) {
        return builder.mChairTotal;
    }

    private static int extractChairTotal(LiftsInfo object) {
        return object.mChairTotal;
    }

    private static int extractDragTotal(Builder builder) {
        return builder.mDragTotal;
    }

    private static int extractDragTotal(LiftsInfo object) {
        return object.mDragTotal;
    }

    private static int extractConveyorBeltTotal(Builder builder) {
        return builder.mConveyorBeltTotal;
    }

    private static int extractConveyorBeltTotal(LiftsInfo object) {
        return object.mConveyorBeltTotal;
    }

    /**
     * The open-count helpers mirror the total helpers above, in the same order of kinds.
     */
    private static int extractRailwayOpen(Builder builder) {
        return builder.mRailwayOpen;
    }

    private static int extractRailwayOpen(LiftsInfo object) {
        return object.mRailwayOpen;
    }

    private static int extractCabinOpen(Builder builder) {
        return builder.mCabinOpen;
    }

    private static int extractCabinOpen(LiftsInfo object) {
        return object.mCabinOpen;
    }

    private static int extractGondolaOpen(Builder builder) {
        return builder.mGondolaOpen;
    }

    private static int extractGondolaOpen(LiftsInfo object) {
        return object.mGondolaOpen;
    }

    private static int extractChairOpen(Builder builder) {
        return builder.mChairOpen;
    }

    private static int extractChairOpen(LiftsInfo object) {
        return object.mChairOpen;
    }

    private static int extractDragOpen(Builder builder) {
        return builder.mDragOpen;
    }

    private static int extractDragOpen(LiftsInfo object) {
        return object.mDragOpen;
    }

    private static int extractConveyorBeltOpen(Builder builder) {
        return builder.mConveyorBeltOpen;
    }

    private static int extractConveyorBeltOpen(LiftsInfo object) {
        return object.mConveyorBeltOpen;
    }

    /**
     * Same as new Builder(), so all fourteen counts start at 0.
     */
    public static Builder builder() {
        return new Builder();
    }
}
