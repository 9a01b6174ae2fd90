/*
 * Confirmation dialog built from a document's URL and title, which newInstance stores as
 * arguments. OK builds a view intent for the URL and starts it; Cancel only closes the dialog.
 */
package app.shell

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.showcase.IntentFactory
import dialog.BaseDialogFragment

/** Asks to open a document (PDF) in the device's viewer. */
class PdfDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // With a null URL the message stays empty and OK starts nothing; OK also starts nothing if
        // no view intent is built.
        val url = args.getString(ARG_URL)
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(url)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                url?.let { IntentFactory.createViewIntent(requireContext(), it) }?.let { startActivity(it) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_URL = "pdf_url"
        private const val ARG_TITLE = "pdf_title"

        @JvmStatic
        fun newInstance(document: DocumentSnippet) = PdfDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, document.url)
                putString(ARG_TITLE, document.title)
            }
        }
    }
}
