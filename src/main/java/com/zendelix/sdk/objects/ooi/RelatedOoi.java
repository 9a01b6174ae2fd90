/*
 * Describes a referenced object by title, type, category, point and labels, on top of the id data
 * that IdObject manages. Its Builder extends IdObject.BaseBuilder. Both the copy constructor and
 * the private constructor call super(...) first, so the base part is filled before the fields
 * declared here. Jackson deserializes through this Builder, as the class annotation directs.
 * isValid adds a non-null type requirement to the base class check.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = RelatedOoi.Builder.class)
public class RelatedOoi extends IdObject {

    private final String mTitle;
    private final OoiType mType;
    private final Category mCategory;
    private final ApiLocation mPoint;
    private final Set<Label> mLabels;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedOoi> {

        private String mTitle;
        private OoiType mType;
        private Category mCategory;
        private ApiLocation mPoint;
        private Set<Label> mLabels;

        public Builder() {
        }

        /**
         * Copies the base part through super(ooi), then the fields declared here; labels go
         * through CollectionUtils.safeCopy, while the category and point references are shared
         * with the source.
         */
        public Builder(RelatedOoi ooi) {
            super(ooi);

            mTitle = ooi.mTitle;
            mType = ooi.mType;
            mCategory = ooi.mCategory;
            mPoint = ooi.mPoint;
            mLabels = CollectionUtils.safeCopy(ooi.mLabels);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType type) {
            mType = type;
            return this;
        }

        @JsonProperty("category")
        public Builder category(Category category) {
            mCategory = category;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            mPoint = point;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            mLabels = labels;
            return this;
        }

        @Override
        public RelatedOoi build() {
            return new RelatedOoi(this);
        }

        /**
         * Returns this, so that chain methods inherited from BaseBuilder yield the concrete
         * Builder and later calls to title or labels still compile.
         */
        @Override
        public Builder self() {
            return this;
        }

    }

    private RelatedOoi(Builder builder) {
        super(builder);

        mTitle = builder.mTitle;
        mType = builder.mType;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public String getTitle() {
        return mTitle;
    }

    public OoiType getType() {
        return mType;
    }

    public Category getCategory() {
        return mCategory;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public boolean hasLabel(Label label) {
        // A null label set gives false rather than an exception.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        // The && short-circuits, so the type is only checked once the base check passes; an object
        // with no type is invalid even when its id data passes.
        return super.isValid() && mType != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

}
