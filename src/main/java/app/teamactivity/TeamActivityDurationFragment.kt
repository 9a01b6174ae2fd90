/*
 * Shows a selectable list of team-activity durations with a toolbar and a loading state view. The
 * TeamActivityViewModel is scoped to the hosting activity, so other fragments of that activity
 * that request the same class get the same instance and the selection reported through
 * selectDuration. onCreateView builds the views and the private adapter. onActivityCreated then
 * observes the durations, fills the adapter and checks the row whose title was passed to
 * newInstance. While data is busy or missing, the loading view replaces the list, and in the error
 * state it offers a reload that calls refresh on the view model.
 */
package app.teamactivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import app.viewmodel.TeamActivityViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 *
 * A simple [Fragment] subclass.
 * Use the [TeamActivityDurationFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TeamActivityDurationFragment : MapContainerFragment() {

    private lateinit var viewModel: TeamActivityViewModel

    private var recyclerView: RecyclerView? = null
    private var adapter: DurationAdapter? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to the activity rather than this fragment, so the chosen
        // duration outlives this fragment being removed.
        viewModel = ViewModelProvider(requireActivity()).get(TeamActivityViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_generic_items_module, inflater, container)

        val toolbar: Toolbar = layoutHolder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.duration)

        recyclerView = layoutHolder.findView<RecyclerView>(R.id.recycler_view)
        adapter = DurationAdapter()
        // On each tap, both title and name go to the view model; by then the adapter has already
        // moved its checkmark to the tapped row.
        adapter!!.setOnDurationClickListener { duration ->
            if (duration != null) {
                viewModel.selectDuration(duration.title, duration.name)
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        loadingStateView = layoutHolder.findView(R.id.loading_state)

        markInsetsDirty(layoutHolder.view)
        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY hides the list until the first value arrives; if the LiveData already holds a
        // value, observe delivers it right away and replaces this state.
        updateLoadingState(LoadingStateView.State.BUSY)
        viewModel.getDurations().observe(lifecycleOwner) { durations ->
            if (durations != null && durations.isNotEmpty()) {
                // The preselection is read again on every emission, so each new durations list
                // resets the checkmark to the original title and drops any tap made in between.
                val duration: String? = arguments?.getString(KEY_DURATION)
                adapter?.setDurations(durations, duration)
                updateLoadingState(LoadingStateView.State.IDLE)
            } else {
                updateLoadingState(LoadingStateView.State.ERRONEOUS)
            }
        }
    }

    /**
     * Idle states show the list, while busy and error states hide it behind the loading view.
     */
    private fun updateLoadingState(state: LoadingStateView.State) {
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS_ICON -> {
                loadingStateView?.state = state
                recyclerView?.visibility = View.GONE
                // The reload listener is registered again on each error and replaces the previous
                // one.
                loadingStateView?.setOnReloadClickListener {
                    viewModel.refresh()
                }
            }
        }
    }

    /**
     * Keeps its own copy of the durations and marks one row by title; despite its name, selectedId
     * holds a title, not an id.
     */
    private class DurationAdapter : RecyclerView.Adapter<DurationViewHolder>() {

        private val durations = ArrayList<TeamActivityDuration>()

        private var selectedId: String? = null
        private var callback: ((TeamActivityDuration) -> Unit)? = null

        override fun getItemCount(): Int = durations.size

        override fun onBindViewHolder(holder: DurationViewHolder, position: Int) {
            val duration = durations[position]
            holder.textView.text = duration.title
            holder.imageView.setImageResource(R.drawable.ic_checkmark)

            if (selectedId == duration.title) {
                holder.imageView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the text in the same place whether or not the
                // checkmark shows.
                holder.imageView.visibility = View.INVISIBLE
            }
            // The selection is updated and every row redrawn before the callback runs, so the
            // previously checked row loses its checkmark.
            holder.itemView.setOnClickListener {
                selectedId = duration.title
                notifyDataSetChanged()
                callback?.invoke(duration)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationViewHolder {
            return DurationViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_generic_items_module, parent, false)
            )
        }

        /**
         * Replaces the whole list. For example, items A, B and C with preSelectedTitle "B" show a
         * checkmark only on B, and null checks nothing unless a title is also null.
         */
        fun setDurations(items: List<TeamActivityDuration>, preSelectedTitle: String?) {
            durations.clear()
            durations.addAll(items)
            this.selectedId = preSelectedTitle
            notifyDataSetChanged()
        }

        fun setOnDurationClickListener(callback: (TeamActivityDuration) -> Unit) {
            this.callback = callback
        }
    }

    private class DurationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(R.id.image)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    companion object {

        private const val KEY_DURATION = "text"

        /**
         * The preselected title is stored under KEY_DURATION and read back on each durations
         * emission.
         */
        fun newInstance(preselected: String?): TeamActivityDurationFragment {
            val bundle = Bundle()
            bundle.putString(KEY_DURATION, preselected)
            val fragment = TeamActivityDurationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
