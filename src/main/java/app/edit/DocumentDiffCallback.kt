/*
 * Diffs a caller-supplied snapshot of old documents against the adapter's current items, which
 * must already hold the new list when DiffUtil runs; entries match by equality.
 */
package app.edit

import androidx.recyclerview.widget.DiffUtil
import com.zendelix.sdk.objects.ooi.verbose.Document

internal class DocumentDiffCallback(private val oldItems: List<Document?>, private val adapter: DocumentEditFragment.DocumentAdapter) : DiffUtil.Callback() {

  override fun getOldListSize(): Int {
    return oldItems.size
  }

  override fun getNewListSize(): Int {
    return adapter.items.size
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return oldItems[oldItemPosition] == adapter.items[newItemPosition]
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    // DiffUtil only calls this after areItemsTheSame returned true, so it always reports unchanged
    // contents, and an edited document shows up as a different item.
    return areItemsTheSame(oldItemPosition, newItemPosition)
  }
}
