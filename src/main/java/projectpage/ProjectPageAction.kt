package projectpage

import app.list.DescriptionBottomSheetFragment
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.framework.BaseFragment

/** Actions raised by the content views of a project page. */
enum class ProjectPageAction {
    OPEN_DESCRIPTION;

    /** Carries out the action for [page] from [fragment]. */
    fun execute(fragment: BaseFragment, page: ProjectPage) = when (this) {
        OPEN_DESCRIPTION -> fragment.showDialog(DescriptionBottomSheetFragment.newInstanceFromProjectPage(page), "project_page_description")
    }
}
