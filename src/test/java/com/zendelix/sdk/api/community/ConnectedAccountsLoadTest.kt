package com.zendelix.sdk.api.community

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.pointAtStandIn
import org.junit.Assert.assertEquals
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
class ConnectedAccountsLoadTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun theSignedInUsersConnectedPlatformsAreLoadedWithTheirStateAndNoneWithoutASession() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val oa = OAX(context)
        // Both loads share these caching options, so the only difference between them is the
        // session.
        val fresh = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

        // Before login there is no session, so the load fails.
        assertTrue(oa.communityX().synchronization().loadConnectedAccounts(fresh).syncResult().isFailure)

        oa.communityX().user().login("demo@example.invalid", "demo-pass").sync()
        // The assertion below also fixes the order: Garmin Connect comes before Komoot.
        val accounts = oa.communityX().synchronization().loadConnectedAccounts(fresh).sync()!!
        // The stand-in sends Garmin's connected flag as an explicit null, which reads as not connected.
        assertEquals(listOf("Garmin Connect" to false, "Komoot" to true), accounts.map { it.title to it.isConnected })
    }
}
