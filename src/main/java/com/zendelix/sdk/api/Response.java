package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A generic {@link Response} class, which contains a {@link ResponseHeader},
 * an answer, and an {@link ResponseError} or {@code null}.
 *
 * @param <V> Type of the answer to be created
 * @param <T> Type of the data list in the answer
 */
public class Response<V extends ApiResponse<T>, T> implements ApiResponse<T> {

    private final ResponseHeader mHeader;
    private final ResponseError mError;
    private final V mAnswer;

    @JsonCreator
    public Response(@JsonProperty("header") ResponseHeader header,
                    @JsonProperty("error") ResponseError error,
                    @JsonProperty("answer") V answer) {
        mHeader = header;
        mError = error;
        mAnswer = answer;
    }

    /**
     * A top-level error wins over the answer's own errors.
     */
    @Override
    public Throwable exceptionOrNull() {
        if (mError != null) {
            return new ApiException(mError.toString(), null);
        }
        // A missing answer is reported as a failed response.
        if (mAnswer == null) {
            return new ApiException(toString(), null);
        }
        return mAnswer.exceptionOrNull();
    }

    @Override
    public List<T> getOrNull() {
        // Errors inside the answer do not block this. Only the header status and the presence of
        // an answer count.
        return isSuccess() ? mAnswer.getOrNull() : null;
    }

    public boolean isSuccess() {
        // The status check is case-insensitive, so "OK" and "ok" both count. A missing header
        // counts as failure.
        return null != mAnswer && null != mHeader
                && "ok".equalsIgnoreCase(mHeader.getStatus());
    }

    @Override
    public String toString() {
        return "Response{" +
                "header=" + mHeader +
                ", error=" + mError +
                ", answer=" + mAnswer +
                '}';
    }
}
