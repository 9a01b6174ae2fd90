package com.zendelix.sdk.objects.avalanche;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Daytime;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Jackson deserializes through the builder. The class declares no isValid(), so every field may be
 * null after parsing.
 */
@JsonDeserialize(builder = AvalancheProblem.Builder.class)
public class AvalancheProblem {

    public static final class Builder {

        /**
         * @see AvalancheProblem#getTitle()
         */
        private String title = null;

        /**
         * @see AvalancheProblem#getComment()
         */
        private String comment = null;

        /**
         * @see AvalancheProblem#getPrimaryImage()
         */
        private IdObject primaryImage = null;

        /**
         * @see AvalancheProblem#getDaytime()
         */
        private Daytime daytime = null;

        /**
         * @see AvalancheProblem#getExposition()
         */
        private Set<Exposition> exposition = null;

        /**
         * @see AvalancheProblem#getElevation()
         */
        private AvalancheReportElevation elevation = null;

        /**
         * @see AvalancheProblem#getProblemType()
         */
        private String problemType = null;

        /**
         * @see AvalancheProblem#getAvalancheSize()
         */
        private String avalancheSize = null;

        /**
         * @see AvalancheProblem#getAvalancheFrequency()
         */
        private String avalancheFrequency = null;

        /**
         * @see AvalancheProblem#getSnowpackStability()
         */
        private String snowpackStability = null;

        public Builder() {
        }

        /**
         * Creates a builder pre-filled with the given instance's values.
         */
        public Builder(final AvalancheProblem problem) {
            this.title = problem.title;
            this.comment = problem.comment;
            this.primaryImage = problem.primaryImage;
            this.daytime = problem.daytime;
            // Copies the set so that later edits to the builder's set do not leak into the
            // instance this builder came from.
            this.exposition = CollectionUtils.safeCopy(problem.exposition);
            this.elevation = problem.elevation;
            this.problemType = problem.problemType;
            this.avalancheSize = problem.avalancheSize;
            this.avalancheFrequency = problem.avalancheFrequency;
            this.snowpackStability = problem.snowpackStability;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("title")
        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("comment")
        public Builder comment(final String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(final IdObject primaryImage) {
            this.primaryImage = primaryImage;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("daytime")
        public Builder daytime(final Daytime daytime) {
            this.daytime = daytime;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("exposition")
        public Builder exposition(final Set<Exposition> exposition) {
            // Stores the caller's set as given. Isolation comes from the copy the constructor
            // makes in build().
            this.exposition = exposition;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("elevation")
        public Builder elevation(final AvalancheReportElevation elevation) {
            this.elevation = elevation;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("problemType")
        public Builder problemType(final String problemType) {
            this.problemType = problemType;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("avalancheSize")
        public Builder avalancheSize(final String avalancheSize) {
            this.avalancheSize = avalancheSize;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("avalancheFrequency")
        public Builder avalancheFrequency(final String avalancheFrequency) {
            this.avalancheFrequency = avalancheFrequency;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("snowpackStability")
        public Builder snowpackStability(final String snowpackStability) {
            this.snowpackStability = snowpackStability;
            return this;
        }

        /**
         * Returns a new instance of {@link AvalancheProblem}.
         */
        public AvalancheProblem build() {
            // No field is required. Each build() copies the exposition set again, so repeated
            // builds do not share one set.
            return new AvalancheProblem(this);
        }

    }

    /**
     * The title
     */
    private final String title;

    /**
     * The comment
     */
    private final String comment;

    /**
     * A photo
     */
    private final IdObject primaryImage;

    /**
     * The daytime
     */
    private final Daytime daytime;

    /**
     * Defines all expositions
     */
    private final Set<Exposition> exposition;

    /**
     * The elevation
     */
    private final AvalancheReportElevation elevation;

    /**
     * The problem type
     */
    private final String problemType;

    /**
     * The avalancheSize
     */
    private final String avalancheSize;

    /**
     * The AvalancheFrequency
     */
    private final String avalancheFrequency;

    /**
     * The snowpackStability
     */
    private final String snowpackStability;

    /**
     * The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * The comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * A photo
     */
    public IdObject getPrimaryImage() {
        return primaryImage;
    }

    /**
     * The daytime
     */
    public Daytime getDaytime() {
        return daytime;
    }

    /**
     * Defines all expositions
     */
    public Set<Exposition> getExposition() {
        // Returns the instance's own copy, which may be null when no exposition was given.
        return exposition;
    }

    /**
     * The elevation
     */
    public AvalancheReportElevation getElevation() {
        return elevation;
    }

    /**
     * The problem type
     */
    public String getProblemType() {
        return problemType;
    }

    /**
     * The avalancheSize
     */
    public String getAvalancheSize() {
        return avalancheSize;
    }

    /**
     * The AvalancheFrequency
     */
    public String getAvalancheFrequency() {
        return avalancheFrequency;
    }

    /**
     * The snowpackStability
     */
    public String getSnowpackStability() {
        return snowpackStability;
    }

    /**
     * Returns a new {@link AvalancheProblem.Builder} pre-filled with this
     * instance's values.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Internal constructor.
     */
    private AvalancheProblem(final Builder builder) {
        this.title = builder.title;
        this.comment = builder.comment;
        this.primaryImage = builder.primaryImage;
        this.daytime = builder.daytime;
        // Takes a copy of the builder's set, so mutating the set passed to exposition(...) after
        // build() leaves this instance unchanged.
        this.exposition = CollectionUtils.safeCopy(builder.exposition);
        this.elevation = builder.elevation;
        this.problemType = builder.problemType;
        this.avalancheSize = builder.avalancheSize;
        this.avalancheFrequency = builder.avalancheFrequency;
        this.snowpackStability = builder.snowpackStability;
    }

    /**
     * Creates a new {@link AvalancheProblem.Builder} instance.
     */
    public static AvalancheProblem.Builder builder() {
        return new AvalancheProblem.Builder();
    }

}
