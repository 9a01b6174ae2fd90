package app.search

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery2.SnippetListFragment
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** From the program's start: the assistant's search (SEARCH_ACTION with a query) lists the content that matches it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AssistantSearchTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun recyclerIn(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recyclerIn(g.getChildAt(it)) } }

    private fun textsIn(view: View): List<String> = (view as? TextView)?.let { listOf(it.text.toString()) }
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textsIn(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun anAssistantSearchListsTheMatchingContent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "Lake")).setup().get()
        var shown = emptyList<String>()
        idleUntil(150) {
            val list = allFragments(activity.supportFragmentManager).filterIsInstance<SnippetListFragment>().firstOrNull()
            shown = list?.view?.let { recyclerIn(it) }?.let { textsIn(it) } ?: emptyList()
            shown.any { it.contains("Lake Loop") }
        }
        println("List shows: $shown")
        assertTrue(shown.toString(), shown.any { it.contains("Lake Loop") })
    }
}
