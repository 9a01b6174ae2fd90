/*
 * Diffs a snapshot of old images against the adapter's current items, which must already hold the
 * new list; items match by equality.
 */
package app.edit

import androidx.recyclerview.widget.DiffUtil
import com.zendelix.sdk.objects.ooi.verbose.Image

internal class ImageDiffCallback(private val oldItems: List<Image?>, private val adapter: ImageEditFragment.ImageAdapter) : DiffUtil.Callback() {

  override fun getOldListSize(): Int {
    return oldItems.size
  }

  override fun getNewListSize(): Int {
    return adapter.items.size
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return oldItems[oldItemPosition] == adapter.items[newItemPosition]
  }

  /**
   * An equal image still counts as changed when its relations or workflow metadata differ; two
   * null entries compare equal on both.
   */
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return (areItemsTheSame(oldItemPosition, newItemPosition)
        && oldItems[oldItemPosition]?.relations == adapter.items[newItemPosition]?.relations
        && oldItems[oldItemPosition]?.meta?.workflow == adapter.items[newItemPosition]?.meta?.workflow)
  }
}
