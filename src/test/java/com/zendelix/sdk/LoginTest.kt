package com.zendelix.sdk

import android.app.Application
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
class LoginTest {

    private val server = ContentServer()

    @Before
    fun deviceKeyStore() = AndroidKeyStoreProvider.install()

    @After
    fun stopServer() = server.stop()

    @Test
    fun logInWithPasswordKeepsTheSessionUntilLogOutAndRefusesAWrongPassword() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val user = OAX(context).communityX().user()

        assertTrue(user.login("demo@example.invalid", "wrong").syncResult().isFailure)
        assertNull(user.activeSession)

        assertEquals("u100", user.login("demo@example.invalid", "demo-pass").sync()!!.userId)
        assertEquals("u100", user.activeSession!!.userId)

        user.logout().sync()
        assertNull(user.activeSession)
    }
}
