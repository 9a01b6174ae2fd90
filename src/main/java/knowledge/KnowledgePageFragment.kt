package knowledge

import app.action2.ActionRequest
import menu.Onboarding

/** Feature onboarding pages: a feature's knowledge page, optionally with an action button. */
object KnowledgePageFragment {
    enum class Action(val request: ActionRequest.Action) {
        OPEN_FEATURE(ActionRequest.Action.OPEN_FEATURE),
    }

    class Page @JvmOverloads constructor(val feature: Onboarding.Feature, val action: Action? = null) {
        fun toConfig() = ActionRequest.Config(feature.key, action?.request)
    }
}
