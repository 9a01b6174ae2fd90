/*
 * Holds a report made of texts, a list of dangers, a Valid value, a list of avalanche problems, a
 * date string and a tendency, in an immutable object. Jackson deserializes through the Builder
 * named in the class annotation. Both list fields pass through CollectionUtils.safeCopy, in the
 * copy constructor and in the private constructor. The texts, valid and tendency references are
 * shared between a report and its copies. isValid, required by Validatable, only checks that a
 * Valid value is present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.avalanche.AvalancheProblem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Report.Builder.class)
public class Report implements Validatable {

    private final Texts mTexts;
    private final List<Danger> mDangers;
    private final Valid mValid;
    private final List<AvalancheProblem> mProblems;
    /**
     * Kept as the raw string from the input; nothing in this class parses or checks its format.
     */
    private final String mDate;
    private final Tendency mTendency;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a Report instance.
     */
    public static final class Builder {

        private Texts mTexts;
        private List<Danger> mDangers;
        private Valid mValid;
        private List<AvalancheProblem> mProblems;
        private String mDate;
        private Tendency mTendency;

        public Builder() {
        }

        /**
         * Used by newBuilder(); the two lists pass through safeCopy, and the other fields are
         * assigned by reference.
         */
        public Builder(Report report) {
            mTexts = report.mTexts;
            mDangers = CollectionUtils.safeCopy(report.mDangers);
            mValid = report.mValid;
            mProblems = CollectionUtils.safeCopy(report.mProblems);
            mDate = report.mDate;
            mTendency = report.mTendency;
        }

        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("dangers")
        public Builder dangers(List<Danger> dangers) {
            // Stores the caller's list reference; it only goes through safeCopy when build() runs.
            mDangers = dangers;
            return this;
        }

        @JsonProperty("valid")
        public Builder valid(Valid valid) {
            mValid = valid;
            return this;
        }

        @JsonProperty("problems")
        public Builder problems(List<AvalancheProblem> problems) {
            mProblems = problems;
            return this;
        }

        @JsonProperty("date")
        public Builder date(String date) {
            mDate = date;
            return this;
        }

        @JsonProperty("tendency")
        public Builder tendency(Tendency tendency) {
            mTendency = tendency;
            return this;
        }

        public Report build() {
            return new Report(this);
        }
    }

    private Report(Builder builder) {
        mTexts = builder.mTexts;
        mDangers = CollectionUtils.safeCopy(builder.mDangers);
        mValid = builder.mValid;
        mProblems = CollectionUtils.safeCopy(builder.mProblems);
        mDate = builder.mDate;
        mTendency = builder.mTendency;
    }

    public Texts getTexts() {
        return mTexts;
    }

    public List<Danger> getDangers() {
        return mDangers;
    }

    public Valid getValid() {
        return mValid;
    }

    public List<AvalancheProblem> getProblems() {
        return mProblems;
    }

    public String getDate() {
        return mDate;
    }

    public Tendency getTendency() {
        return mTendency;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns true whenever a Valid object was set, whatever the texts, dangers or problems hold,
     * and even when those are null or empty.
     */
    @Override
    public boolean isValid() {
        return mValid != null;
    }
}
