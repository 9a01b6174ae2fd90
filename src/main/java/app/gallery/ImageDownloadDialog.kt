/*
 * Shows a progress dialog that the user cannot cancel while ImageDownloadViewModel loads a list of
 * image ids, then closes itself. create stores the ids in the arguments. onCreate reads them back
 * and either dismisses at once when there are none or passes them to loadImages. onActivityCreated
 * then observes the view model state and dismisses on the first state whose busy flag is false.
 */
package app.gallery

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.viewmodel.ImageDownloadViewModel
import app.viewmodel.ImageDownloadViewModel.DownloadState
import com.zendelix.gozo.R
import dialog.BaseDialogFragment
import kotlin.jvm.JvmStatic

class ImageDownloadDialog : BaseDialogFragment() {

    private lateinit var viewModel: ImageDownloadViewModel
    private var messageView: TextView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onCreate, so the lateinit viewModel is already assigned. LiveData hands
        // the latest value to a new observer, so a state that is already non-busy closes the
        // dialog right away.
        viewModel.state.observe(lifecycleOwner) { state -> dismissOnResult(this, state) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The provider is scoped to this fragment, so the view model lives as long as this
        // dialog's ViewModelStore.
        viewModel = ViewModelProvider(this).get(ImageDownloadViewModel::class.java)

        val arguments = arguments
        // A missing arguments bundle and a missing array both end up as an empty list, which takes
        // the dismiss branch.
        val images = arguments
            ?.getStringArray(ARGUMENT_IMAGE_IDS)
            ?.let { it.toList() }
            ?: emptyList()

        if (images.isEmpty()) {
            dismiss()
        } else {
            viewModel.loadImages(images)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches cannot close the dialog. Only dismissOnResult or the
        // empty-list check in onCreate closes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)

        // If the layout has no R.id.message view, messageView stays null and no text is set.
        messageView = holder.findView<TextView>(R.id.message)?.apply {
            text = getString(R.string.downloading_images)
        }

        return holder.view
    }

    companion object {
        private const val ARGUMENT_IMAGE_IDS = "argument_image_ids"

        /**
         * Any state with busy == false closes the dialog, whatever its other fields hold.
         */
        private fun dismissOnResult(dialog: ImageDownloadDialog, state: DownloadState) {
            if (!state.busy) {
                dialog.dismiss()
            }
        }

        @JvmStatic
        fun create(imageIds: List<String>): ImageDownloadDialog {
            val args = Bundle()
            // The ids are kept in their list order as a String array, which onCreate turns back
            // into a list.
            args.putStringArray(ARGUMENT_IMAGE_IDS, imageIds.toTypedArray())
            val dialog = ImageDownloadDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
