/*
 * Holds a region's type and title on top of IdObject's id data. The field handling sits in the
 * abstract generic RelatedRegionBaseBuilder, whose type and title setters return self(), so a
 * chain of calls keeps the concrete builder type. The final Builder supplies only build() and
 * self(). The public constructor accepts any such base builder, so a subclass with its own builder
 * can reuse it. Jackson deserializes through Builder, as the class annotation directs.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion extends IdObject {

    /**
     * Each constant reads from a lowercase single-word JSON value; for example, "mountainarea"
     * maps to MOUNTAINAREA.
     */
    public enum Type {

        @JsonProperty("commune")
        COMMUNE,

        @JsonProperty("continent")
        CONTINENT,

        @JsonProperty("country")
        COUNTRY,

        @JsonProperty("district")
        DISTRICT,

        @JsonProperty("province")
        PROVINCE,

        @JsonProperty("mountainarea")
        MOUNTAINAREA,

        @JsonProperty("protectedarea")
        PROTECTEDAREA,

        @JsonProperty("tourismarea")
        TOURISMAREA,

        @JsonProperty("customarea")
        CUSTOMAREA
    }

    private final Type mType;
    private final String mTitle;

    /**
     * The declared return type is the wildcard base builder, so callers chain type() and title()
     * and then build() to get a RelatedRegion.
     */
    public static RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder() {
        return new Builder();
    }

    /**
     * T is the concrete builder type that the setters return through self(), and V is the type
     * that build() produces.
     */
    public static abstract class RelatedRegionBaseBuilder<T extends RelatedRegionBaseBuilder<T, V>, V extends RelatedRegion> extends IdObject.BaseBuilder<T, V> {

        private Type mType;
        private String mTitle;

        public RelatedRegionBaseBuilder() {
        }

        public RelatedRegionBaseBuilder(RelatedRegion region) {
            super(region);

            mType = region.mType;
            mTitle = region.mTitle;
        }

        @JsonProperty("type")
        public T type(Type type) {
            mType = type;
            return self();
        }

        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

    }

    public static final class Builder extends RelatedRegionBaseBuilder<Builder, RelatedRegion> {

        public Builder() {
        }

        public Builder(RelatedRegion region) {
            super(region);
        }

        @Override
        public RelatedRegion build() {
            return new RelatedRegion(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * Reads the builder's private fields directly, which works because the builder is nested in
     * this class.
     */
    public RelatedRegion(RelatedRegionBaseBuilder<?, ? extends RelatedRegion> builder) {
        super(builder);

        mType = builder.mType;
        mTitle = builder.mTitle;
    }

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Adds no check beyond IdObject's, so a region with a null type or title can still be
        // valid.
        return super.isValid();
    }

    @Override
    public RelatedRegionBaseBuilder<?, ? extends RelatedRegion> newBuilder() {
        return new Builder(this);
    }

}
