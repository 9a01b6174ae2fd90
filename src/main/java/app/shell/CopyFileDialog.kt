/*
 * Shows an indeterminate progress dialog while a single background thread copies each source uri
 * to its paired target uri through the content resolver. The results travel through the live data
 * of a dialog-scoped view model, which the dialog observes, so a recreated dialog still picks them
 * up. Delivery hands each result to the listener and then closes the dialog.
 */
package app.shell

import android.app.Dialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zendelix.gozo.R
import dialog.BaseDialogFragment
import java.util.concurrent.Executors

/**
 * Copies picked files (content uris) to their target uris off the main thread, with progress;
 * each copied file goes to the [CopyFileListener] host, null for a failed copy.
 */
class CopyFileDialog : BaseDialogFragment() {

    interface CopyFileListener {
        fun onImageEdited(fragment: CopyFileDialog, resultUri: Uri?)
    }

    /** Keeps the copied files when the dialog is recreated (the screen turns) until a started dialog delivers them. */
    class Copy : ViewModel() {
        val results = MutableLiveData<List<Uri?>>()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        @Suppress("DEPRECATION")
        ProgressDialog(requireContext()).apply { isIndeterminate = true; setMessage(getString(R.string.please_wait)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing before the early return lets a recreated dialog receive the results of a copy
        // that the earlier instance started.
        val copy = ViewModelProvider(this).get(Copy::class.java)
        copy.results.observe(this) { deliver(it) }
        if (savedInstanceState != null) return
        val sources = requireArguments().getParcelableArrayList<Uri>(ARG_SOURCES).orEmpty()
        val targets = requireArguments().getParcelableArrayList<Uri>(ARG_TARGETS).orEmpty()
        val resolver = requireContext().applicationContext.contentResolver
        Executors.newSingleThreadExecutor().execute {
            // Sources and targets pair by position, since the keys and values of the same map come
            // out in matching order. A failed open or copy gives null at that position.
            val results = sources.zip(targets).map { (source, target) ->
                runCatching {
                    resolver.openInputStream(source)!!.use { input -> resolver.openOutputStream(target)!!.use { input.copyTo(it) } }
                    target
                }.getOrNull()
            }
            // postValue is used because this runs on the executor thread.
            copy.results.postValue(results)
        }
    }

    private fun deliver(results: List<Uri?>) {
        // Only the first non-null of parent fragment, target fragment and activity is tried. If it
        // isn't a listener, the results are dropped, yet the dialog still closes.
        val listener = (parentFragment ?: targetFragment ?: activity) as? CopyFileListener
        results.forEach { listener?.onImageEdited(this, it) }
        dismissAllowingStateLoss()
    }

    companion object {
        private const val ARG_SOURCES = "copy_sources"
        private const val ARG_TARGETS = "copy_targets"

        @JvmStatic
        fun newInstance(source: Uri, target: Uri) = newInstanceForMultiple(mapOf(source to target))

        @JvmStatic
        fun newInstanceForMultiple(files: Map<Uri, Uri>) = CopyFileDialog().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_SOURCES, ArrayList(files.keys))
                putParcelableArrayList(ARG_TARGETS, ArrayList(files.values))
            }
        }
    }
}
