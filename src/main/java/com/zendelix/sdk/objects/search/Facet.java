/*
 * Immutable group of facet items tagged with a facet type, built by Jackson through Builder. The
 * item list goes through CollectionUtils.safeCopy in two places: when a Builder is seeded from an
 * existing Facet, and when build creates the Facet. Both constructors move values through the
 * static typeOf and itemsOf accessors.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
@JsonDeserialize(builder = Facet.Builder.class)
public class Facet {

    private final Type mType;
    private final List<FacetItem> mItems;

    // The JSON value "m_categories" maps to OOIS and "categories" maps to CATEGORIES. mRawValue
    // holds the same wire string, for code that needs it without going through Jackson.
    public enum Type {
        @JsonProperty("m_categories")OOIS("m_categories"),
        @JsonProperty("categories")CATEGORIES("categories");

        public final String mRawValue;

        Type(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static List itemsOf(Facet facet) {
        return facet.mItems;
    }

    public static Type typeOf(Facet facet) {
        return facet.mType;
    }

    public static final class Builder {
        private Type mType;
        private List<FacetItem> mItems;

        public Builder() {
        }

        public Builder(Facet original) {
            this.mType = Facet.typeOf(original);
            this.mItems = CollectionUtils.safeCopy(Facet.itemsOf(original));
        }

        public static List itemsOf(Builder builder) {
            return builder.mItems;
        }

        public static Type typeOf(Builder builder) {
            return builder.mType;
        }

        /**
         * No setter is required before building, so a Facet built from a fresh Builder has a null
         * type.
         */
        public Facet build() {
            return new Facet(this);
        }

        @JsonProperty("items")
        public Builder items(List<FacetItem> items) {
            this.mItems = items;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }
    }

    private Facet(Builder builder) {
        mType = Builder.typeOf(builder);
        mItems = CollectionUtils.safeCopy(Builder.itemsOf(builder));
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public List<FacetItem> getItems() {
        return this.mItems;
    }

    public Type getType() {
        return this.mType;
    }

}
