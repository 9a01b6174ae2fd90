package helpers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendelix.showcase.map.MapSnippetFragment

/** Back stack listeners for the child fragments of [fragment]. */
class BackStackHelper(private val fragment: Fragment) {

    /**
     * Once the entry named [tag] leaves the back stack (a back press), the snippet sheet shown
     * under that tag drops its selection, so the map and the sheet agree again.
     */
    fun listenerFor(tag: String): FragmentManager.OnBackStackChangedListener {
        var onStack = false
        return FragmentManager.OnBackStackChangedListener {
            val manager = fragment.childFragmentManager
            val present = (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == tag }
            if (onStack && !present) {
                (manager.findFragmentByTag(tag) as? MapSnippetFragment)?.clearSelectionByTap()
            }
            onStack = present
        }
    }
}
