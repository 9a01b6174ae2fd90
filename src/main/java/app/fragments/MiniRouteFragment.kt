package app.fragments

import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.framework.MapContainerFragment

/** A compact route screen whose [SelectionButton] shows the images loaded by [ButtonImageTarget]. */
abstract class MiniRouteFragment : MapContainerFragment() {
    abstract fun findSelectionButton(): SelectionButton?
}
