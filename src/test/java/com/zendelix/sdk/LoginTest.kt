package com.zendelix.sdk

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class LoginTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun logInWithPasswordKeepsTheSessionUntilLogOutAndRefusesAWrongPassword() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val user = OAX(context).communityX().user()

        // The failure comes back through syncResult rather than as a thrown exception.
        assertTrue(user.login("demo@example.invalid", "wrong").syncResult().isFailure)
        assertNull(user.activeSession)

        // The session kept after login must name the same user that login returned.
        assertEquals("100", user.login("demo@example.invalid", "demo-pass").sync()!!.userId)
        assertEquals("100", user.activeSession!!.userId)

        user.logout().sync()
        assertNull(user.activeSession)
    }
}
