/*
 * Holds IdObject's id data plus a set of Relation values, and is deserialized by Jackson through
 * the Builder named in the class annotation. Each Relation constant is mapped to a JSON string by
 * @JsonProperty and keeps that same string in mRawValue. The relation set is passed through
 * CollectionUtils.safeCopy when copied and when built. hasRelation treats a null set as having no
 * relations.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = RelatedPoi.Builder.class)
public class RelatedPoi extends IdObject {

    public enum Relation {

        @JsonProperty("isRecommendation")
        IS_RECOMMENDATION("isRecommendation"),

        @JsonProperty("isElevationProfile")
        IS_ELEVATION_PROFILE("isElevationProfile"),

        @JsonProperty("isRestStop")
        IS_REST_STOP("isRestStop");


        public final String mRawValue;

        Relation(String rawValue) {
            mRawValue = rawValue;
        }
    }


    private final Set<Relation> mRelations;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedPoi> {

        private Set<Relation> mRelations;

        public Builder() {
        }

        public Builder(RelatedPoi poi) {
            super(poi);
            // Runs after super(poi) has copied the base id part, so the whole source is carried
            // into the new builder.
            mRelations = CollectionUtils.safeCopy(poi.mRelations);
        }

        @JsonProperty("relations")
        public Builder relations(Set<Relation> relations) {
            mRelations = relations;
            return this;
        }

        @Override
        public RelatedPoi build() {
            return new RelatedPoi(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    private RelatedPoi(Builder builder) {
        super(builder);
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
    }

    public Set<Relation> getRelations() {
        return mRelations;
    }

    public boolean hasRelation(Relation relation) {
        return mRelations != null && mRelations.contains(relation);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

}
