package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The way type info class, containing the waytypes and their legend.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<WaytypeLegendEntry> mLegend;
    private final List<Element> mElements;

    /**
     * Copies both lists so later changes to the builder's lists do not reach this instance.
     */
    private WayTypeInfo(Builder builder) {
        mLegend = CollectionUtils.safeCopy(builder.mLegend);
        mElements = CollectionUtils.safeCopy(builder.mElements);
    }

    /**
     * The waytypes list.
     */
    public List<Element> getElements() {
        return mElements;
    }

    /**
     * The legend list.
     */
    public List<WaytypeLegendEntry> getLegend() {
        return mLegend;
    }

    /**
     * Returns a {@link Builder} that is pre-populated with the
     * values of the current object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns an empty {@link Builder} to be used to create a
     * {@link WayTypeInfo} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The class builder.
     */
    public static final class Builder {

        private List<WaytypeLegendEntry> mLegend;
        private List<Element> mElements;

        public Builder() {
        }

        /**
         * Copies again so edits through the new builder leave the source instance unchanged.
         */
        public Builder(WayTypeInfo info) {
            mLegend = CollectionUtils.safeCopy(info.mLegend);
            mElements = CollectionUtils.safeCopy(info.mElements);
        }

        @JsonProperty("elements")
        public Builder elements(List<Element> elements) {
            // Stores the list as given; the copy happens in build().
            mElements = elements;
            return this;
        }

        @JsonProperty("legend")
        public Builder legend(List<WaytypeLegendEntry> legend) {
            mLegend = legend;
            return this;
        }

        /**
         * Returns a new {@link WayTypeInfo} instance holding
         * the values provided to this builder.
         */
        public WayTypeInfo build() {
            return new WayTypeInfo(this);
        }
    }

}
