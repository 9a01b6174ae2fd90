/*
 * Manages a community user's authentication against the backend and builds the community portal
 * web URLs. Login, single sign-on and token validation each send a request whose
 * AuthenticateResponse is turned into a Session. finishLogin or handleSessionUpdate then saves the
 * session fields through getValue/setValue and the password through encryptedDataStore.
 * sessionLogin reads those stored values back, so autoLogin, canAutoLogin, login and logout first
 * look for a locally active session and go to the network only when needed. The secret sent with
 * login requests and the background-renewal flag live in the companion object, so all instances
 * share them.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.AccountNotActivatedException
import com.zendelix.sdk.api.AuthenticateApiException
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidSessionException
import com.zendelix.sdk.api.LogoutException
import com.zendelix.sdk.api.MissingCredentialsException
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResendActivationEmailException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.TimestampUtils
import okhttp3.Request
import java.math.BigInteger
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Implements CommunityUserModule on top of BaseApi, whose getValue, setValue, clearValues,
 * createBlockRequest and createHttpPost helpers supply the storage and request building used
 * throughout.
 */
class CommunityUserApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunityUserModule {

    /**
     * The getter calls getBaseUriBuilder on each access, so each caller gets its own builder to
     * append to.
     */
    private val loginUriBuilder
        get() = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("login")

    /**
     * Built per access in the same way as loginUriBuilder, pointing at the logout endpoint.
     */
    private val logoutUriBuilder
        get() = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("logout")

    // region Login / Logout

    private fun createLoginRequest(username: String, password: String): Request {
        // The JSON body carries the plain credentials plus the secret from
        // generateCommunitySecret, which is the same for every login in this process.
        val body = ObjectMappers.getSharedMapper().createObjectNode()
            .put("username", username)
            .put("password", password)
            .put("secret", generateCommunitySecret())
        return createHttpPost(loginUriBuilder, body)
    }

    private fun createLogoutRequest(token: String): Request {
        // Logout identifies the session only by its token; no username is sent.
        val body = ObjectMappers.getSharedMapper().createObjectNode()
            .put("token", token)
        return createHttpPost(logoutUriBuilder, body)
    }

    /**
     * Yields stored credentials for automatic login, or null when either part is missing or the
     * last authentication is too old; autoLogin, canAutoLogin and validateActiveSession treat null
     * as having no credentials.
     */
    private fun loadUsernameAndPassword(): BaseRequest<Pair<String, String>?> {
        return createBlockRequest {
            val username = getValue(KEY_USER_NAME)
            if (username.isNullOrBlank()) {
                return@createBlockRequest null
            }

            val password = loadPassword()
            if (password.isNullOrBlank()) {
                return@createBlockRequest null
            }

            // The newer timestamp key wins, and KEY_LAST_LOGIN is read only when it is absent,
            // since storeSession removes it. With no timestamp at all the age check is skipped and
            // the credentials are returned.
            val lastAuthentication = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
            if (lastAuthentication != null && !isValidLoginInterval(lastAuthentication)) {
                // The last authentication is too old, stored credentials are not used
                return@createBlockRequest null
            }

            return@createBlockRequest Pair(username, password)
        }
    }

    /**
     * A login counts as recent when fewer than 180 days have passed. Example: a timestamp 179 days
     * ago gives true, while 181 days ago gives false. A null timestamp becomes 0, so the elapsed
     * time is the whole epoch and the result is false.
     */
    private fun isValidLoginInterval(lastLogin: String?): Boolean {
        val lastLoginMillis = if (lastLogin != null) TimestampUtils.millisFromIso8601Timestamp(lastLogin) else 0L
        return System.currentTimeMillis() - lastLoginMillis < TimeUnit.DAYS.toMillis(180L)
    }

    /**
     * Null means remove. The password is written only to encryptedDataStore under this class name
     * as namespace, never to the plain value store.
     */
    private fun storePassword(password: String?) {
        if (password == null) {
            clearPassword()
            return
        }

        val authentication = CommunityUserApi::class.java.name
        // If encryptedDataStore is null, nothing is stored, and loadPassword later returns null,
        // so credential-based auto-login is unavailable.
        encryptedDataStore?.setValue(authentication, KEY_PASSWORD, password)
    }

    private fun loadPassword(): String? {
        val authentication = CommunityUserApi::class.java.name
        // Must use the same namespace and key as storePassword and clearPassword or stored
        // passwords are not found.
        return encryptedDataStore?.getValue(authentication, KEY_PASSWORD)
    }

    private fun clearPassword() {
        encryptedDataStore?.setValue(CommunityUserApi::class.java.name, KEY_PASSWORD, null)
    }

    // region Session

    private fun restoreSession(username: String?): Session? {
        // Rebuilds a Session purely from stored values, without any network call. A null username
        // accepts whatever user is stored; a non-null one must match exactly, so a login for a
        // different user never reuses another user's session.
        val sessionUsername = getValue(KEY_USER_NAME)
        if (sessionUsername == null || (username != null && username != sessionUsername)) {
            // No user session or another username than the one given to restore
            return null
        }

        val userId = getValue(KEY_USER_ID)
        val accountId = getValue(KEY_ACCOUNT_ID)
        val logonOrgId = getValue(KEY_LOGON_ORG_ID)
        val lastAuthenticationAt = getValue(KEY_LAST_AUTHENTICATION_AT) ?: getValue(KEY_LAST_LOGIN)
        val token = getValue(KEY_TOKEN)
        val tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT)

        // tokenExpiresAt and lastAuthenticationAt may be null, but the user id, account id, logon
        // org id and token must all be non-blank or no session is returned.
        return if (!userId.isNullOrBlank() && !accountId.isNullOrBlank() &&
            !logonOrgId.isNullOrBlank() && !token.isNullOrBlank()) {
            Session(
                sessionUsername,
                userId,
                accountId,
                logonOrgId,
                lastAuthenticationAt,
                token,
                tokenExpiresAt)
        } else {
            null
        }
    }

    private fun storeSession(session: Session?, password: String?) {
        if (session == null) {
            return
        }

        // All session fields go out in one setValues call; null fields in the session are written
        // as null.
        val valuesMap = hashMapOf<String, String?>()
        valuesMap[KEY_USER_NAME] = session.username
        valuesMap[KEY_USER_ID] = session.userId
        valuesMap[KEY_ACCOUNT_ID] = session.accountId
        valuesMap[KEY_LOGON_ORG_ID] = session.logonOrgId
        valuesMap[KEY_LAST_AUTHENTICATION_AT] = session.lastAuthenticationAt
        valuesMap[KEY_TOKEN_EXPIRES_AT] = session.tokenExpiresAt
        valuesMap[KEY_TOKEN] = session.token
        setValues(valuesMap)
        // Removing the older timestamp key leaves KEY_LAST_AUTHENTICATION_AT as the only value
        // that restoreSession and loadUsernameAndPassword read afterwards.
        setValue(KEY_LAST_LOGIN, null) // Clear old value if it exists

        // Token-only updates such as handleSessionUpdate pass null here, which keeps any
        // previously stored password instead of clearing it.
        if (password != null) {
            storePassword(password)
        }
    }

    /**
     * Wipes every value this instance stores plus the encrypted password, so restoreSession and
     * loadUsernameAndPassword both return null afterwards.
     */
    private fun clearSessionAndCaches(): BaseRequest<Void?> {
        return createBlockRequest {
            // Remove all preferences managed by this instance
            clearValues()
            clearPassword()
            null
        }
    }

    /**
     * Combines restoreSession with Session.isActive, so a stored but inactive session counts as
     * absent.
     */
    private fun getActiveSession(username: String?): Session? {
        val session = restoreSession(username)
        if (session?.isActive != true) {
            return null
        }

        return session
    }

    /**
     * Wraps getActiveSession in a request that fails with NoActiveSessionException when nothing is
     * active; callers use chainOptional and branch on the session being present or null.
     */
    private fun sessionLogin(username: String? = null): BaseRequest<Session> {
        return createBlockRequest {
            getActiveSession(username) ?: throw NoActiveSessionException("No active session")
        }
    }

    // endregion

    // region Single Sign-On Login

    private fun createSingleSignOnLoginRequest(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): Request {
        // The body field name depends on the provider: Facebook sends its token as accessToken,
        // while Google and Apple send it as idToken.
        val body = ObjectMappers.getSharedMapper().createObjectNode()

        when (singleSignOnProvider) {
            SingleSignOnProvider.FACEBOOK -> {
                body.put("accessToken", idToken)
            }
            SingleSignOnProvider.GOOGLE -> {
                body.put("idToken", idToken)
            }
            SingleSignOnProvider.APPLE -> {
                body.put("idToken", idToken)
            }
        }

        // Same process-wide secret as the password login.
        body.put("secret", generateCommunitySecret())

        // The provider's mRawValue becomes a path segment, and autoCreateAccount is sent as a
        // true/false query parameter.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath(singleSignOnProvider.mRawValue)
            .appendPath("login")
            .appendQueryParameter("autoCreateAccount", autoCreateAccount.toString())

        return createHttpPost(uriBuilder, body)
    }

    // endregion

    // region Validate token

    override fun validateToken(username: String, token: String): BaseRequest<Session> {
        // Sends the token in request headers to the validation endpoint; handleSessionUpdate turns
        // the response into a refreshed Session stored under the given username.
        val validateTokenRequest = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createValidateTokenRequest(token),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions)
        )
        return handleSessionUpdate(username, validateTokenRequest)
    }

    private fun createValidateTokenRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("token")
            .appendPath("validation")
        // A GET with headers only and no body; the token travels through
        // RequestFactory.createHeaders.
        return createHttpGet(uriBuilder, RequestFactory.createHeaders(token))
    }

    // endregion

    // region User Settings

    private fun createResendActivationEmailRequest(userName: String): Request {
        // Only the username is sent, with no secret or password.
        val body = ObjectMappers.getSharedMapper().createObjectNode()
        body.put("username", userName)

        val uriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("resendactivationemail")
        return createHttpPost(uriBuilder, body)
    }

    // endregion

    // region Workflow

    private fun webLogin(username: String, password: String): BaseRequest<Session> {
        // Session.tryCreate builds the session from the response under the username typed by the
        // user; login then passes the result to finishLogin.
        val request = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createLoginRequest(username, password),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions)
        )
        return request.transformOptional { Session.tryCreate(it, username) }
    }

    private fun webLogout(token: String): BaseRequest<Unit> {
        val request = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createLogoutRequest(token),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions)
        )

        // Only the response code ok_101 counts as success. Any other code, or a missing response,
        // becomes a LogoutException carrying the server's code and message.
        return request.chainOptional { response ->
            if (response?.code == "ok_101") {
                RequestFactory.createResultRequest(Unit)
            } else {
                RequestFactory.createResultRequest(
                    LogoutException(response?.code, response?.i18nMsg)
                )
            }
        }
    }

    /**
     * Decides in one place how a login attempt ends; login, singleSignOnLogin and prepareLogin all
     * go through it.
     */
    private fun finishLogin(
        loginResult: Result<Session>,
        username: String?,
        password: String?
    ): BaseRequest<Session> {
        return createBlockRequest {
            // Failures other than AuthenticateApiException reach the last branch. It returns a
            // stored session for the given username only if that session's last authentication is
            // within 180 days; otherwise it rethrows the error, or NoResultException if there is
            // none.
            when {
                // The session is stored and the OA cache cleared before the session is returned,
                // so later reads see the new user's data.
                loginResult.isSuccess -> {
                    // Store the session and password if needed and clear caches
                    loginResult.getOrThrow().also { session ->
                        storeSession(session, password)
                        getOA().clearCache()
                    }
                }
                // Authentication errors from the server are rethrown unchanged and never fall back
                // to a stored session.
                loginResult.exceptionOrNull() is AuthenticateApiException -> {
                    // Only a not yet activated account keeps its username and password. Single
                    // sign-on and prepareLogin pass a null password, so they never take this path.
                    if (loginResult.exceptionOrNull() is AccountNotActivatedException &&
                        username != null &&
                        password != null) {
                        // Keep the credentials of the not yet activated account for a later login
                        prepareLogin(username, password)
                    }
                    // The non-null assertion relies on this branch being reached only when
                    // exceptionOrNull is an AuthenticateApiException.
                    throw loginResult.exceptionOrNull()!!
                }
                else -> {
                    // Something unknown but possibly recoverable happened, use an existing session if it
                    // is still active.
                    restoreSession(username)?.takeIf { isValidLoginInterval(it.lastAuthenticationAt) }
                        ?: throw loginResult.exceptionOrNull() ?: NoResultException()
                }
            }
        }
    }

    // endregion

    // region Single Sign-On Workflow

    private fun singleSignOnWebLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String, autoCreateAccount: Boolean
    ): BaseRequest<Session> {
        // Targets the provider-specific login endpoint, with autoCreateAccount supplied by the
        // caller.
        val request = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createSingleSignOnLoginRequest(singleSignOnProvider, idToken, autoCreateAccount),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions)
        )

        return request.transformOptional { authenticateResponse ->
            val username = authenticateResponse?.data?.user ?: "-"
            Session.tryCreate(authenticateResponse, username)
        }
    }

    // endregion

    // region Session Verification Workflow

    private fun validateActiveSession(session: Session): BaseRequest<Session> {
        // Checks a locally active session against the server. Success passes the refreshed session
        // through; any failure becomes the request's error, and authentication errors also log a
        // reason first.
        val username = session.username
        val token = session.token

        return validateToken(username, token)
            .chainResult { result ->
                val error = result.exceptionOrNull()
                    ?: return@chainResult RequestFactory.createResultRequest(result.getOrThrow())

                if (error is AuthenticateApiException) {
                    val tokenExpiresAt = session.tokenExpiresAt
                    val expiresMillis = TimestampUtils.millisFromIso8601Timestamp(tokenExpiresAt)
                    // The logged reason combines the server code with how the stored expiry
                    // compares to now. Example: code c with tokenExpiresAt one hour ahead gives
                    // c_token_not_expired. A 0 result from the parser is treated as a missing
                    // timestamp.
                    val errorReason = when {
                        expiresMillis == 0L -> "${error.code}_missing_tokenExpiresAt"
                        System.currentTimeMillis() < expiresMillis -> "${error.code}_token_not_expired"
                        else -> "${error.code}_token_expired"
                    }
                    configuration.logger.e("oasdk_token_validation_failed", errorReason)

                    // Fallback request that logs out and logs in again with the stored values (not executed)
                    loadUsernameAndPassword().chainOptional { credentials ->
                        if (credentials != null && session.username == credentials.first) {
                            logout().chainOptional { login(credentials.first, credentials.second) }
                        } else {
                            RequestFactory.createResultRequest(
                                MissingCredentialsException("Session validation failed and fallback login not possible due to missing credentials")
                            )
                        }
                    }
                }

                // Whatever its type, the caller receives the original error.
                RequestFactory.createResultRequest(error)
            }
    }

    /**
     * Starts at most one asynchronous token validation per process: didRenewToken lives in the
     * companion object and is not reset here, so later calls return at once.
     */
    private fun renewTokenInBackground(session: Session) {
        // shouldValidate on the session decides whether renewal is due at all, and the flag is set
        // only when it is.
        if (didRenewToken || !session.shouldValidate()) {
            return
        }

        didRenewToken = true

        // abs keeps the logged day count non-negative even if the stored timestamp lies in the
        // future. Example: a last authentication 10.5 days ago logs 10 days, because toDays
        // truncates.
        val days = TimeUnit.MILLISECONDS.toDays(abs(System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(session.lastAuthenticationAt)))

        configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token after $days days (background)")

        // The outcome is only logged. On success, validateToken's handleSessionUpdate step has
        // stored the refreshed session, and autoLogin does not wait for any of this.
        validateToken(session.username, session.token).asyncResult { result ->
            if (result.isSuccess) {
                configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token succeeded")
            } else {
                configuration.logger.d(CommunityUserModule::class.java.name, "Renewing the token failed, error: ${result.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Converts any AuthenticateResponse request into a stored Session. A failed response is
     * rethrown by getOrThrow inside the block request; a successful one is stored without touching
     * the saved password.
     */
    fun handleSessionUpdate(
        username: String?,
        authenticateResponseRequest: BaseRequest<AuthenticateResponse>
    ): BaseRequest<Session> {
        return authenticateResponseRequest.chainResult { result ->
            createBlockRequest {
                result.getOrThrow().let { response ->
                    Session.tryCreate(response, username)
                        ?.also { session -> storeSession(session, password = null) }
                }
            }
        }
    }

    // endregion

    // region Community User Module

    override fun autoLogin(): BaseRequest<Session> {
        // Defaults to no server validation, so a locally active session is returned immediately.
        return autoLogin(validate = false)
    }

    override fun autoLogin(validate: Boolean): BaseRequest<Session> {
        // Order of preference: an active stored session, then stored credentials passed to login,
        // then failure with MissingCredentialsException.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                // With validate, the session is checked online before being returned. Without it,
                // the stored session comes back at once and a background renewal may start.
                if (validate) {
                    validateActiveSession(session)
                } else {
                    renewTokenInBackground(session)
                    return@chainOptional RequestFactory.createResultRequest(session)
                }
            } else {
                loadUsernameAndPassword().chainOptional { credentials ->
                    if (credentials != null) {
                        // The user has stored credentials, use them to fetch a session
                        login(credentials.first, credentials.second)
                    } else {
                        // There are no credentials, automatic login is not possible
                        RequestFactory.createResultRequest(MissingCredentialsException())
                    }
                }
            }
        }
    }

    override fun canAutoLogin(): BaseRequest<Unit> {
        // Mirrors autoLogin's decision without any network call, succeeding whenever autoLogin
        // would have a session or credentials to try.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                // Already logged in, so the next call to autoLogin() will be successful
                RequestFactory.createResultRequest(Unit)
            } else {
                loadUsernameAndPassword().chainOptional { credentials ->
                    if (credentials != null) {
                        // The user has stored credentials, next autoLogin() will work
                        RequestFactory.createResultRequest(Unit)
                    } else {
                        // There are no credentials, automatic login is not possible
                        RequestFactory.createResultRequest(MissingCredentialsException())
                    }
                }
            }
        }
    }

    override fun login(username: String, password: String): BaseRequest<Session> {
        // An already active session for the same username is returned as is, without contacting
        // the server.
        return sessionLogin(username).chainOptional { session ->
            if (session != null) {
                return@chainOptional RequestFactory.createResultRequest(session)
            }

            // The web login and its finishLogin step are built here, then used below once it is
            // known whether some other session is active.
            val webLoginRequest = webLogin(username, password)
                .chainResult { loginResult -> finishLogin(loginResult, username, password) }
            // sessionLogin without a username finds an active session of any user. That session is
            // logged out first, so its values are cleared before the new user's session is stored.
            sessionLogin().chainOptional { session ->
                if (session != null) {
                    logout().chain { webLoginRequest }
                } else {
                    webLoginRequest
                }
            }
        }
    }

    override fun logout(): BaseRequest<Unit> {
        // Local values and the password are cleared in both branches, whether or not a session is
        // active.
        return sessionLogin().chainOptional { session ->
            val token = session?.token

            if (token != null) {
                val webLogoutRequest = webLogout(token)
                // The local clear is chained before the server logout; the token was read
                // beforehand, so clearing does not lose it.
                clearSessionAndCaches().chainOptional { webLogoutRequest }
            } else {
                // Without a token there is nothing to send to the server, so only local state is
                // cleared.
                clearSessionAndCaches().chainOptional { RequestFactory.createResultRequest(Unit) }
            }
        }
    }

    /**
     * Reads the stored username, which prepareLogin can set even when there is no session.
     */
    override val userName: String?
        get() = getValue(KEY_USER_NAME)

    /**
     * Null unless restoreSession finds complete stored values for the stored user and
     * Session.isActive holds.
     */
    override val activeSession: Session?
        get() = getActiveSession(userName)

    /**
     * Records only the username; the password and session values stay as they are.
     */
    override fun prepareLogin(username: String) {
        setValue(KEY_USER_NAME, username)
    }

    /**
     * Stores the username in plain storage and the password in the encrypted store, so
     * loadUsernameAndPassword succeeds if the last-authentication check allows it.
     */
    override fun prepareLogin(username: String, password: String) {
        setValue(KEY_USER_NAME, username)
        storePassword(password)
    }

    override fun prepareLogin(session: Session?, withAutoLogin: Boolean): BaseRequest<Session> {
        // Null and inactive sessions are rejected with different exceptions before anything is
        // stored.
        session ?: return RequestFactory.createResultRequest(InvalidSessionException("Session parameter is null"))

        if (!session.isActive) {
            return RequestFactory.createResultRequest(NoActiveSessionException("Session is expired"))
        }

        // Passing a success result reuses finishLogin's storing and cache clearing; the null
        // password keeps any saved password.
        var prepareLoginRequest = finishLogin(Result.success(session), session.username, null)
        if (withAutoLogin) {
            // With auto login, the stored session is then validated against the server through
            // autoLogin(validate = true).
            prepareLoginRequest = prepareLoginRequest.chain { this.autoLogin(validate = true) }
        }
        return prepareLoginRequest
    }

    /**
     * Every createBaseRequest call in this class passes these options, so all its requests use the
     * DONT_CACHE policy; a new options object is built on each access.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
    }

    // endregion

    // region Single Sign-On Module

    override fun singleSignOnLogin(singleSignOnProvider: SingleSignOnProvider, idToken: String): BaseRequest<Session> {
        // Defaults autoCreateAccount to true.
        return singleSignOnLogin(singleSignOnProvider, idToken, true)
    }

    override fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<Session> {
        // The username for finishLogin comes from the successful session. On failure it is null,
        // so the not-activated credential saving cannot apply.
        val singleSignOnRequest = singleSignOnWebLogin(singleSignOnProvider, idToken, autoCreateAccount)
            .chainResult { loginResult ->
                finishLogin(loginResult, loginResult.getOrNull()?.username, null)
            }
        // Unlike login, there is no same-user shortcut: any active session is logged out before
        // the single sign-on request runs.
        return sessionLogin().chainOptional { session ->
            if (session != null) {
                logout().chain { singleSignOnRequest }
            } else {
                singleSignOnRequest
            }
        }
    }

    // endregion

    // region Web Module

    override fun getLostPasswordUrl(showNavigation: Boolean): String {
        // navigation is always sent, as true or false.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("lostpassword.html")
            .appendQueryParameter("navigation", showNavigation.toString())

        return builder.build().toString()
    }

    /**
     * A null token is passed straight to appendQueryParameter; isWebview is always true.
     */
    override fun getResetPasswordUrl(showNavigation: Boolean, token: String?): String {
        val builder = basePortalUriBuilder
            .appendPath("community.forgottenPasswordAction.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", token)
            .appendQueryParameter("isWebview", "true")

        return builder.build().toString()
    }

    override fun getRegistrationUrl(showNavigation: Boolean,
                                    enableSingleSignOn: Boolean,
                                    nativeSingleSignOnProviders: Set<SingleSignOnProvider>?,
                                    showOnboarding: Boolean): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())

        // The SSO parameters are added only when at least one native provider is given, so with a
        // null or empty set the enableSingleSignOn flag is not sent at all. Example: a set of
        // APPLE and GOOGLE gives signOnNative as their raw values joined by commas in set order.
        if (!nativeSingleSignOnProviders.isNullOrEmpty()) {
            builder.appendQueryParameter("enableSso", enableSingleSignOn.toString())
            builder.appendQueryParameter("signOnNative", nativeSingleSignOnProviders.joinToString(",") { it.mRawValue })
            // signOnSort is the fixed order Google, Facebook, Apple, whichever providers are
            // native.
            builder.appendQueryParameter("signOnSort", listOf(
                SingleSignOnProvider.GOOGLE.mRawValue,
                SingleSignOnProvider.FACEBOOK.mRawValue,
                SingleSignOnProvider.APPLE.mRawValue
            ).joinToString(",")
            )
        }

        // When showOnboarding is false, next=skipOnboarding is added; otherwise no next parameter
        // is sent.
        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        // country is appended only when the configuration has one.
        configuration.country?.let { country ->
            builder.appendQueryParameter("country", country)
        }

        return builder.build().toString()
    }

    override fun getDirectSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        showOnboarding: Boolean): String {
        // Opens the registration page with enableSso=true and the given provider's raw value in
        // signOnSubmit.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("enableSso", "true")
            .appendQueryParameter("signOnSubmit", singleSignOnProvider.mRawValue)

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let { country ->
            builder.appendQueryParameter("country", country)
        }

        return builder.build().toString()
    }

    override fun getDirectEmailRegistrationUrl(showNavigation: Boolean, showOnboarding: Boolean): String {
        // Sends forceEmail=true; onboarding and country are handled as in getRegistrationUrl.
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("forceEmail", "true")

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let { country ->
            builder.appendQueryParameter("country", country)
        }

        return builder.build().toString()
    }

    override fun getLoginUrl(email: String?): String {
        val builder = basePortalUriBuilder
            .appendPath("community")
            .appendPath("sign-in.html")

        val prefilledEmail = email?.let { URLEncoder.encode(it, "utf-8").replace("+", "%20") }

        configuration.country?.let { country ->
            builder.appendQueryParameter("country", country)
        }

        // The email is appended already encoded
        val url = builder.build().toString()
        if (prefilledEmail == null) {
            return url
        }
        // The email is appended by hand so it is not encoded a second time, and the separator
        // depends on whether country already started a query. Example: with a country the URL ends
        // ?country=de&email=..., and without one it ends sign-in.html?email=....
        val separator = if (url.contains("?")) "&" else "?"
        return url + separator + "email=" + prefilledEmail
    }

    override fun getOnboardingUrl(showNavigation: Boolean, userToken: String?): String {
        // userToken may be null and is handed to appendQueryParameter as is.
        return basePortalUriBuilder
            .appendPath("mypage")
            .appendPath("onboarding.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", userToken)
            .build()
            .toString()
    }

    override fun getExitInterviewUrl(userToken: String): String {
        return basePortalUriBuilder
            .appendPath("mypage")
            .appendPath("exit-interview.html")
            .appendQueryParameter("token", userToken)
            .build()
            .toString()
    }

    override fun getProfileDeletionUrl(): BaseRequest<String> {
        // Needs a logged-in session, which RequestFactory.createSessionBasedRequest provides. The
        // path is built from the session's username and user id, and its token goes in as a query
        // parameter.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createResultRequest(
                basePortalUriBuilder
                    .appendPath(session.username)
                    .appendPath(session.userId)
                    .appendPath("profile-edit.html")
                    .appendQueryParameter("token", session.token)
                    .appendQueryParameter("isWebview", "true")
                    .build()
                    .toString()
            )
        }
    }

    override fun getNativeSingleSignOnUrl(showNavigation: Boolean,
                                          singleSignOnProvider: SingleSignOnProvider,
                                          idToken: String,
                                          showOnboarding: Boolean): String {
        // lang comes from configuration.locale through getLanguageFromLocale, and the idToken is
        // placed in the URL query.
        val builder = basePortalUriBuilder
            .appendPath("community.sso.tokenLogin.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("ssoProvider", singleSignOnProvider.mRawValue)
            .appendQueryParameter("idToken", idToken)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))

        if (!showOnboarding) {
            builder.appendQueryParameter("next", "skipOnboarding")
        }

        configuration.country?.let { country ->
            builder.appendQueryParameter("country", country)
        }

        return builder.build().toString()
    }

    override fun resendActivationEmail(username: String): BaseRequest<Unit> {
        val request = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createResendActivationEmailRequest(username),
                object : TypeReference<AuthenticateResponse>() {},
                defaultCachingOptions)
        )

        // Only ok_100 counts as success. Other codes, or a missing response, become a
        // ResendActivationEmailException with the server's code and message.
        return request.chainOptional { response ->
            if (response?.code == "ok_100") {
                RequestFactory.createResultRequest(Unit)
            } else {
                RequestFactory.createResultRequest(
                    ResendActivationEmailException(response?.code, response?.i18nMsg)
                )
            }
        }
    }

    // endregion

    companion object {
        // region Login / Logout

        private const val KEY_USER_NAME = "user_name"
        /**
         * Names the entry in encryptedDataStore, not in the plain value store.
         */
        private const val KEY_PASSWORD = "user_password"
        /**
         * Read only as a fallback when KEY_LAST_AUTHENTICATION_AT is absent, and removed by
         * storeSession.
         */
        private const val KEY_LAST_LOGIN = "last_login"

        // endregion

        // region Session

        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_LOGON_ORG_ID = "logon_org_id"
        private const val KEY_TOKEN = "user_token"
        /**
         * Holds an ISO 8601 timestamp string that TimestampUtils parses for the 180-day check and
         * for the renewal log message.
         */
        private const val KEY_LAST_AUTHENTICATION_AT = "last_authentication_at"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"

        // endregion

        // region Security helpers

        private var secret: String? = null

        /**
         * Use this method to generate the secret key for the community account.
         */
        private fun generateCommunitySecret(): String {
            // Created once and cached in the companion object, so every instance in the process
            // sends the same value.
            if (secret == null) {
                // 130 random bits in base 32 give up to 26 characters. The appended text
                // guarantees at least 8 characters when the random number is small, so
                // substring(0, 8) stays in range.
                val raw = BigInteger(130, SecureRandom()).toString(32) + "mybuffer"
                secret = raw.substring(0, 8)
            }

            return secret!!
        }

        /**
         * Shared by all instances; once renewTokenInBackground sets it, it stays true for the rest
         * of the process.
         */
        private var didRenewToken = false

        // endregion
    }
}
