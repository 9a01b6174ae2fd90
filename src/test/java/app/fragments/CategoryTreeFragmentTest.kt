package app.fragments

import androidx.recyclerview.widget.RecyclerView
import app.gallery2.SnippetListFragment
import android.view.View
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CategoryTreeFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theDrawersCategoryEntryListsTheTourCategoriesAndACategoryWithoutSubcategoriesListsItsContent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer's category entry (a project menu of type category) opens the tour tree, titled with the entry.
        val drawer = activity.window.decorView
        idleUntil(50) { viewShowing(drawer, "Tour categories") != null }
        generateSequence(viewShowing(drawer, "Tour categories")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? CategoryTreeFragment }
        idleUntil(50) { shown()?.categoryTreeAdapter?.items?.isNotEmpty() == true }
        val tree = shown()!!

        // The stand-in sends "Mountain hike" with an explicit null for its track stats types.
        assertEquals(listOf("Hiking", "Mountain hike"), tree.categoryTreeAdapter.items.map { it.title })

        // A tap on a category without subcategories lists its content: the hiking tour, not the mountain hike.
        val rows = tree.requireView().findViewById<RecyclerView>(R.id.category_tree_list)
        idleUntil(20) { rows.childCount > 0 }
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { viewShowing(it, "Hiking") != null }.performClick()
        val search = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? MapSearchFragment }
        val list = { search()?.childFragmentManager?.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment }
        idleUntil(60) { !list()?.items.isNullOrEmpty() }
        assertEquals(listOf("Lake Loop"), list()!!.items.map { it.title })
    }
}
