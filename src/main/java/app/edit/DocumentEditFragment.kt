/*
 * Shows an item's documents in a code-built screen: a title from the arguments, a RecyclerView of
 * rows and an add button. The host pushes the list in with setDocuments, which diffs the old and
 * new lists into the adapter. Row taps and the add button only report upward through Listener, and
 * the fragment changes its own list nowhere but in setDocuments. A cancelled pick is dropped.
 */
package app.edit

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.showcase.framework.BaseFragment

/**
 * Edits the documents (PDFs) of an item: lists them with view and remove actions and lets the user
 * pick a new one. The parent fragment (or activity) handles the actions through [Listener].
 */
class DocumentEditFragment : BaseFragment() {

    enum class Action { VIEW, REMOVE }

    interface Listener {
        fun onDocumentAction(fragment: DocumentEditFragment, documentId: String, action: Action)
        fun onDocumentPicked(fragment: DocumentEditFragment, uri: Uri)
    }

    private val adapter = DocumentAdapter()

    /**
     * Resolved on every use rather than cached, the parent fragment before the activity; without
     * either, events are dropped.
     */
    private val listener: Listener?
        get() = parentFragment as? Listener ?: activity as? Listener

    /**
     * Registered as a field initializer, since result launchers must be registered before the
     * fragment is created; a null uri means the pick was cancelled.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { listener?.onDocumentPicked(this, it) }
    }

    /**
     * A null list counts as empty and null entries are removed, so [a, null, b] shows two rows.
     */
    fun setDocuments(documents: List<Document?>?) {
        // Captured before the swap, because the diff compares it with the adapter's new items and
        // sends item-level notifications instead of a full refresh.
        val old = adapter.items
        adapter.items = documents.orEmpty().filterNotNull()
        DiffUtil.calculateDiff(DocumentDiffCallback(old, adapter)).dispatchUpdatesTo(adapter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val title = TextView(context).apply { text = arguments?.getString(ARG_TITLE) }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            adapter = this@DocumentEditFragment.adapter
        }
        val add = Button(context).apply {
            text = "+ " + getString(R.string.document)
            // OpenDocument takes MIME types; only PDFs can be picked.
            setOnClickListener { picker.launch(arrayOf("application/pdf")) }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
            addView(add)
        }
    }

    inner class DocumentAdapter : RecyclerView.Adapter<DocumentAdapter.Holder>() {
        var items: List<Document?> = emptyList()

        inner class Holder(root: LinearLayout, val title: TextView, val remove: ImageButton) : RecyclerView.ViewHolder(root)

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val context = parent.context
            // Width 0 with weight 1 lets the title take the space the remove button leaves; -2 is
            // WRAP_CONTENT.
            val title = TextView(context).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
            val remove = ImageButton(context).apply {
                setImageResource(R.drawable.ic_close_material_24dp)
                setBackgroundResource(0)
            }
            val root = LinearLayout(context).apply {
                // Rows fill the list's width (-1) and wrap their height (-2).
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                addView(title)
                addView(remove)
            }
            return Holder(root, title, remove)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val document = items[position] ?: return
            // Falls back to the id when the document has no title.
            holder.title.text = document.title ?: document.id
            // Listeners are set again on each bind, so a recycled holder reports the document it
            // now shows.
            holder.itemView.setOnClickListener { notifyAction(document, Action.VIEW) }
            holder.remove.setOnClickListener { notifyAction(document, Action.REMOVE) }
        }

        private fun notifyAction(document: Document, action: Action) {
            // A document without an id reports nothing, since the listener is keyed by id.
            document.id?.let { listener?.onDocumentAction(this@DocumentEditFragment, it, action) }
        }
    }

    companion object {
        private const val ARG_TITLE = "title"

        /**
         * The title is kept in the arguments, so it survives recreation and is read back in
         * onCreateView.
         */
        @JvmStatic
        fun newInstance(title: String): DocumentEditFragment =
            DocumentEditFragment().apply { arguments = Bundle().apply { putString(ARG_TITLE, title) } }
    }
}
