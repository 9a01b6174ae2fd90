package projectpage

import app.units.format.FormatterFactory
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage

/** A view that shows part of a project page and reports its actions to a listener. */
interface ProjectPageDescriptionView {
    fun setListener(listener: ProjectPageListener)

    fun bindProjectPage(oa: OAX, formatter: FormatterFactory, projectPage: ProjectPage)
}
