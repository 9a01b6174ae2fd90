package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

/**
 * This class models the values that were used for the calculation of a routing result.
 */
@JsonDeserialize(builder = RoutingSettings.Builder.class)
public class RoutingSettings {

    private final String mProfile;

    private final String mMode;

    private final String mProject;

    private final String mKey;

    private final Double mSpeed;

    private final String mInstance;

    public RoutingSettings(Builder builder) {
        this.mProfile = builder.mProfile;
        this.mMode = builder.mMode;
        this.mProject = builder.mProject;
        this.mKey = builder.mKey;
        this.mSpeed = builder.mSpeed;
        this.mInstance = builder.mInstance;
    }

    /**
     * An empty builder with default values.
     *
     * @return a new builder with default values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The name of the requested routing instance used to calculate the route.
     *
     * @return the instance,
     */
    public String getInstance() {
        return this.mInstance;
    }

    public String getKey() {
        return this.mKey;
    }

    public String getMode() {
        return this.mMode;
    }

    public String getProfile() {
        return this.mProfile;
    }

    public String getProject() {
        return this.mProject;
    }

    /**
     * Ignored by Jackson because the value is derived from the instance and is not a field of the
     * response.
     */
    @JsonIgnore
    public RoutingEngine getRoutingEngine() {
        // A null instance goes straight to UNKNOWN, because switch on a null String would throw a
        // NullPointerException.
        if (this.mInstance != null) {
            switch (this.mInstance) {
                // Only the exact instance names "oac" and "osm" map to an engine; other names,
                // including other letter cases, give UNKNOWN.
                case "oac":
                    return RoutingEngine.ZENDELIX;
                case "osm":
                    return RoutingEngine.OSRM;
                default:
                    break;
            }
        }

        return RoutingEngine.UNKNOWN;
    }

    public Double getSpeed() {
        return this.mSpeed;
    }

    /**
     * @return a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public final static class Builder {

        private String mProfile;

        private String mMode;

        private String mProject;

        private String mKey;

        private Double mSpeed;

        private String mInstance;

        public Builder() {
        }

        /**
         * Copies all six fields, so newBuilder() gives a builder equal to this object.
         */
        public Builder(RoutingSettings routingSettings) {
            this.mInstance = routingSettings.mInstance;
            this.mSpeed = routingSettings.mSpeed;
            this.mKey = routingSettings.mKey;
            this.mProject = routingSettings.mProject;
            this.mMode = routingSettings.mMode;
            this.mProfile = routingSettings.mProfile;
        }

        /**
         * Builds the object.
         *
         * @return the built object
         */
        public RoutingSettings build() {
            return new RoutingSettings(this);
        }

        /**
         * The parsed instance.
         *
         * @param instance the instance
         *
         * @return the builder
         */
        @JsonProperty("instance")
        public Builder instance(String instance) {
            this.mInstance = instance;
            return this;
        }

        /**
         * The parsed key.
         *
         * @param key the key
         *
         * @return the builder
         */
        @JsonProperty("key")
        public Builder key(String key) {
            this.mKey = key;
            return this;
        }

        /**
         * The parsed mode.
         *
         * @param mode the mode
         *
         * @return the builder
         */
        @JsonProperty("mode")
        public Builder mode(String mode) {
            this.mMode = mode;
            return this;
        }

        /**
         * The parsed profile.
         *
         * @param profile the profile
         *
         * @return the builder
         */
        @JsonProperty("profile")
        public Builder profile(String profile) {
            this.mProfile = profile;
            return this;
        }

        /**
         * The parsed project.
         *
         * @param project the project
         *
         * @return the builder
         */
        @JsonProperty("proj")
        public Builder project(String project) {
            this.mProject = project;
            return this;
        }

        /**
         * The parsed speed.
         *
         * @param speed the speed
         *
         * @return the builder
         */
        @JsonProperty("speed")
        public Builder speed(Double speed) {
            this.mSpeed = speed;
            return this;
        }

    }

}
