/*
 * Backs a reorderable RecyclerView list of way points in which each row holds a snippet or a null
 * placeholder. setItems always appends a null slot and pads the list to at least two rows. Each
 * row shows a letter label from WayPointLabeler and either the snippet title or a hint; drag and
 * delete controls appear only for real snippets when more than one row exists. Dragging stays off
 * until setDragEnabled attaches an ItemTouchHelper. A drag starts from a touch on the handle,
 * reorders the list on each step and reports one from/to pair when it ends; a delete removes the
 * row, rebinds the rows below it and reports the removal.
 */
package app.routing.split

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ViewLayoutUtils
import java.util.Collections
import app.routing.split.WayPointsFragment.SegmentViewHolder

internal class WayPointAdapter :
    RecyclerView.Adapter<SegmentViewHolder>() {
    /** the internal list */
    private val items: MutableList<OoiSnippet?> = ArrayList()
    /**
     * Receives the adapter position at click time and the snippet the row was bound with, which is
     * null for placeholder rows.
     */
    private var onItemClick: ((position: Int, item: OoiSnippet?) -> Unit)? =
        null
    /**
     * Non-null only while drag is enabled; handle listeners read it at touch time, so rows bound
     * before setDragEnabled can still start drags later.
     */
    private var touchHelper: ItemTouchHelper? = null
    private var onItemRemoved: ((position: Int, item: OoiSnippet?) -> Unit)? =
        null

    private fun getItems(): List<OoiSnippet?> {
        return items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Allows only vertical drags and no swipe directions; long-press dragging is off, so drags
     * begin only through startDrag from a handle touch.
     */
    private fun createDragHelper(
        onMoved: ((fromPosition: Int, toPosition: Int) -> Unit)?): ItemTouchHelper {
        val itemTouchHelperCallback: ItemTouchHelper.Callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0) {
            // Keep the first source and the latest target of the current drag, since onMove fires
            // once per neighbor passed: dragging row 0 down past rows 1 and 2 calls onMove(0,1)
            // and then onMove(1,2), leaving from 0 and to 2.
            private var dragFromPosition: Int? = null
            private var dragToPosition: Int? = null
            override fun onMove(recyclerView: RecyclerView,
                                viewHolderFrom: RecyclerView.ViewHolder,
                                viewHolderTo: RecyclerView.ViewHolder): Boolean {
                // figure out current position for from and to items
                val fromPosition: Int = viewHolderFrom.adapterPosition
                val toPosition: Int = viewHolderTo.adapterPosition
                // A null target blocks the move, so a real snippet cannot be dragged onto a
                // placeholder slot. getItems returns the backing list itself, so the swaps below
                // reorder items directly.
                val snippet: OoiSnippet? = getItems()[toPosition]


                // swap them in the internal list and tell the adapter
                if (snippet == null) {
                    return false
                }
                if (dragFromPosition == null) {
                    dragFromPosition = fromPosition
                }
                dragToPosition = toPosition
                // Adjacent swaps act like a remove and insert: moving index 1 to 3 in [A,B,C,D]
                // gives [A,C,B,D], then [A,C,D,B], matching what notifyItemMoved tells the view.
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(getItems(),
                                         i,
                                         (i + 1))
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(getItems(),
                                         i,
                                         i - 1)
                    }
                }
                notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun clearView(recyclerView: RecyclerView,
                                   viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // A drag that ends where it started fires no callback; the stored positions are
                // reset at the end of every drag.
                if (dragFromPosition != null && dragToPosition != null && (dragFromPosition != dragToPosition)) {
                    // The positions are the drag's overall start and final slot, and the list is
                    // already reordered when the callback runs.
                    onMoved?.invoke(dragFromPosition!!, dragToPosition!!)
                }
                dragFromPosition=null
                dragToPosition=null
            }

            override fun getMovementFlags(recyclerView: RecyclerView,
                                          viewHolder: RecyclerView.ViewHolder): Int {
                // Returns 0, meaning not draggable, for a holder with no adapter position
                // (NO_POSITION is -1), an index out of range or a null placeholder.
                return if (viewHolder.adapterPosition < 0 || viewHolder.adapterPosition >= getItems().size || getItems()[viewHolder.adapterPosition] == null) {
                    0
                } else {
                    super.getMovementFlags(recyclerView, viewHolder)
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder,
                                  direction: Int) {
            }

            override fun isLongPressDragEnabled(): Boolean {
                return false
            }
        }

        return ItemTouchHelper(itemTouchHelperCallback)
    }

    override fun onBindViewHolder(holder: SegmentViewHolder,
                                  position: Int) {
        val snippet: OoiSnippet? = items[position]

        // INVISIBLE keeps the handle's space so the rows stay aligned; it is hidden for
        // placeholders and when only one row is left.
        holder.dragHandle
            ?.setVisibility(if (itemCount > 1 && (snippet != null)) View.VISIBLE else View.INVISIBLE)
        // The drag starts at once on ACTION_DOWN instead of waiting for a long press; it does
        // nothing while touchHelper is null. Returning false leaves the event to other handlers.
        holder.dragHandle?.setOnTouchListener { v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchHelper?.startDrag(holder)
            }
            false
        }


        // Labels follow the row position: 0 is A, 25 is Z, 26 is AA.
        holder.indexText?.setText(WayPointLabeler.indexLabel(position))
        if (ViewLayoutUtils.isDarkMode(holder.itemView.context)) {
            holder.indexText
                ?.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.customer_colors__group_a))
        } else {
            holder.indexText
                ?.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.customer_colors__group_a_dark))
        }
        // The position is read when the row is clicked, because rows moved by a drag are not bound
        // again; the snippet is the one captured at bind time.
        holder.segmentText?.setOnClickListener { v: View? ->
            if (onItemClick != null) {
                onItemClick!!.invoke(holder.adapterPosition, snippet)

            }
        }
        holder.indexText?.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        if (snippet != null) {
            holder.segmentText?.setText(snippet.title)

        } else {
            // An empty list [null, null] shows hint_a and then hint_b, while [X, null] shows
            // hint_b in row 1; only row 0 can show hint_a.
            when (position) {
                0 -> {
                    holder.segmentText
                        ?.setText(R.string.tourplanner_list_hint_a)
                }

                1 -> {
                    holder.segmentText
                        ?.setText(R.string.tourplanner_list_hint_b)
                }

                else -> {
                    holder.segmentText
                        ?.setText(R.string.tourplanner_list_hint_b)
                }
            }
        }
        holder.deleteItem
            ?.setVisibility(if (itemCount > 1 && (snippet != null)) View.VISIBLE else View.INVISIBLE)
        holder.deleteItem?.setOnClickListener { v: View? ->
            // read the position once; it is no longer valid after the removal is notified
            val removedPosition = holder.adapterPosition
            if (removedPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // With rows [A,B,C,D] and row 1 deleted, three rows remain and rows 1 to 2 are bound
            // again, so the former C and D take the labels B and C.
            items.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            // The rows from here on moved up, so their labels and hints are bound again.
            notifyItemRangeChanged(removedPosition, items.size - removedPosition)
            // The listener gets the row's position from before the removal and the snippet bound
            // to it.
            onItemRemoved?.invoke(removedPosition, snippet)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): SegmentViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_tour_planner_way_point,
                     parent,
                     false)
        return SegmentViewHolder(itemView)
    }

    /**
     * A null recyclerView leaves everything as it was. Each enable builds a fresh callback, so the
     * drag bookkeeping starts empty; disabling detaches the helper and clears touchHelper, so
     * handle touches do nothing.
     */
    fun setDragEnabled(
        recyclerView: RecyclerView?,
        enabled: Boolean,
        callback: ((fromPosition: Int, toPosition: Int)-> Unit)?) {
        if (recyclerView == null) {
            return
        }
        if (enabled) {
            touchHelper = createDragHelper(callback)
            touchHelper!!.attachToRecyclerView(recyclerView)

        } else {
            touchHelper?.attachToRecyclerView(null)
            touchHelper = null
        }
    }


    fun setOnItemClick(onClick: ((position: Int, item: OoiSnippet?) -> Unit)?) {
        onItemClick = onClick
    }

    fun setOnItemRemoved(onRemoved: ((position: Int, item: OoiSnippet?) -> Unit)?) {
        onItemRemoved = onRemoved
    }


    /**
     * Copies the snippets and then adds placeholders: [] becomes [null, null], [X] becomes [X,
     * null] and [X, Y] becomes [X, Y, null]. The full-data notification binds every row again.
     */
    fun setItems(snippets: List<OoiSnippet>) {
        items.clear()
        for (snippet in snippets) {
            items.add(snippet)
        }
        items.add(null)
        if (items.size < 2) {
            items.add(null)
        }
        notifyDataSetChanged()
    }
}

/** Way point labels A, B, ... Z, then AA, AB, ... */
internal object WayPointLabeler {
    /**
     * Counts in bijective base 26 and expects a non-negative position: 27 gives AB, 52 gives BA
     * (52/26-1 = 1 gives B, 52%26 = 0 gives A) and 701 gives ZZ.
     */
    fun indexLabel(position: Int): String =
        (if (position >= 26) indexLabel(position / 26 - 1) else "") + ('A' + position % 26)
}
