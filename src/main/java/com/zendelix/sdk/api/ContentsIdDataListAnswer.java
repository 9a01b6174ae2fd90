/*
 * Makes a paged, id-carrying list answer usable as an ApiResponse whose result is the answer
 * itself, so callers keep the paging numbers and context data along with the items. Errors decide
 * failure: any entry in the errors list yields an ApiException, otherwise exceptionOrNull returns
 * null.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link BaseIdDataListAnswer} which is itself its response data.
 *
 * @param <T> Type of data in the content array of this response
 */
public class ContentsIdDataListAnswer<T extends Identifiable>
        extends BaseIdDataListAnswer<T>
        implements ApiResponse<ContentsIdDataListAnswer<T>> {

    @JsonCreator
    public ContentsIdDataListAnswer(@JsonProperty("contents") List<T> contents,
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

        // The message is the errors joined by Arrays.toString, e.g. [Error{code='x', type='y',
        // message='z'}].
        return new ApiException(Arrays.toString(getErrors().toArray(new Error[0])), null);
    }

    @Override
    public List<ContentsIdDataListAnswer<T>> getOrNull() {
        return CollectionUtils.wrap(this);
    }
}
