/*
 * Edits a segment's way point in a dialog with a title field, a description field and an icon
 * spinner. Save reports the values through the Listener, and delete asks for removal; both close
 * the dialog. The segment id from the arguments decides whether delete is offered at all.
 */
package app.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment

/**
 * Edits the way point of a segment: its title, description and icon. Saving reports the values
 * through [Listener.onSegmentAction], deleting asks for the segment's removal.
 */
class WaypointBottomSheet : BaseDialogFragment() {

    enum class Mode { TRACKRECORDER }

    interface Listener {
        /**
         * A null segmentId comes from a dialog opened without a segment.
         */
        fun onSegmentAction(fragment: WaypointBottomSheet, segmentId: String?, title: String, icon: WaypointIcon, description: String?)
        fun onSegmentDeleteRequested(fragment: WaypointBottomSheet, segmentId: String)
    }

    /**
     * Nothing in this class assigns it; the Delegation annotation marks it for BaseFragment.
     */
    @BaseFragment.Delegation
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        val segmentId = args.getString(ARG_SEGMENT_ID)
        // UNKNOWN is excluded, so spinner positions index this list and not the full enum.
        val names = WaypointIcon.Name.values().filter { it != WaypointIcon.Name.UNKNOWN }
        val title = EditText(context).apply { setText(args.getString(ARG_TITLE)) }
        val description = EditText(context).apply { hint = getString(R.string.description); setText(args.getString(ARG_DESCRIPTION)) }
        val icon = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names.map { it.mRawValue })
            // The stored icon is matched by enum name; a missing or unlisted name gives -1, which
            // falls back to the first icon.
            setSelection(names.indexOfFirst { it.name == args.getString(ARG_ICON) }.coerceAtLeast(0))
        }
        val save = Button(context).apply {
            setText(R.string.save)
            setOnClickListener {
                // The selected position maps straight back into names, because the adapter was
                // built from the same list.
                val iconName = names[icon.selectedItemPosition]
                listener?.onSegmentAction(this@WaypointBottomSheet, segmentId, title.text.toString(),
                    WaypointIcon.builder().name(iconName).build(), description.text.toString().ifBlank { null })
                dismiss()
            }
        }
        val delete = Button(context).apply {
            setText(R.string.delete)
            // Without a segment there is nothing to delete, so the button is hidden.
            visibility = if (segmentId == null) View.GONE else View.VISIBLE
            setOnClickListener {
                // The dialog closes even if no Listener received the request.
                segmentId?.let { listener?.onSegmentDeleteRequested(this@WaypointBottomSheet, it) }
                dismiss()
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(title, description, icon, save, delete).forEach { addView(it) }
        }
    }

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_ICON = "icon"

        /**
         * The icon is stored by its enum name, the form the spinner preselection compares against.
         */
        @JvmStatic
        fun newInstance(mode: Mode, segmentId: String?, title: String?, description: String?, icon: WaypointIcon.Name?): WaypointBottomSheet =
            WaypointBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_MODE, mode.name)
                    putString(ARG_SEGMENT_ID, segmentId)
                    putString(ARG_TITLE, title)
                    putString(ARG_DESCRIPTION, description)
                    putString(ARG_ICON, icon?.name)
                }
            }
    }
}
