/*
 * The dialog is built from the arguments in onCreateDialog. Without own images, a two-item list
 * offers taking a photo (index 0) or choosing one from the gallery. With own images, a check list
 * shows each image by title or id; OK sends the checked ids, the neutral button chooses from the
 * gallery, and the negative button takes a photo. Every choice goes to the host found by listener.
 */
package app.gallery

import android.app.Application
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import dialog.BaseDialogFragment

/**
 * Lets the user take a photo, choose one from the device, or pick images already in their
 * profile (several when allowed); the choice goes to the [PickerListener] host.
 */
class ImagePickerSheet : BaseDialogFragment() {

    interface PickerListener {
        fun onChoosePhoto(fragment: ImagePickerSheet)
        fun onTakePhoto(fragment: ImagePickerSheet)
        fun onAddSelected(fragment: ImagePickerSheet, selectedIds: List<String>)
    }

    /**
     * Looked up on each use, taking the first of parent fragment, target fragment and activity
     * that exists. If that one does not implement PickerListener, choices are dropped.
     */
    private val listener: PickerListener?
        get() = (parentFragment ?: targetFragment ?: activity) as? PickerListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Own images come only from a profile the loader already holds; with none held, or with no
        // image that has an id, the plain two-item sheet is shown.
        val ownImages = if (args.getBoolean(ARG_OWN_IMAGES)) {
            UserProfileLoader.getInstance(requireContext().applicationContext as Application).value?.images.orEmpty()
                .filter { it.id != null }
        } else emptyList()
        val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.images)
        // A choice leaves the sheet open (the host closes it with itself once the choice is done),
        // as the host takes the sheet's closing (Back, a tap outside) for a cancel.
        val sheet: AlertDialog
        if (ownImages.isEmpty()) {
            // Item 0 is the photo entry and item 1 the gallery entry, matching the click handling
            // below.
            sheet = builder.setItems(arrayOf(getString(R.string.image), getString(R.string.gallery)), null).create()
            sheet.listView.setOnItemClickListener { _, _, which, _ ->
                if (which == 0) listener?.onTakePhoto(this) else listener?.onChoosePhoto(this)
            }
        } else {
            val titles = ownImages.map { it.title ?: it.id }.toTypedArray()
            // Mirrors the checked state of the list, since the OK button reads its selection from
            // here.
            val checked = BooleanArray(titles.size)
            // Multiple selection is allowed when the argument is missing.
            val multiple = args.getBoolean(ARG_MULTIPLE, true)
            sheet = builder.setMultiChoiceItems(titles, checked) { dialog, which, isChecked ->
                if (!multiple && isChecked) checked.indices.filter { it != which }.forEach { index ->
                    checked[index] = false
                    (dialog as AlertDialog).listView.setItemChecked(index, false)
                }
                checked[which] = isChecked
            }
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.gallery, null)
                .setNegativeButton(R.string.image, null).create()
            // Listeners are placed on the buttons once the dialog is shown, because only then does
            // getButton return them. This replaces the builder's handling, which would dismiss the
            // dialog on each click.
            sheet.setOnShowListener {
                sheet.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Ids in list order; the list is empty when nothing is checked.
                    listener?.onAddSelected(this, ownImages.filterIndexed { index, _ -> checked[index] }.map { it.id })
                }
                sheet.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { listener?.onChoosePhoto(this) }
                sheet.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { listener?.onTakePhoto(this) }
            }
        }
        return sheet
    }

    companion object {
        private const val ARG_OWN_IMAGES = "picker_own_images"
        private const val ARG_MULTIPLE = "picker_multiple"

        @JvmStatic
        fun newInstance(showOwnImages: Boolean, multipleSelectionAllowed: Boolean) = ImagePickerSheet().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_OWN_IMAGES, showOwnImages)
                putBoolean(ARG_MULTIPLE, multipleSelectionAllowed)
            }
        }
    }
}
