package app.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Watches the child back stack of [fragment] and reports each change with the class name and tag
 * of the fragment now on top, and the new and previous entry counts.
 */
abstract class BackStackListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var count = fragment.childFragmentManager.backStackEntryCount
    private val ignoredTags = mutableSetOf<String>()

    /** Fragments with [tag] are never reported as the top fragment. */
    fun ignoreTag(tag: String) = apply { ignoredTags += tag }

    override fun onBackStackChanged() {
        val manager = fragment.childFragmentManager
        val old = count
        count = manager.backStackEntryCount
        val top = manager.fragments.lastOrNull { it.tag !in ignoredTags }
        onBackStackUpdated(top?.javaClass?.name, top?.tag, count, old)
    }

    abstract fun onBackStackUpdated(fragment: String?, tag: String?, backstackCount: Int, oldBackstackCount: Int)
}
