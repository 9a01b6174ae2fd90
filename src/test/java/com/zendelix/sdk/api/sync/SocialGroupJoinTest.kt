package com.zendelix.sdk.api.sync

import android.app.Application
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertFalse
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
class SocialGroupJoinTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun joiningAPublicGroupMakesMeAMemberWhileAPrivateOneRefuses() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val groups = initializedRepositories(context).socialGroups

        fun member(id: String) = oa.communityX().synchronization().loadSocialGroups(listOf(id)).sync()!!.single().participants.any { it.id == "100" && it.isAccepted }
        // The queued join goes out with the next sync, the app's own or this one.
        groups.join("8501").sync()
        repeat(50) { if (!member("8501")) groups.sync(SyncTrigger.USER, false).also { Thread.sleep(100) } }
        assertTrue(member("8501"))

        groups.join("8502").sync()
        repeat(5) { groups.sync(SyncTrigger.USER, false).also { Thread.sleep(100) } }
        assertFalse(member("8502"))
    }
}
