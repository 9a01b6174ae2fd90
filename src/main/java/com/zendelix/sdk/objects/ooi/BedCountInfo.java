/*
 * Holds four accommodation counts as plain ints, built immutably through the nested Builder that
 * Jackson uses for JSON. Nothing is validated, so negative values are kept as given. Because the
 * fields are primitive, any count missing from the JSON stays 0, and zero cannot be told apart
 * from absent. For example, JSON with only rooms set to 4 yields getRooms() 4 and 0 for the other
 * three.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * BedCountInfo
 * <p>
 * Bed count model
 */
@JsonDeserialize(builder = BedCountInfo.Builder.class)
public class BedCountInfo {

    /**
     * Each count is independent, and nothing checks one against another.
     */
    private final int mRooms;
    private final int mCommunalBunks;
    private final int mWinterRooms;
    private final int mTwinRooms;

    private BedCountInfo(Builder b) {
        mRooms = b.mRooms;
        mCommunalBunks = b.mCommunalBunks;
        mWinterRooms = b.mWinterRooms;
        mTwinRooms = b.mTwinRooms;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getCommunalBunks() {
        return mCommunalBunks;
    }

    public int getRooms() {
        return mRooms;
    }

    public int getTwinRooms() {
        return mTwinRooms;
    }

    public int getWinterRooms() {
        return mWinterRooms;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private int mRooms;
        private int mCommunalBunks;
        private int mWinterRooms;
        private int mTwinRooms;

        public Builder() {
        }

        /**
         * Copies all four counts, so newBuilder() followed by one setter changes only that count
         * in the new object.
         */
        public Builder(BedCountInfo o) {
            mRooms = o.mRooms;
            mCommunalBunks = o.mCommunalBunks;
            mWinterRooms = o.mWinterRooms;
            mTwinRooms = o.mTwinRooms;
        }

        @JsonProperty("communalBunks")
        public Builder communalBunks(int communalBunks) {
            mCommunalBunks = communalBunks;
            return this;
        }

        @JsonProperty("rooms")
        public Builder rooms(int rooms) {
            mRooms = rooms;
            return this;
        }

        @JsonProperty("twinRooms")
        public Builder twinRooms(int twinRooms) {
            mTwinRooms = twinRooms;
            return this;
        }

        @JsonProperty("winterRooms")
        public Builder winterRooms(int winterRooms) {
            mWinterRooms = winterRooms;
            return this;
        }

        public BedCountInfo build() {
            return new BedCountInfo(this);
        }
    }
}
