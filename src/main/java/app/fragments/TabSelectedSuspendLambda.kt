package app.fragments

import app.gallery2.SnippetListFragment
import com.google.android.material.tabs.TabLayout

// Shows the snippets of the selected tab's index, or clears the list when the tab has no index or there are no months/days tabs
internal fun onMonthsDaysTabSelected(tab: TabLayout.Tab, fragment: MapListDestination, listFragment: SnippetListFragment) {
    // A tag that is missing or not an Int counts as having no index.
    val index = tab.tag as? Int
    if (index != null && fragment.hasMonthsDaysTabs()) {
        listFragment.setItemsFromSource(fragment.monthsDaysSource(index))
    } else {
        listFragment.setItemsFromSource(null)
    }
}
