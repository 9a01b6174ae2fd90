/*
 * Checks how TravelTimeViewModel reuses the LiveData it hands out for a travel-time request. The
 * same item with the same departure time and search mode gives back the same object. Changing the
 * time or the mode gives a new one, and a request that was never started holds no value.
 */
package app.viewmodel

import android.app.Application
import android.os.Looper
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TravelTimeViewModelTest {

    @Test
    fun anUnchangedRequestIsReusedAndAChangedTimeOrModeStartsANewOneButNothingIsAskedWithoutAStart() {
        val viewModel = TravelTimeViewModel(RuntimeEnvironment.getApplication())
        val chapel = ObjectMappers.getSharedMapper().readValue("""{"id":"1001","type":"poi","title":"Chapel"}""", OoiSnippet::class.java)
        viewModel.setDepartureTime(9, 30)

        val first = viewModel.loadTravelTime(chapel)
        // Unchanged inputs return the very same LiveData instance.
        assertSame(first, viewModel.loadTravelTime(chapel))

        viewModel.setDepartureTime(10, 0)
        val later = viewModel.loadTravelTime(chapel)
        // Moving the departure from 9:30 to 10:00 yields a new instance.
        assertNotSame(first, later)

        viewModel.searchMode = TravelTimeSearchMode.ARRIVAL
        // Switching to ARRIVAL with the time unchanged also yields a new instance.
        assertNotSame(later, viewModel.loadTravelTime(chapel))

        shadowOf(Looper.getMainLooper()).idle()
        // Even after the main looper has run, the 10:00 request holds no value, because nothing
        // started it.
        assertFalse((later as BroadcastLiveData<*>).isValueSet())
    }
}
