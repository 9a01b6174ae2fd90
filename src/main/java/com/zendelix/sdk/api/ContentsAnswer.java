package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link ContentsAnswer} which contains no paging information.
 *
 * @param <T> Type of data in the content array of this response
 */
public class ContentsAnswer<T>
        extends BaseAnswer<T>
        implements ApiResponse<T> {

    @JsonCreator
    public ContentsAnswer(@JsonProperty("contents") List<T> contents,
                          @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }

    @Override
    public Throwable exceptionOrNull() {
        // The base constructor already makes the list non-null, so only the empty case matters
        // here.
        if (getErrors() == null || getErrors().isEmpty()) {
            return null;
        }

        // All errors are joined into one message using each Error's toString, for example
        // "[Error{code='..',...}]".
        return new ApiException(Arrays.toString(getErrors().toArray(new Error[0])), null);
    }

    @Override
    public List<T> getOrNull() {
        // The contents are returned even when errors are present.
        return getContents();
    }
}
