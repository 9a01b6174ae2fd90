package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Routing is a read-only helper object. It contains the editor's mode and engine config values.
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

    private final RoutingEngine mEngine;
    private final RoutingMode mMode;
    private final String mCategoryName;
    private final Double mSpeed;

    /**
     * Instantiates a new {@link Routing.Builder}.
     */
    public static Routing.Builder builder() {
        return new Routing.Builder();
    }

    /**
     * which category set of the config was used
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * which routing engine was used
     */
    public RoutingEngine getEngine() {
        return mEngine;
    }

    /**
     * which editor routing mode was used
     */
    public RoutingMode getMode() {
        return mMode;
    }

    /**
     * configured speed, {@code null} if missing, NaN or infinite
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getSpeed() {
        // Non-finite speeds are hidden from callers and, through NON_NULL, left out of the JSON,
        // but the raw value is still kept and copied by newBuilder.
        return (this.mSpeed == null || this.mSpeed.isNaN() || this.mSpeed.isInfinite()) ? null : this.mSpeed;
    }

    /**
     * Returns a new {@link Routing.Builder} initialized with this objects data.
     *
     * @see Routing.Builder#Builder(Routing)
     */
    public Routing.Builder newBuilder() {
        return new Routing.Builder(this);
    }

    private Routing(Routing.Builder builder) {
        // A missing engine becomes UNKNOWN and a missing mode becomes ACTIVITY, so getEngine and
        // getMode never return null.
        this.mEngine = builder.mEngine != null
            ? builder.mEngine
            : RoutingEngine.UNKNOWN;
        this.mMode = builder.mMode != null
            ? builder.mMode
            : RoutingMode.ACTIVITY;
        // Category name and speed have no defaults and may stay null.
        this.mCategoryName = builder.mCategoryName;
        this.mSpeed = builder.mSpeed;
    }

    /**
     * A {@link Routing} builder.
     */
    public static final class Builder {

        private RoutingEngine mEngine;
        private RoutingMode mMode;
        private String mCategoryName;
        private Double mSpeed;

        /**
         * Instantiates a new {@link Routing.Builder}.
         */
        public Builder() {
        }

        /**
         * Instantiates a {@link Builder} with the data from the {@link Routing} object.
         * All non-collection fields are shallow-copied.
         *
         * @param routing The source object.
         */
        public Builder(Routing routing) {
            // The already-defaulted engine and mode are copied, so a rebuilt object keeps UNKNOWN
            // or ACTIVITY rather than null.
            this.mEngine = routing.mEngine;
            this.mMode = routing.mMode;
            this.mCategoryName = routing.mCategoryName;
            this.mSpeed = routing.mSpeed;
        }

        /**
         * Builds a new {@link Routing} object.
         */
        public Routing build() {
            return new Routing(this);
        }

        /**
         * which category set of the config was used
         */
        @JsonProperty("categoryName")
        public Builder categoryName(String categoryName) {
            mCategoryName = categoryName;

            return this;
        }

        /**
         * which routing engine was used
         */
        @JsonProperty("engine")
        public Builder engine(RoutingEngine engine) {
            mEngine = engine;

            return this;
        }

        /**
         * which editor routing mode was used
         */
        @JsonProperty("mode")
        public Builder mode(RoutingMode mode) {
            mMode = mode;

            return this;
        }

        /**
         * configured speed
         */
        @JsonProperty("speed")
        public Builder speed(Double speed) {
            mSpeed = speed;

            return this;
        }

    }

}
