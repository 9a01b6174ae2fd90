package app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Listens to the child back stack of [fragment] and reports the top entry names and entry counts
 * before and after each change; after [forEntry] only entries of that name are counted and only
 * changes of that count are reported.
 */
abstract class BackStackEntryListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var entryName: String? = null
    private var filtered = false
    private var lastEntryName: String? = null
    private var lastEntryCount = 0

    abstract fun onBackStackChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int)

    fun forEntry(name: String?): BackStackEntryListener {
        entryName = name
        filtered = true
        lastEntryCount = count(fragment.childFragmentManager)
        return this
    }

    private fun count(manager: FragmentManager): Int =
        if (!filtered) manager.backStackEntryCount
        else (0 until manager.backStackEntryCount).count { manager.getBackStackEntryAt(it).name == entryName }

    override fun onBackStackChanged() {
        val manager = fragment.childFragmentManager
        val entryCount = count(manager)
        val currentName = if (manager.backStackEntryCount > 0) manager.getBackStackEntryAt(manager.backStackEntryCount - 1).name else null
        val previousName = lastEntryName
        val previousCount = lastEntryCount
        lastEntryName = currentName
        lastEntryCount = entryCount
        if (filtered && entryCount == previousCount) return
        onBackStackChanged(currentName, previousName, entryCount, previousCount)
    }
}
