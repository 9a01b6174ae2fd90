package app.fragments

import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CategoryTreeFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theTourCategoryTreeListsTheProjectsTourCategories() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openFragmentWithTransitions(CategoryTreeFragment.newInstanceFromOoi("Tours", OoiType.TOUR, "tour"), null)
        shadowOf(Looper.getMainLooper()).idle()
        val tree = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as CategoryTreeFragment
        idleUntil(50) { tree.categoryTreeAdapter.items.isNotEmpty() }

        assertEquals(listOf("Hiking", "Mountain hike"), tree.categoryTreeAdapter.items.map { it.title })
    }
}
