/*
 * Extends Renderer with the ability to register ActionHandler callbacks for actions.
 */
package app.action

interface ListenableSource : Renderer {
    fun addListener(listener: ActionHandler)
}
