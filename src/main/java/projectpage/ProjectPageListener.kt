/*
 * Receives the actions that a project page's content views raise.
 */
package projectpage

interface ProjectPageListener {
    fun onProjectPageAction(action: ProjectPageAction)
}
