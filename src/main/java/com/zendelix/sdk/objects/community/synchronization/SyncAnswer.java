/*
 * Response wrapper for sync calls that Jackson creates from the contents and errors properties and
 * passes to BaseAnswer. It turns a non-empty error list into an ApiException and reports an empty
 * content list as null.
 */
package com.zendelix.sdk.objects.community.synchronization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;

import java.util.Arrays;
import java.util.List;

public class SyncAnswer<T>
        extends BaseAnswer<T>
        implements ApiResponse<T> {

    @JsonCreator
    public SyncAnswer(
            @JsonProperty("contents")            List<T> contents,
            @JsonProperty("errors")             List<BaseAnswer.Error> errors)
    {
        super(contents, errors);
    }

    @Override
    public Throwable exceptionOrNull() {
        if (getErrors() != null && !getErrors().isEmpty()) {
            // The message is the array form of the errors, such as "[e1, e2]", and no cause is
            // attached.
            return new ApiException(Arrays.toString(getErrors().toArray(new BaseAnswer.Error[0])), null);
        }

        return null;
    }

    @Override
    public List<T> getOrNull() {
        // An empty list gives null, the same result a caller sees when nothing came back.
        return (!getContents().isEmpty() ? getContents() : null);
    }

}
