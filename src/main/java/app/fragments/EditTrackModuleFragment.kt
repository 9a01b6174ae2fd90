package app.fragments

import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.framework.MapContainerFragment

/** A track editing screen whose category [selectionButton] shows the icon loaded by [TrackIconTarget]. */
abstract class EditTrackModuleFragment : MapContainerFragment() {
    abstract val selectionButton: SelectionButton?
}
