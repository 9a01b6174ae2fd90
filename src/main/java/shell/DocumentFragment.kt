/*
 * Shows a confirmation dialog with a document's title and URL, read from the wrapper in the
 * arguments, and on OK starts the view intent built for that URL.
 */
package shell

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import com.zendelix.sdk.utils.parcelable.stubs.DocumentWrapper
import com.zendelix.showcase.IntentFactory
import dialog.BaseDialogFragment

/** Asks to open one of an item's documents (argument_document) in the device's viewer. */
class DocumentFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing or differently typed argument leaves the document null, giving an empty dialog
        // whose OK button does nothing.
        val document = (arguments?.getParcelable<Parcelable>("argument_document") as? DocumentWrapper)?.value()
        val url = document?.url
        return AlertDialog.Builder(requireContext())
            .setTitle(document?.title)
            .setMessage(url)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                url?.let { IntentFactory.createViewIntent(requireContext(), it) }?.let { startActivity(it) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
