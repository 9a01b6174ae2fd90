/*
 * Immutable facet entry holding an id, an OOI type, a count and a title, built by Jackson through
 * Builder. Both constructors move values through the static accessor methods, so the builder
 * fields and the object fields stay in step. isValid lets callers drop entries that lack a title
 * or an OOI type.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = FacetItem.Builder.class)
public class FacetItem implements Validatable {

    private final String mId;
    private final OoiType mOoiType;
    private final int mCount;
    private final String mTitle;

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static int countOf(FacetItem facetItem) {
        return facetItem.mCount;
    }

    public static String idOf(FacetItem facetItem) {
        return facetItem.mId;
    }

    public static OoiType ooiTypeOf(FacetItem facetItem) {
        return facetItem.mOoiType;
    }

    public static String titleOf(FacetItem facetItem) {
        return facetItem.mTitle;
    }

    public static final class Builder {
        private String mId;
        private OoiType mOoiType;
        /**
         * -1 marks a count that was never set. A builder given only a title and an ooiType builds
         * an item whose getCount returns -1, while an explicit count(0) stays 0.
         */
        private int mCount = -1;
        private String mTitle;

        public Builder() {
        }

        /**
         * Copies all four fields, so newBuilder().build() gives an item with the same values,
         * including a -1 count.
         */
        public Builder(FacetItem original) {
            mTitle = FacetItem.titleOf(original);
            mOoiType = FacetItem.ooiTypeOf(original);
            mId = FacetItem.idOf(original);
            mCount = FacetItem.countOf(original);
        }

        public static int countOf(Builder builder) {
            return builder.mCount;
        }

        public static String idOf(Builder builder) {
            return builder.mId;
        }

        public static OoiType ooiTypeOf(Builder builder) {
            return builder.mOoiType;
        }

        public static String titleOf(Builder builder) {
            return builder.mTitle;
        }

        public FacetItem build() {
            return new FacetItem(this);
        }

        /**
         * If the JSON has no count field, this setter is never called and the -1 default remains.
         */
        @JsonProperty("count")
        public Builder count(int count) {
            mCount = count;
            return this;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("ooiType")
        public Builder ooiType(OoiType ooiType) {
            mOoiType = ooiType;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }
    }

    private FacetItem(Builder builder) {
        mId = Builder.idOf(builder);
        mOoiType = Builder.ooiTypeOf(builder);
        mCount = Builder.countOf(builder);
        mTitle = Builder.titleOf(builder);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public int getCount() {
        return mCount;
    }

    public String getId() {
        return mId;
    }

    public OoiType getOoiType() {
        return mOoiType;
    }

    public String getTitle() {
        return mTitle;
    }

    // Only the title and the OOI type are required. An item with title "Lakes", a type, a null id
    // and a count of -1 still counts as valid.
    @Override
    public boolean isValid() {
        return mTitle != null && mOoiType != null;
    }

}
