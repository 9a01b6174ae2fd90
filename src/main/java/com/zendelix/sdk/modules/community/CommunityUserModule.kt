package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import kotlin.Unit

/**
 * Login, logout and session state for the community backend, plus builders for the web pages used
 * around authentication, registration, onboarding and profile deletion. The url getters return
 * plain strings and make no backend call, unlike the methods returning [BaseRequest].
 */
interface CommunityUserModule : BaseModule {

    /**
     * The tag is a compile-time constant, so its value is inlined into callers. Renaming the
     * string changes the tag seen in logs and by anything filtering on it, and callers must be
     * rebuilt to pick up a new value.
     */
    companion object {

        /**
         * Log tag string to identify token validation errors.
         */
        const val LOG_TAG_TOKEN_VALIDATION_FAILED = "oasdk_token_validation_failed"
    }

    /**
     * The current user name or email address. Null if no user is logged in.
     */
    val userName: String?

    /**
     * Returns a [Session] if logged in, null otherwise.
     */
    val activeSession: Session?

    /**
     * Try to log in using a stored [User]; if any.
     */
    fun autoLogin(): BaseRequest<Session>

    /**
     * Try to log in using a stored [User]; if any.
     */
    fun autoLogin(validateToken: Boolean): BaseRequest<Session>

    /**
     * @suppress
     */
    fun prepareLogin(username: String)

    /**
     * @suppress
     */
    fun prepareLogin(username: String, password: String)

    /**
     * @suppress
     */
    fun prepareLogin(session: Session?, validateToken: Boolean): BaseRequest<Session>

    /**
     * Login using username and password.
     *
     * @param username Required user's E-mail address.
     * @param password Required user's password.
     */
    fun login(username: String, password: String): BaseRequest<Session>

    /**
     * @suppress
     */
    fun validateToken(username: String, token: String): BaseRequest<Session>

    /**
     * Logout the current user.
     *
     * This does *not* cancel current requests to the backend.
     *
     * Depending on the used [CachingStrategy] [LOCAL_ONLY][com.zendelix.sdk.api.coroutine.CachingStrategy.LOCAL_ONLY] may not work anymore after logging out.
     */
    fun logout(): BaseRequest<Unit>

    /**
     * Check if auto login is possible without side effects.
     * Will not run a login if this is true, but run it if false.
     *
     * This checks, amongst other things, if a mandatory survey is missing.
     *
     * LoginError.OA_SURVEY_REQUIRED is returned together with a mandatory survey in the case.
     * LoginError.OA_PROFILE_INCOMPLETE is returned for an incomplete profile.
     */
    fun canAutoLogin(): BaseRequest<Unit>

    /**
     * Resend user activation email.
     */
    fun resendActivationEmail(username: String): BaseRequest<Unit>

    /**
     * Log user in via single sign on. Requires the id token provided by the
     * iOS/Android SDK provider's login(). If the user account does not exist,
     * after successful authentication at a provider, a new account will be
     * created.
     *
     * @param singleSignOnProvider The provider.
     * @param idToken Required id token received by native SSO provider login
     */
    fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ): BaseRequest<Session>

    /**
     * Log user in via single sign on. Requires the id token provided by the
     * iOS/Android SDK provider's login().
     *
     * @param singleSignOnProvider the provider
     * @param idToken required id token received by native SSO provider login
     * @param autoCreateAccount perform account auto creation, if the user is unknown
     */
    fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<Session>

    /**
     * Loads the url to delete the current user's account (profile).
     */
    fun getProfileDeletionUrl(): BaseRequest<String>

    /**
     * Returns the url to the page to ask a user if he would like to stay.
     * A subsequent call to [deleteProfile][com.zendelix.sdk.modules.community.CommunityUserModule.getProfileDeletionUrl]
     * will delete the user profile even if he chooses to stay.
     * Will return null when the user profile was already deleted.
     *
     * @param userToken A login token usually returned by the [deleteProfile][com.zendelix.sdk.modules.community.CommunityUserModule.getProfileDeletionUrl] call.
     */
    fun getExitInterviewUrl(userToken: String): String?

    /**
     * Returns the onboarding pages url.
     */
    fun getOnboardingUrl(showNavigation: Boolean, userToken: String?): String

    /**
     * Returns the login url.
     */
    fun getLoginUrl(email: String?): String

    /**
     * Returns the lost password url.
     */
    fun getLostPasswordUrl(showNavigation: Boolean): String

    /**
     * Returns the reset password url.
     */
    fun getResetPasswordUrl(showNavigation: Boolean, token: String?): String

    /**
     * Returns the single sign on url of the supplied [SingleSignOnProvider].
     */
    fun getDirectSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        showOnboarding: Boolean
    ): String

    /**
     * Returns the single sign on url for the given [singleSignOnProvider], carrying an [idToken]
     * already obtained from the provider's native login. In this it differs from
     * [getDirectSingleSignOnUrl], which takes no token. [showNavigation] and [showOnboarding]
     * control the navigation and onboarding parts of the page, as in the other url getters here.
     */
    fun getNativeSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        showOnboarding: Boolean
    ): String

    /**
     * Returns the registration url, optionally offering the given native [SingleSignOnProvider]s.
     */
    fun getRegistrationUrl(
        showNavigation: Boolean,
        enableSingleSignOn: Boolean,
        nativeSingleSignOnProviders: Set<SingleSignOnProvider>?,
        showOnboarding: Boolean
    ): String

    /**
     * Returns the registration url for plain email sign-up. Unlike [getRegistrationUrl], it takes
     * no single sign on options. [showNavigation] and [showOnboarding] have the same meaning as in
     * the other url getters.
     */
    fun getDirectEmailRegistrationUrl(
        showNavigation: Boolean,
        showOnboarding: Boolean
    ): String
}
