package buddy.beacon

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.pointAtStandIn
import com.zendelix.sdk.utils.TimestampUtils
import kotlinx.coroutines.runBlocking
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
class LocationQueueTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aBacklogOfPositionsThatFailsToSendIsSentWholeNextTimeSoFollowersSeeTheNewestPosition() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val oax = OAX(context)
        // The returned user id is the one that fetchLastLocations is asked about at the end.
        val me = oax.communityX().user().login("demo@example.invalid", "demo-pass").sync()!!.userId
        val queue = LocationQueue(oax)
        // 26 positions a minute apart, one more than a request carries.
        val start = System.currentTimeMillis() - 26 * 60_000L
        // Each position is 0.001 degrees further north and one minute later than the one before,
        // starting 26 minutes ago, so position 25 is the newest, at about now.
        val positions = (0 until 26).map { i ->
            PelvaNixMessage.builder().point(ApiLocation(47.0 + i / 1000.0, 11.0))
                .messageDateTime(TimestampUtils.iso8601Timestamp(start + i * 60_000L)).build()
        }
        positions.forEach { queue.enqueue(it) }

        // The user is not Pro yet, so the server refuses the positions; once Pro, the next send goes through.
        assertTrue(runBlocking { queue.sendNewPosition(null, false) }.isFailure)
        server.grantMembership("demo@example.invalid", 1)
        // This send succeeds only after membership is granted for the demo user, with membership
        // value 1.
        assertTrue(runBlocking { queue.sendNewPosition(null, false) }.isSuccess)

        val last = oax.pelvaNix().fetchLastLocations(listOf(me)).sync()!!.single()
        // The server's last location must carry the timestamp of the 26th position, the newest one
        // queued.
        assertEquals(positions.last().messageDateTime, last.messageDateTime)
    }
}
