/*
 * Holds six integer scores in an immutable object and derives a coarse difficulty label from one
 * of them. Jackson deserializes through the nested Builder, as the class annotation directs, and
 * maps JSON names such as "riskPotential" to the matching setter before build() is called.
 * newBuilder() starts a Builder from an existing instance, so a modified copy can be made.
 * getDifficultyLabel is computed from the stored difficulty on each call and is left out of
 * serialized output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

    /**
     * Any score missing from the input stays 0; for the difficulty, getDifficultyLabel reads 0 as
     * UNKNOWN.
     */
    private final int mStamina;
    private final int mDifficulty;
    private final int mLandscape;
    private final int mExperience;
    private final int mTechnique;
    private final int mRiskPotential;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a RatingInfo instance.
     */
    public static final class Builder {

        private int mStamina;
        private int mDifficulty;
        private int mLandscape;
        private int mExperience;
        private int mTechnique;
        private int mRiskPotential;

        public Builder() {
        }

        /**
         * Copies all six scores, so building right away reproduces the source instance's values.
         */
        public Builder(RatingInfo info) {
            mStamina = info.mStamina;
            mDifficulty = info.mDifficulty;
            mLandscape = info.mLandscape;
            mExperience = info.mExperience;
            mTechnique = info.mTechnique;
            mRiskPotential = info.mRiskPotential;
        }

        @JsonProperty("stamina")
        public Builder stamina(int stamina) {
            mStamina = stamina;
            return this;
        }

        @JsonProperty("difficulty")
        public Builder difficulty(int difficulty) {
            mDifficulty = difficulty;
            return this;
        }

        @JsonProperty("landscape")
        public Builder landscape(int landscape) {
            mLandscape = landscape;
            return this;
        }

        @JsonProperty("experience")
        public Builder experience(int experience) {
            mExperience = experience;
            return this;
        }

        @JsonProperty("technique")
        public Builder technique(int technique) {
            mTechnique = technique;
            return this;
        }

        @JsonProperty("riskPotential")
        public Builder riskPotential(int riskPotential) {
            mRiskPotential = riskPotential;
            return this;
        }

        public RatingInfo build() {
            return new RatingInfo(this);
        }
    }

    private RatingInfo(RatingInfo.Builder builder) {
        mStamina = builder.mStamina;
        mDifficulty = builder.mDifficulty;
        mLandscape = builder.mLandscape;
        mExperience = builder.mExperience;
        mTechnique = builder.mTechnique;
        mRiskPotential = builder.mRiskPotential;
    }

    public int getStamina() {
        return mStamina;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    public int getLandscape() {
        return mLandscape;
    }

    public int getExperience() {
        return mExperience;
    }

    public int getTechnique() {
        return mTechnique;
    }

    public int getRiskPotential() {
        return mRiskPotential;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @JsonIgnore
    public DifficultyLabel getDifficultyLabel() {
        // Thresholds are checked from the highest down: 3 and anything above it, e.g. 6, give
        // DIFFICULT; exactly 2 gives MODERATE; exactly 1 gives EASY.
        if (mDifficulty >= 3) {
            return DifficultyLabel.DIFFICULT;
        } else if (mDifficulty == 2) {
            return DifficultyLabel.MODERATE;
        } else if (mDifficulty == 1) {
            return DifficultyLabel.EASY;
        } else {
            // Reached for 0, which is the value when no difficulty was ever set, and for any
            // negative score.
            return DifficultyLabel.UNKNOWN;
        }
    }
}
