package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * Offsets and title may be absent after parsing; callers are expected to check isValid before
 * reading them.
 */
@JsonDeserialize(builder = Element.Builder.class)
public class Element implements Validatable {

    private final Double mFrom;
    private final Double mTo;
    private final WayType mType;
    private final String mTitle;

    private Element(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mType = builder.mType;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns the start offset for this irregularity. */
    public double getFrom() {
        return mFrom;
    }

    /** Returns the type of this irregularity description. */
    public WayType getType() {
        return mType;
    }

    /** Returns a human readable title for this value. */
    public String getTitle() {
        return mTitle;
    }

    /** Returns the end offset for this irregularity. */
    public double getTo() {
        return mTo;
    }

    /**
     * Only checks presence; it does not check that from is at most to.
     */
    @Override public boolean isValid() {
        return (mType != null && mTitle != null && mFrom != null && mTo != null);
    }

    /** Returns a new builder with the values of this object. */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder(Element element) {
            mFrom = element.mFrom;
            mTo = element.mTo;
            mType = element.mType;
            mTitle = element.mTitle;
        }

        private WayType mType;
        private String mTitle;
        private Double mFrom;
        private Double mTo;

        /**
         * Set the start offset for this irregularity.
         */
        @JsonProperty("from")
        public Builder from(Double from) {
            this.mFrom = from;
            return this;
        }

        /**
         * Set the type for this irregularity description.
         */
        @JsonProperty("type")
        public Builder type(WayType type) {
            this.mType = type;
            return this;
        }

        /**
         * Set a human readable title for this value.
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Set the end offset for this irregularity.
         */
        @JsonProperty("to")
        public Builder to(Double to) {
            this.mTo = to;
            return this;
        }

        /**
         * Create a {@link Element} with the values of this builder.
         *
         * @return The resulting {@link Element}
         */
        public Element build() {
            return new Element(this);
        }
    }
}
