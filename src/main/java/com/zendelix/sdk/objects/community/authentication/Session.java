package com.zendelix.sdk.objects.community.authentication;

import com.zendelix.sdk.api.AccountNotActivatedException;
import com.zendelix.sdk.api.AccountNotCreatedException;
import com.zendelix.sdk.api.AuthenticateApiException;
import com.zendelix.sdk.api.InvalidTokenException;
import com.zendelix.sdk.api.WrongPasswordException;
import com.zendelix.sdk.api.WrongUsernameException;
import com.zendelix.sdk.utils.TimestampUtils;

import lombok.SneakyThrows;

import java.util.concurrent.TimeUnit;

/**
 * The class that stores all relevant data for the
 * current user authentication session.
 */
public class Session {

    /**
     * Checks if the given login data is valid and returns
     * a corresponding Session object or throws an exception if not.
     *
     * @param from The authentication response
     * @param username The username or null
     *
     * @return A corresponding Session object
     */
    @SneakyThrows
    public static Session tryCreate(AuthenticateResponse from, String username) {
        // A missing response is treated as a generic authentication failure with neither code nor
        // message.
        if (from == null) {
            throw new AuthenticateApiException(null, null);
        }

        // User data takes priority: if present, a session is created even when an error code is
        // also set.
        UserData userData = from.getData();
        if (userData != null) {
            return new Session(username, userData);
        }

        // Without user data and without a code there is nothing to map, so the generic exception
        // is thrown.
        String code = from.getCode();
        if (code == null) {
            throw new AuthenticateApiException(from.getCode(), from.getI18nMsg());
        }

        // Maps known deny codes to specific exceptions; two codes both mean the account is not
        // activated. Every path below throws, and an unknown code falls to the generic exception.
        switch (code) {
            case "deny_201":
                throw new WrongPasswordException(from.getCode(), from.getI18nMsg());

            case "deny_213":
                throw new WrongUsernameException(from.getCode(), from.getI18nMsg());

            case "deny_217":
            case "deny_207":
                throw new AccountNotActivatedException(from.getCode(), from.getI18nMsg());

            case "deny_222":
                throw new AccountNotCreatedException(from.getCode(), from.getI18nMsg());

            case "deny_220":
                throw new InvalidTokenException(from.getCode(), from.getI18nMsg());

            default:
                throw new AuthenticateApiException(from.getCode(), from.getI18nMsg());
        }
    }

    private final String mUsername;
    private final String mUserId;
    private final String mAccountId;
    private final String mLogonOrgId;
    private final String mLastAuthenticationAt;
    private final String mToken;
    private final String mTokenExpiresAt;

    /**
     * Stamps the current time as the last authentication, so a session built from fresh user data
     * counts as just authenticated.
     */
    public Session(String username, UserData userData) {
        mUsername = username;
        mToken = userData.getToken();
        mUserId = userData.getUser();
        mAccountId = userData.getAccount();
        mLogonOrgId = userData.getLogonOrg();
        mLastAuthenticationAt = TimestampUtils.iso8601Timestamp();
        mTokenExpiresAt = userData.getTokenExpiresAt();
    }

    /**
     * Constructor.
     *
     * @param userName The user name
     * @param userId The user id
     * @param accountId The account id
     * @param logonOrgId The logon org id
     * @param lastAuthenticationAt The last authentication date
     * @param token The authentication token
     * @param tokenExpiresAt The authentication token expiration date
     */
    public Session(String userName, String userId, String accountId, String logonOrgId, String lastAuthenticationAt, String token, String tokenExpiresAt) {
        // Restores a stored session with its saved timestamps; nothing is recalculated.
        mUsername = userName;
        mUserId = userId;
        mAccountId = accountId;
        mLogonOrgId = logonOrgId;
        mLastAuthenticationAt = lastAuthenticationAt;
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
    }

    /**
     * The user's account id.
     *
     * @return The user's account id
     */
    public String getAccountId() {
        return mAccountId;
    }

    /**
     * The last authentication date.
     *
     * @return The last authentication date
     */
    public String getLastAuthenticationAt() {
        return mLastAuthenticationAt;
    }

    /**
     * The logon org id.
     *
     * @return The logon org id
     */
    public String getLogonOrgId() {
        return mLogonOrgId;
    }

    /**
     * The authentication token or null
     *
     * @return The authentication token or null
     */
    public String getToken() {
        return mToken;
    }

    /**
     * The authentication token expiry date or null
     *
     * @return The authentication token expiry date or null
     */
    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    /**
     * The user id.
     *
     * @return The user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * The username or null.
     *
     * @return The username or null
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns true if the session is still valid.
     *
     * @return Returns true if the session is still valid
     */
    public boolean isActive() {
        // A token expiry in the future keeps the session active. An expiry that parses to 0 is
        // ignored and falls through to the 30-day rule.
        long now = System.currentTimeMillis();
        if (mTokenExpiresAt != null) {
            long expiresAtMillis = TimestampUtils.millisFromIso8601Timestamp(mTokenExpiresAt);
            if (expiresAtMillis != 0 && now < expiresAtMillis) {
                return true;
            }
        }

        // Otherwise the session stays active for 30 days after the last authentication. With no
        // timestamp, last authentication counts as the epoch, so the difference is far beyond 30
        // days and the result is false.
        return now - (mLastAuthenticationAt != null ? TimestampUtils.millisFromIso8601Timestamp(mLastAuthenticationAt) : 0)
            < TimeUnit.DAYS.toMillis(30);
    }

    /**
     * Returns true if the session should be validated again.
     *
     * @return Returns true if the session should be validated again
     */
    public boolean shouldValidate() {
        // A missing timestamp counts as the epoch, so such a session always needs validating.
        // Otherwise it needs validating once more than one day has passed, e.g. 25 hours after
        // authentication.
        long lastUpdate = mLastAuthenticationAt != null ? TimestampUtils.millisFromIso8601Timestamp(mLastAuthenticationAt) : 0;
        return System.currentTimeMillis() - lastUpdate > TimeUnit.DAYS.toMillis(1);
    }

}
