/*
 * Parses a travel-time API response into route feature collections, routing errors and the
 * settings used for the calculation. The constructor reads the same JSON node twice: once for the
 * nested route list, and once as a RoutingAnswer to extract errors and settings. exceptionOrNull
 * turns any errors into an ApiException, and isValid accepts an answer that has either routes or
 * errors.
 */
package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TravelTimeAnswer implements Validatable, ApiResponse<TravelTimeAnswer> {

    private final List<GeoJsonFeatureCollection> mRoutes;

    private final List<RoutingError> mErrors;

    private final RoutingSettings mSettings;

    /**
     * Jackson JSON-constructor.
     *
     * @param contents {@link JsonNode} routes
     */
    @JsonCreator
    public TravelTimeAnswer(
            @JsonProperty("contents") JsonNode contents) {

        List<GeoJsonFeatureCollection> routes = null;
        try {
            // The anonymous TypeReference keeps the generic element type, so each list item is
            // bound as a GeoJsonFeatureCollection.
            ObjectReader reader = ObjectMappers.getSharedValidatingMapper().readerFor(new TypeReference<List<GeoJsonFeatureCollection>>() {
            });
            // Routes sit one level deeper, under a "contents" field inside the node bound to the
            // "contents" property.
            routes = reader.readValue(contents.get("contents"));
        } catch (IOException e) {
            // A route parse failure aborts construction with an unchecked exception, whereas a
            // failure in the errors/settings parse below is only printed.
            throw new RuntimeException(e);
        }

        mRoutes = routes;

        List<RoutingError> errors = null;
        RoutingSettings settings = null;
        try {
            // If this conversion fails, errors and settings both stay null while the routes are
            // kept.
            RoutingAnswer answer = ObjectMappers.getSharedValidatingMapper().treeToValue(contents, RoutingAnswer.class);
            errors = CollectionUtils.safeCopy(answer.getErrors());
            settings = answer.getSettings();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        mErrors = errors;
        mSettings = settings;
    }

    @Override
    public Throwable exceptionOrNull() {
        // Null and empty error lists both yield no exception.
        if (mErrors != null && !mErrors.isEmpty()) {
            // Each error prints through RoutingError.toString, e.g.
            // "[RoutingError{type='unreachable', message='...'}]".
            final String errorsAsString = Arrays.toString(mErrors.toArray(new RoutingError[0]));
            return new ApiException(errorsAsString, null);
        }
        return null;
    }

    /**
     * A list of RoutingErrors extracted from the api response.
     *
     * @return a list of routing errors
     */
    public List<RoutingError> getErrors() {
        return mErrors;
    }

    @Override
    public List<TravelTimeAnswer> getOrNull() {
        return CollectionUtils.wrap(this);
    }

    public List<GeoJsonFeatureCollection> getRoutes() {
        return this.mRoutes;
    }

    public RoutingSettings getSettings() {
        return this.mSettings;
    }

    @Override
    public boolean isValid() {
        // An answer holding only errors still counts as valid, so validity alone does not mean any
        // route exists.
        return (this.mRoutes != null && !this.mRoutes.isEmpty())
                || (this.mErrors != null && !this.mErrors.isEmpty());
    }

}
