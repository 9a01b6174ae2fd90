/*
 * Value holding an id, a type and a visited-location string for a challenge reported as newly
 * achieved, as read from and written to JSON. Jackson builds it through Builder's @JsonProperty
 * setters. All three getters are NON_NULL, so unset fields are left out on output. isValid accepts
 * an instance only when all three fields are set.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = ChallengeNewlyAchieved.Builder.class)
public class ChallengeNewlyAchieved implements Validatable {
    private final String mId;
    private final String mType;
    /**
     * Kept as a raw string; no date or time format is parsed or checked anywhere in this class.
     */
    private final String mVisitedLocation;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getId() {
        return mId;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getType() { // TODO use enum
        return mType;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getVisitedLocation() { // TODO use DateTime
        return mVisitedLocation;
    }

    @Override
    public boolean isValid() {
        // Only null is rejected: empty strings, or a type value the caller does not recognise,
        // still count as valid.
        return mId != null && mType != null && mVisitedLocation != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    //<editor-fold desc="Boilerplate">
    public static Builder builder() {
        return new Builder();
    }

    private ChallengeNewlyAchieved(Builder builder) {
        mId = builder.mId;
        mType = builder.mType;
        mVisitedLocation = builder.mVisitedLocation;
    }

    public static final class Builder {
        private String mId;
        private String mType;
        private String mVisitedLocation;

        public Builder() {
        }

        /**
         * Copies the three fields by reference; sharing them needs no copy because String is
         * immutable.
         */
        public Builder(ChallengeNewlyAchieved achieved) {
            mId = achieved.mId;
            mType = achieved.mType;
            mVisitedLocation = achieved.mVisitedLocation;
        }

        public ChallengeNewlyAchieved build() {
            return new ChallengeNewlyAchieved(this);
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            mType = type;
            return this;
        }

        @JsonProperty("visitedLocation")
        public Builder visitedLocation(String visitedLocation) {
            mVisitedLocation = visitedLocation;
            return this;
        }
    }
    //</editor-fold>
}
