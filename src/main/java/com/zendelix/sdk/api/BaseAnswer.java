/*
 * Holds the part shared by the answer classes: the "contents" list of items and the "errors" list,
 * both bound from JSON by the annotated constructor. Subclasses pass their lists up and read them
 * back through getContents and getErrors, for example to derive paging defaults or to build an
 * exception. Construction also prints a summary line and, when OABase.LOG_API_ERRORS is set,
 * prints each error to standard error.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A {@link BaseAnswer} is the parent of all OA API answers.
 *
 * @param <T> Type of data in the content array of this response
 */
public class BaseAnswer<T> {
    private final List<T> mContents;
    private final List<Error> mErrors;

    @JsonCreator
    public BaseAnswer(@JsonProperty("contents") List<T> contents,
                      @JsonProperty("errors") List<Error> errors) {
        // Both lists go through CollectionUtils.safe before they are stored, and the summary print
        // below calls size() on the stored results.
        mContents = CollectionUtils.safe(contents);
        mErrors = CollectionUtils.safe(errors);

        System.out.println("Created generic contents answer with "
                + mContents.size() + " elements and " + mErrors.size() + " errors");

        if (OABase.LOG_API_ERRORS) {
            for (Error e : mErrors) {
                System.err.println("Api-Error: " + e.toString());
            }
        }
    }

    public List<T> getContents() {
        return mContents;
    }

    public List<Error> getErrors() {
        return mErrors;
    }

    /**
     * One entry of the errors list, mapped from the JSON keys code, type and msg; its toString is
     * what the subclasses join into ApiException messages.
     */
    public static class Error {
        private final String mCode;
        private final String mType;
        private final String mMsg;

        @JsonCreator
        public Error(@JsonProperty("code") String code,
                     @JsonProperty("type") String type,
                     @JsonProperty("msg") String message) {
            mCode = code;
            mType = type;
            mMsg = message;
        }

        public String getCode() {
            return mCode;
        }

        public String getMsg() {
            return mMsg;
        }

        public String getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "code='" + mCode + '\'' +
                    ", type='" + mType + '\'' +
                    ", message='" + mMsg + '\'' +
                    '}';
        }
    }
}
