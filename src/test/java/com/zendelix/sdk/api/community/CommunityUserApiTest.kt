package com.zendelix.sdk.api.community

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ResendActivationEmailException
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityUserApiTest {

    private val server = ContentServer()
    private lateinit var oax: OAX

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        pointAtStandIn(RuntimeEnvironment.getApplication(), server)
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun anInactiveAccountCannotLogInAndOnlyItGetsTheActivationMailAgain() {
        val user = oax.communityX().user()
        assertTrue(user.login("new@example.invalid", "new-pass").syncResult().isFailure)
        assertNull(user.activeSession)

        // Only the inactive account gets the mail again. The active demo account and an unknown
        // address both fail with ResendActivationEmailException.
        assertTrue(user.resendActivationEmail("new@example.invalid").syncResult().isSuccess)
        assertTrue(user.resendActivationEmail("demo@example.invalid").syncResult().exceptionOrNull() is ResendActivationEmailException)
        assertTrue(user.resendActivationEmail("nobody@example.invalid").syncResult().exceptionOrNull() is ResendActivationEmailException)
    }

    @Test
    fun theRegistrationPageOffersSingleSignOnOnlyForNativeProvidersAndCanSkipOnboarding() {
        val user = oax.community().user()
        // With no providers and the last argument true, neither enableSso nor next appears in the
        // URL.
        val plain = Uri.parse(user.getRegistrationUrl(false, true, emptySet(), true))
        assertNull(plain.getQueryParameter("enableSso"))
        assertNull(plain.getQueryParameter("next"))

        // Naming APPLE turns on enableSso and names it as native, in lowercase. With the last
        // argument false, the URL also carries next=skipOnboarding.
        val sso = Uri.parse(user.getRegistrationUrl(false, true, setOf(SingleSignOnProvider.APPLE), false))
        assertEquals("true", sso.getQueryParameter("enableSso"))
        assertEquals("apple", sso.getQueryParameter("signOnNative"))
        // The sort parameter lists google, facebook and apple, even though only apple was named.
        assertEquals("google,facebook,apple", sso.getQueryParameter("signOnSort"))
        assertEquals("skipOnboarding", sso.getQueryParameter("next"))
    }

    @Test
    fun theProfileDeletionPageNeedsASession() {
        // No login happened in this test, so there is no session and the request fails.
        assertTrue(oax.communityX().user().getProfileDeletionUrl().syncResult().isFailure)
    }
}
