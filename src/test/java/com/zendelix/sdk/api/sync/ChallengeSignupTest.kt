/*
 * Checks challenge sign-up with the demo user signed in against a ContentServer. The user loads
 * the server's challenges and signs up through the challenges repository. Each repository sync is
 * then judged by its result and by the challenge ids the server reports for the user.
 * deviceKeyStoreAndServerRule is given the same server instance that the test signs in against.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChallengeSignupTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun signingUpForARunningChallengeMakesItMineAndAFinishedOneIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val challenges = initializedRepositories(context).challenges
        val all = oa.communityX().challenges().loadAllChallenges().sync()!!
        assertEquals(listOf("100 km in Autumn", "Spring Summits"), all.map { it.title })

        // Signing up for 7001 gives a sync result of null, which the test takes as success, and
        // the server then lists 7001 as the user's only challenge.
        challenges.signup(all.first { it.id == "7001" }).sync()
        assertNull(challenges.sync(SyncTrigger.USER, false))
        assertEquals(listOf("7001"), oa.communityX().synchronization().loadChallengeIds().sync()!!.ids)

        // The sign-up for 7002 is accepted locally, but its sync returns a non-null result. The
        // server's list stays at 7001 alone, so the refusal leaves the earlier sign-up in place.
        challenges.signup(all.first { it.id == "7002" }).sync()
        assertNotNull(challenges.sync(SyncTrigger.USER, false))
        assertEquals(listOf("7001"), oa.communityX().synchronization().loadChallengeIds().sync()!!.ids)
    }
}
