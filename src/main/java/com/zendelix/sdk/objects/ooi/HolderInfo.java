package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Contains information about the holder.
 */
@JsonDeserialize(builder = HolderInfo.Builder.class)
public class HolderInfo {

    private final Source mAlpineClub;

    private final Source mSection;

    /**
     * Returns an object which contains information about the alpine club.
     *
     * @return A {@link Source} object or {@code null}.
     */
    public Source getAlpineClub() {
        return mAlpineClub;
    }

    /**
     * Returns an object which contains information about the club's section.
     *
     * @return A {@link Source} object or {@code null}.
     */
    public Source getSection() {
        return mSection;
    }

    /**
     * Both sources may stay null. Nothing here requires a club or a section.
     */
    private HolderInfo(final Builder builder) {
        mAlpineClub = builder.mAlpineClub;
        mSection = builder.mSection;
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>HolderInfo</code> object.
     */
    public static class Builder {

        private Source mAlpineClub;

        private Source mSection;

        public Builder() {
        }

        /**
         * The Source objects are shared by reference with the original, not copied.
         */
        public Builder(final HolderInfo source) {
            this.mAlpineClub = source.mAlpineClub;
            this.mSection = source.mSection;
        }

        public HolderInfo build() {
            return new HolderInfo(this);
        }

        /**
         * @param alpineClub An object which contains information about the alpine club.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("alpineClub")
        public Builder alpineClub(final Source alpineClub) {
            this.mAlpineClub = alpineClub;
            return this;
        }

        /**
         * @param section An object which contains information about the club's section.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("section")
        public Builder section(final Source section) {
            this.mSection = section;
            return this;
        }
    }
}
