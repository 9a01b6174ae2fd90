package app.action2

import android.app.Application
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OoiActionTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = ContentServer()

    @Before
    fun startServer() = pointAtStandIn(context, server)

    @After
    fun stopServer() = server.stop()

    private fun ooi(type: String, extra: String = "") = ObjectMappers.getSharedMapper().readValue(
        """{"id":"9","type":"$type","title":"T","point":[10.5,47.2]$extra}""", OoiDetailed::class.java)

    private fun meta(workflow: String, userAccess: Boolean? = null) =
        ""","meta":{"workflow":"$workflow"${userAccess?.let { ""","premium":{"userAccess":$it}""" } ?: ""}}"""

    @Test
    fun theActionsOfferedForAnItemFromTheServerFollowWhatItHolds() {
        val tour = OAX(context).contents().loadOoi("2001", OoiType.TOUR, null).sync()!!

        assertTrue(OoiAction.OPEN_DESCRIPTION.isAvailable(context, tour))
        assertTrue(OoiAction.PLAN_A_ROUTE.isAvailable(context, tour))
        assertFalse(OoiAction.OPEN_CONDITIONS.isAvailable(context, tour))
        assertFalse(OoiAction.OPEN_REACHABILITY.isAvailable(context, tour))
        assertFalse(OoiAction.STAR_LIST.isAvailable(context, tour))
        assertEquals(OoiAction.OPEN_GETTING_THERE_DIALOG, OoiAction.fromMenuItemId(R.id.ooi_menu_plan_a_route))
        assertFalse(OoiAction.OPEN_DESCRIPTION.isAvailable(null, tour))
    }

    @Test
    fun aPremiumLockedItemRefusesTheApproachReviewsAndConditionsUntilBought() {
        val locked = ooi("poi", meta("published", userAccess = false))
        val bought = ooi("poi", meta("published", userAccess = true))

        for (action in listOf(OoiAction.PLAN_A_ROUTE, OoiAction.OPEN_GETTING_THERE_DIALOG, OoiAction.NEW_REVIEW, OoiAction.OPEN_REVIEWS)) {
            assertFalse(action.name, action.isAvailable(context, locked))
            assertTrue(action.name, action.isAvailable(context, bought))
        }
        assertFalse(OoiAction.PLAN_A_ROUTE.isAvailable(context, ObjectMappers.getSharedMapper()
            .readValue("""{"id":"9","type":"poi","title":"T"}""", OoiDetailed::class.java)))
    }

    @Test
    fun onlyPublishedItemsOfOthersCanBeBookmarkedOrStarred() {
        assertTrue(OoiAction.BOOKMARK.isAvailable(context, ooi("tour", meta("published"))))
        assertFalse(OoiAction.BOOKMARK.isAvailable(context, ooi("tour", meta("draft"))))
        assertFalse(OoiAction.BOOKMARK.isAvailable(context, ooi("organisation", meta("published"))))

        assertTrue(OoiAction.STAR_LIST.isAvailable(context, ooi("list", meta("published"))))
        assertFalse(OoiAction.STAR_LIST.isAvailable(context, ooi("list", meta("draft"))))
        assertFalse(OoiAction.STAR_LIST.isAvailable(context, ooi("tour", meta("published"))))
    }

    @Test
    fun followReviewsAndConditionsRefuseWhatTheyDoNotApplyTo() {
        val organisation = ooi("organisation", meta("published"))
        assertFalse(OoiAction.FOLLOW.isAvailable(context, organisation))
        assertFalse(OoiAction.UNFOLLOW.isAvailable(context, organisation))
        assertFalse(OoiAction.NEW_REVIEW.isAvailable(context, organisation))

        assertFalse(OoiAction.NEW_REVIEW.isAvailable(context, ooi("tour", ""","labels":["plan"]""")))
        assertTrue(OoiAction.NEW_QUESTION.isAvailable(context, ooi("hut")))
        assertFalse(OoiAction.NEW_CONDITION.isAvailable(context, ooi("hut")))
        assertFalse(OoiAction.OPEN_CONDITIONS.isAvailable(context, ooi("hut", ""","communityInfo":{"conditionCount":0}""")))
        assertTrue(OoiAction.OPEN_CONDITIONS.isAvailable(context, ooi("hut", ""","communityInfo":{"conditionCount":2}""")))
    }

    @Test
    fun theGalleryHoldsOnlyGalleryImagesAndAnImageIsItsOwnGallery() {
        val poi = ooi("poi", ""","images":[{"id":"a","type":"image","title":"A","relations":["isGallery"]},
            {"id":"b","type":"image","title":"B","relations":["isBackground"]}]""")
        assertEquals(listOf("a"), OoiIdExtractor.getGalleryImages(poi).map { it.id })
        assertTrue(OoiAction.OPEN_GALLERY.isAvailable(context, poi))
        assertFalse(OoiAction.OPEN_GALLERY.isAvailable(context, ooi("poi", ""","images":[{"id":"b","type":"image","title":"B"}]""")))
        assertEquals(listOf("9"), OoiIdExtractor.getGalleryImages(ooi("image")).map { it.id })
    }
}
