/*
 * Turns the id list answer into an ApiResponse whose result is the answer itself, keeping ids,
 * paging numbers and context data available to the caller. A non-empty errors list makes
 * exceptionOrNull return an ApiException built from the joined errors; an empty one returns null.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * An ID-{@link IdListAnswer} which extends {@link BaseAnswer}, and contains paging
 * information.
 */
public class IdListAnswer extends BaseIdListAnswer implements ApiResponse<IdListAnswer> {

    public IdListAnswer(@JsonProperty("contents") List<IdObject> contents,
                        @JsonProperty("errors") List<Error> errors,
                        @JsonProperty("numFound") Integer numFound,
                        @JsonProperty("startIndex") Integer startIndex,
                        @JsonProperty("remaining") Integer remaining) {
        super(contents, errors, numFound, startIndex, remaining);
    }

    @Override
    public Throwable exceptionOrNull() {
        if (getErrors() == null || getErrors().isEmpty()) {
            return null;
        }

        return new ApiException(Arrays.toString(getErrors().toArray(new Error[0])), null);
    }

    @Override
    public List<IdListAnswer> getOrNull() {
        // The result is produced by CollectionUtils.wrap on this answer, even when errors are
        // present.
        return CollectionUtils.wrap(this);
    }
}
