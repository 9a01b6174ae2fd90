package app.viewmodel

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentReachLoaderTest {

    private val server = ContentServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop()

    /**
     * Every aspect built here belongs to tour 2001, so all tracked counts land on the report that
     * the first test loads for that id.
     */
    private fun aspect(name: String, count: Int) = ContentReachAspect.builder().name(name).count(count).type(OoiType.TOUR).id("2001").build()

    @Test
    fun theReportOfATourCountsTheViewsTrackedForIt() {
        pointAtStandIn(context, server)
        OAX(context).contentReach().track(listOf(aspect("page", 2), aspect("teaser", 3), aspect("share", 1))).syncResult()

        val loader = ContentReachLoader("2001", context)
        loader.register()
        loader.observeForever { }
        // The empty observer makes the LiveData active. idleUntil then runs the main looper in up
        // to 50 steps of 100 ms until a value arrives.
        idleUntil(50) { loader.value != null }

        val reaches = loader.value!!.reaches
        // The test tracks teaser 3, page 2 and share 1. The report reads these back as teasers 3,
        // details 2 and actions 1, and downloads is 0 because nothing was tracked for it.
        assertEquals(listOf(3L, 2L, 1L, 0L), listOf(reaches.teasers, reaches.details, reaches.actions, reaches.downloads))
    }

    @Test
    fun aNonNumericIdOrNothingToTrackIsRefusedBeforeAnyRequest() {
        pointAtStandIn(context, server)
        val reach = OAX(context).contentReach()

        assertTrue(reach.loadReport("tour-1").syncResult().exceptionOrNull() is InvalidParameterException)
        // A numeric but negative id is refused as well, though only the failure is checked here,
        // not its exception type.
        assertTrue(reach.loadReport("-1").syncResult().isFailure)
        assertTrue(reach.track(emptyList()).syncResult().isFailure)
    }
}
