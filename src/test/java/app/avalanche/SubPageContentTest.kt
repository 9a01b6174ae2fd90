package app.avalanche

import android.app.Application
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A detail sub-page is offered only when the item holds the content it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubPageContentTest {

    private fun ooi(type: String, texts: String, extra: String = "") = ObjectMappers.getSharedMapper().readValue(
        """{"id":"9","type":"$type","title":"T","point":[10.5,47.2],"texts":{$texts}$extra}""", OoiDetailed::class.java)

    @Test
    fun blankOrMisplacedTextsOpenNoSubPage() {
        assertTrue(OoiDetailFragment2.isAvailableFor(ooi("poi", """"tip":"Go early"""")))
        assertFalse(OoiDetailFragment2.isAvailableFor(ooi("poi", """"tip":"  ","short":"Nice"""")))

        assertTrue(DirectionsFragment.hasDirections(ooi("tour", """"directions":"Turn left"""")))
        assertFalse(DirectionsFragment.hasDirections(ooi("poi", """"directions":"Turn left"""")))

        assertTrue(WeatherFragment.hasWeatherDescription(ooi("poi", """"weatherDescription":"Sunny"""")))
        assertFalse(WeatherFragment.hasWeatherDescription(ooi("poi", """"short":"Sunny"""")))
    }

    @Test
    fun hutDescriptionsNeedAClassifiedHutAndTheApproachNeedsTransitParkingOrDirections() {
        val rooms = """"roomsDescription":"Four dorms""""
        assertTrue(DescriptionFragment.hasDescriptions(ooi("hut", rooms, ""","labels":["classifiedPoi"]""")))
        assertFalse(DescriptionFragment.hasDescriptions(ooi("hut", rooms)))

        assertTrue(GettingThereFragment.hasContent(ooi("tour", """"parking":"At the chapel"""")))
        assertFalse(GettingThereFragment.hasContent(ooi("tour", """"long":"A walk"""")))
    }
}
