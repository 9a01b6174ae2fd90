/*
 * An immutable holder of authentication results that Jackson fills through the annotated
 * constructor, with one JSON property per field and a getter for each.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user data of a successful authentication, from which a {@link Session} is made.
 */
public class UserData {

    private final String mToken;
    /**
     * The expiry stays the raw string from JSON; nothing here parses or checks it.
     */
    private final String mTokenExpiresAt;
    private final String mUser;
    private final String mAccount;
    private final String mLogonOrg;

    /**
     * Jackson calls this with the named properties; any property missing from the JSON arrives as
     * null, since every field is a plain string.
     */
    @JsonCreator
    public UserData(
        @JsonProperty("token") String token,
        @JsonProperty("tokenExpiresAt") String tokenExpiresAt,
        @JsonProperty("user") String user,
        @JsonProperty("account") String account,
        @JsonProperty("logonOrg") String logonOrg
    ) {
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
        mUser = user;
        mAccount = account;
        mLogonOrg = logonOrg;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    /**
     * The user id.
     */
    public String getUser() {
        return mUser;
    }

    /**
     * The account id.
     */
    public String getAccount() {
        return mAccount;
    }

    /**
     * The logon organization id.
     */
    public String getLogonOrg() {
        return mLogonOrg;
    }
}
