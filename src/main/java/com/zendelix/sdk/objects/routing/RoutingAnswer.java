/*
 * Adapts a routing response to the ApiResponse contract. Jackson fills it through the constructor,
 * exceptionOrNull decides failure from the errors list alone, and getOrNull hands out the answer
 * itself via CollectionUtils.wrap.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A routing response: the found routes, the errors and the settings the routing ran with.
 */
public class RoutingAnswer implements ApiResponse<RoutingAnswer> {

    /**
     * Filled from the JSON property "contents", not "routes".
     */
    private final List<GeoJsonFeatureCollection> mRoutes;
    private final List<RoutingError> mErrors;
    private final RoutingSettings mSettings;

    @JsonCreator
    public RoutingAnswer(
            @JsonProperty("contents") List<GeoJsonFeatureCollection> routes,
            @JsonProperty("errors") List<RoutingError> errors,
            @JsonProperty("settings") RoutingSettings settings) {
        mRoutes = CollectionUtils.safeCopy(routes);
        mErrors = CollectionUtils.safeCopy(errors);
        mSettings = settings;
    }

    /**
     * Any routing error turns the response into an ApiException listing all errors.
     */
    @Override
    public Throwable exceptionOrNull() {
        if (!mErrors.isEmpty()) {
            // The message is Arrays.toString of the errors, e.g. "[e1, e2]" built from each
            // error's toString, and the cause is null.
            return new ApiException(Arrays.toString(mErrors.toArray(new RoutingError[0])), null);
        }
        return null;
    }

    @Override
    public List<RoutingAnswer> getOrNull() {
        // Does not look at mErrors, so the answer is returned even when exceptionOrNull reports
        // errors.
        return CollectionUtils.wrap(this);
    }

    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    public List<RoutingError> getErrors() {
        return mErrors;
    }

    public RoutingSettings getSettings() {
        return mSettings;
    }
}
