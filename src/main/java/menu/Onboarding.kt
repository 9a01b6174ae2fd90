package menu

import app.menu.Navigator
import knowledge.KnowledgePageFragment.Page

/** Shows the knowledge pages that introduce a feature, alone or as a slider dialog. */
object Onboarding {
    enum class Feature {
        AUDIOGUIDE, MY_MAP, REACHABILITY, SAVE_OFFLINE, SKYLINE, SKYLINE_OFFLINE;

        /** The knowledge page key, as the navigation targets name them. */
        val key: String get() = name.lowercase()
    }

    @JvmStatic
    fun showPage(origin: Any?, page: Page) = Navigator.showKnowledgePage(origin, page.toConfig())

    @JvmStatic
    fun showPages(origin: Any?, pages: List<Page>) = Navigator.showActionDialogs(origin, pages.map { it.toConfig() })

    @JvmStatic
    fun showPageDialog(origin: Any?, page: Page, tag: String?) = showPagesDialog(origin, listOf(page), tag)

    @JvmStatic
    fun showPagesDialog(origin: Any?, pages: List<Page>, tag: String?) =
        Navigator.showActionDialogs(origin, pages.map { it.toConfig() }, tag)
}
