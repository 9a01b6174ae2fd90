/*
 * Shows one row per UserStatsGraphGroup, each with a toggle group that picks which of the group's
 * graphs is drawn under its title. Binding hands the group to the toggle, then bindGraph draws the
 * graph at the toggle's active button index. The holder's checked listener calls bindGraph again
 * whenever a button changes. Selecting a button also passes that graph's helpKey to the optional
 * OnHelpKeyClickListener.
 */
package app.mypage2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.UserStatsGraphGroup
import com.zendelix.showcase.community.mypage.views.UserStatsGraphView
import com.zendelix.showcase.framework.views.ToggleGroupWithPro

class GraphAdapter(private val graphGroups: List<UserStatsGraphGroup>) : RecyclerView.Adapter<GraphAdapter.GraphViewHolder?>() {

    /**
     * Stays null until setListener is called; button selections then produce no callback.
     */
    private var listener: OnHelpKeyClickListener? = null

    override fun getItemCount(): Int = graphGroups.size

    fun setListener(listener: OnHelpKeyClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: GraphViewHolder, position: Int) {
        val toggleButtonGroup = holder.toggleGroup
        val graphGroup = graphGroups[position]
        toggleButtonGroup.setData(graphGroup)
        // The callback reads the holder's current bindingAdapterPosition rather than the captured
        // position, which can be stale once items move.
        toggleButtonGroup.setButtonSelectionListener(object :
            ToggleGroupWithPro.ButtonSelectionListener {
            override fun onButtonSelected(buttonIndex: Int) {
                val helpKey: String? = graphGroups[holder.bindingAdapterPosition].graphs[buttonIndex].helpKey
                if (listener != null) {
                    listener!!.onHelpKeyClicked(helpKey!!)
                }
            }
        })
        bindGraph(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GraphViewHolder {
        val rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_stats_graph_item, parent, false)
        return GraphViewHolder(rootView)
    }

    fun bindGraph(holder: GraphViewHolder, position: Int) {
        // With no active button the first graph is shown; for example, active index 2 draws
        // graphs[2] of this row's group.
        val selectedGraphIndex: Int = holder.toggleGroup.getActiveButtonIndex() ?: 0
        val selectedGraph = graphGroups[position].graphs[selectedGraphIndex]
        holder.titleView.text = selectedGraph.title
        holder.graphView.setData(selectedGraph)
    }

    inner class GraphViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val toggleGroup: ToggleGroupWithPro
        val graphView: UserStatsGraphView

        init {
            titleView = itemView.findViewById(R.id.title_stats_graph)
            toggleGroup = itemView.findViewById(R.id.graph_toggle_button)
            graphView = itemView.findViewById(R.id.user_stats_graph_view)
            // Added once per holder in init rather than in onBindViewHolder, so rebinding a holder
            // does not stack listeners. It ignores which button changed and lets bindGraph re-read
            // the active index.
            toggleGroup.addOnButtonCheckedListener { materialButtonToggleGroup, i, b ->
                bindGraph(
                    this@GraphViewHolder,
                    this@GraphViewHolder.bindingAdapterPosition
                )
            }
        }
    }

    interface OnHelpKeyClickListener {
        fun onHelpKeyClicked(helpKey: String)
    }
}
