package com.zendelix.sdk.api.pushnotification

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.pointAtStandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushTokenTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun theFirebaseTokenIsRegisteredOnlyForASignedInUser() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val oa = OAX(context)

        assertTrue(oa.pushNotification().sendFirebaseToken("fcm-token-1").syncResult().isFailure)

        oa.communityX().user().login("demo@example.invalid", "demo-pass").sync()
        // The same token is accepted once the demo user is signed in.
        assertTrue(oa.pushNotification().sendFirebaseToken("fcm-token-1").syncResult().isSuccess)

        oa.communityX().user().logout().sync()
        // After logout there is no session, so the send fails again.
        assertTrue(oa.pushNotification().sendFirebaseToken("fcm-token-1").syncResult().isFailure)
    }
}
