/*
 * Shows a list of map legend entries in a bottom sheet. `newInstance` wraps each entry in a
 * parcelable wrapper and stores the list in the arguments bundle together with a `full_width`
 * flag. `onCreateView` unwraps the list, binds it to a `LegendAdapter` inside a vertical
 * `RecyclerView`, and registers the fragment as the adapter's key-closed listener. When the
 * adapter reports a closed key, the sheet dismisses itself and forwards a CLOSE action for that
 * key through `Navigator`.
 */
package com.zendelix.showcase.map.legend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.menu.Navigator
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.MapLegendEntry
import com.zendelix.sdk.utils.parcelable.legend.MapLegendEntryWrapper
import dialog.AppBottomSheetFragment

class LegendBottomSheetFragment : AppBottomSheetFragment(), LegendAdapter.OnKeyClosedListener {

    private var entries: List<MapLegendEntry> = emptyList()
    private var adapter: LegendAdapter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Dismisses the sheet first, then sends a CLOSE config request for the same key to the hosting
     * activity.
     */
    override fun onLegendKeyClosed(key: String) {
            dismiss()
            Navigator.sendAction(
                baseActivity,
                ActionRequest.Config(key, ActionRequest.Action.CLOSE)
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LayoutHolder.Factory.inflate(R.layout.fragment_legend_bottom_sheet_dialog, inflater, container).run {

            // Uses the saved-state bundle when arguments are null; if both are null, the legend
            // list ends up empty.
            val args = arguments ?: savedInstanceState

            // Each wrapper is turned back into a `MapLegendEntry` via `value()`, and a missing key
            // yields an empty list rather than null.
            entries =
                (args?.getParcelableArrayList<MapLegendEntryWrapper>("ARG_LEGEND_ENTRY")?.map { it.value() }
                    ?: emptyList())

            adapter = LegendAdapter().apply {
                setKeyClosedListener(this@LegendBottomSheetFragment)
            }

            recyclerView = findView<RecyclerView>(R.id.recycler_view)
            recyclerView?.layoutManager = LinearLayoutManager(this@LegendBottomSheetFragment.context)
            recyclerView?.adapter = adapter

            // Entries are handed over only after the adapter is attached to the `RecyclerView`.
            adapter?.setEntries(entries)

            // Returning inside `run` returns from `onCreateView` itself, with the inflated
            // holder's root view.
            return view
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(legends: List<MapLegendEntry>): LegendBottomSheetFragment = LegendBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(
                    "ARG_LEGEND_ENTRY",
                    legends.map { MapLegendEntryWrapper(it) }.toCollection(ArrayList())
                )
                putBoolean("full_width", true)
            }
        }
    }
}
