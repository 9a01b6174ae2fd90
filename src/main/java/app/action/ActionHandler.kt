/*
 * Declares a callback that receives each SocialProfileAction.
 */
package app.action

interface ActionHandler {
    fun onAction(action: SocialProfileAction)
}
