package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * API response object for account authentication and validation requests and responses.
 *
 * @see UserData
 */
public class AuthenticateResponse implements ApiResponse<AuthenticateResponse> {

    private final String mCode;
    private final String mMsg;
    private final String mI18nMsg;
    private final UserData mData;

    /**
     * Constructor, which is used by the JSON parser.
     *
     * @param code    The response code
     * @param msg     The error message
     * @param i18nMsg The localized error message
     * @param data    The user data
     */
    @JsonCreator
    public AuthenticateResponse(
        @JsonProperty("code") String code,
        @JsonProperty("msg") String msg,
        @JsonProperty("i18nMsg") String i18nMsg,
        @JsonProperty("data") UserData data
    ) {
        // Any of the four values may be null when the JSON omits that property; nothing here
        // checks them.
        mCode = code;
        mMsg = msg;
        mI18nMsg = i18nMsg;
        mData = data;
    }

    /**
     * Never reports an error itself; failures are read from the code and message fields, as
     * Session.tryCreate does.
     */
    @Override
    public Throwable exceptionOrNull() {
        return null;
    }

    /**
     * The response code or null
     *
     * @return The response code or null
     */
    public String getCode() {
        return mCode;
    }

    /**
     * The user data or null
     *
     * @return The user data or null
     */
    public UserData getData() {
        return mData;
    }

    /**
     * The localized error message or null
     *
     * @return The localized error message or null
     */
    public String getI18nMsg() {
        return mI18nMsg;
    }

    /**
     * The error message or null
     *
     * @return The error message or null
     */
    public String getMsg() {
        return mMsg;
    }

    /**
     * Wraps this single response in a new one-element list on every call, so callers may modify
     * the list without affecting this object.
     */
    @Override
    public List<AuthenticateResponse> getOrNull() {
        List<AuthenticateResponse> list = new ArrayList<>();
        list.add(this);
        return list;
    }

}
