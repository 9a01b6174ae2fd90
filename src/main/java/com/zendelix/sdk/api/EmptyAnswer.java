/*
 * Represents an answer that carries no contents, only errors, and reports success as Kotlin's
 * Unit. getOrNull returns null when errors exist and otherwise a list built from Unit.INSTANCE,
 * while exceptionOrNull turns the errors into an ApiException.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * {@code EmptyAnswer} is a {@link BaseAnswer} of Void contents or errors, only.
 *
 * @see BaseAnswer#getErrors()
 */
public class EmptyAnswer
        extends BaseAnswer<Void>
        implements ApiResponse<Unit> {

    @JsonCreator
    public EmptyAnswer(@JsonProperty("contents") List<Void> contents,
                       @JsonProperty("errors") List<Error> errors) {
        // The contents argument is discarded and null is passed up, so any contents in the JSON
        // never reach the answer.
        super(null, errors);
    }

    @Override
    public Throwable exceptionOrNull() {
        if (getErrors() == null || getErrors().isEmpty()) {
            return null;
        }

        return new ApiException(Arrays.toString(getErrors().toArray(new Error[0])), null);
    }

    @Override
    public List<Unit> getOrNull() {
        if (getErrors() != null && !getErrors().isEmpty()) {
            return null;
        }
        return CollectionUtils.wrap(Unit.INSTANCE);
    }
}
