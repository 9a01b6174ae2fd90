/*
 * Shows a music list for flight video creation, loads it from the activity-scoped
 * FlightVideoViewModel and plays a preview of the tapped track. onCreate gets the view model and a
 * MediaPlayer that starts itself once prepared. onCreateView builds the list and its adapter, so
 * both exist before onActivityCreated observes the music list. The observer sorts the tracks by
 * title, appends "none" and "random" entries and switches the loading view between busy, idle and
 * error. A tap moves the checkmark, reports the choice to the view model and reloads the player;
 * onDestroy releases the player.
 */
package welvefen

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import app.viewmodel.FlightVideoViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.Comparator
import java.util.Locale

class NavigationTargets : MapContainerFragment(), MediaPlayer.OnPreparedListener {

    private lateinit var viewModel: FlightVideoViewModel
    private var recyclerView: RecyclerView? = null
    private var adapter: MusicAdapter? = null
    private var loadingStateView: LoadingStateView? = null
    private var mediaPlayer: MediaPlayer? = null

    companion object {
        /**
         * A null name is stored as "None". The adapter compares the stored string with item
         * titles, so it marks only a row whose title equals it exactly.
         */
        fun newInstance(preselectedName: String?): NavigationTargets {
            return NavigationTargets().apply {
                arguments = Bundle().apply {
                    putString("text", preselectedName ?: "None")
                }
            }
        }
    }

    /**
     * reset() stops any current preview and makes setDataSource legal again. A null or empty URL,
     * as on the none and random entries, leaves the player reset, so choosing them stops playback.
     * prepareAsync returns at once and playback starts later in onPrepared.
     */
    private fun playPreview(music: MediaValue?) {
        mediaPlayer?.apply {
            reset()

            val url = music?.url
            if (!url.isNullOrEmpty()) {
                try {
                    setDataSource(url)
                    prepareAsync()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(requireContext(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The list is visible only in the idle states. Error states add a reload button that shows
     * busy and asks the view model to reload; the new list comes back through the observer in
     * onActivityCreated.
     */
    private fun showState(state: LoadingStateView.State) {
        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> {
                loadingStateView?.setState(state)
                recyclerView?.visibility = View.GONE
                loadingStateView?.setOnReloadClickListener {
                    loadingStateView?.setState(LoadingStateView.State.BUSY)
                    viewModel.reload()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showState(LoadingStateView.State.BUSY)
        // A null or empty list shows the error icon instead of an empty list.
        viewModel.musicList().observe(lifecycleOwner, { list ->
            if (list.isNullOrEmpty()) {
                showState(LoadingStateView.State.ERRONEOUS_ICON)
            } else {
                val preselected = arguments?.getString("text")
                // The empty URL means picking this row stops the preview instead of playing one.
                val none = MediaValue.builder()
                        .title(getString(R.string.welvefen_none_text))
                        .url("")
                        .build()

                val random = MediaValue.builder()
                        .title("Random")
                        .url("")
                        .name("Random".lowercase(Locale.US))
                        .build()

                // The "none" and "random" entries always follow the sorted tracks
                adapter?.setMusic(list.sortedWith(TitleComparator()) + none + random, preselected)
                showState(LoadingStateView.State.IDLE)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity shares this view model and the selectMusic result with other
        // fragments of the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)
        // Registering this fragment as the prepared listener is what turns each prepareAsync into
        // playback.
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener(this@NavigationTargets)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vh = LayoutHolder.inflate(R.layout.fragment_flight_video_audio_selection, inflater, container)
        val toolbar = vh.findView<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)
        toolbar.title = getString(R.string.welvefen_music_heading)

        recyclerView = vh.findView(R.id.recycler_view)
        adapter = MusicAdapter().apply {
            // A null entry skips selectMusic but still resets the player.
            setCallback { music ->
                if (music != null) {
                    viewModel.selectMusic(music.title, music.name)
                }
                playPreview(music)
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        loadingStateView = vh.findView<LoadingStateView?>(R.id.loading_state)

        markInsetsDirty(vh.view)
        return vh.view
    }

    override fun onDestroy() {
        super.onDestroy()
        // After release the player can't be used again.
        mediaPlayer?.release()
    }

    /**
     * The parameter shadows the field, but both refer to the player that just finished preparing.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.start()
    }

    class TitleComparator : Comparator<MediaValue> {

        /**
         * compareValues puts null titles first and compares the rest with String.compareTo, which
         * is case-sensitive: "Zed" sorts before "abc".
         */
        override fun compare(m1: MediaValue, m2: MediaValue): Int {
            return compareValues(m1.title, m2.title)
        }

    }

    class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.text)
        val icon: ImageView = itemView.findViewById(R.id.image)
    }

    class MusicAdapter : RecyclerView.Adapter<MusicViewHolder>() {
        private val items = mutableListOf<MediaValue>()

        /**
         * Selection is by title, so two tracks with the same title would both show the checkmark.
         */
        var selectedTitle: String? = null

        private var callback: ((MediaValue?) -> Unit)? = null

        /**
         * Replaces every item and the selection, then redraws all rows.
         */
        fun setMusic(music: List<MediaValue>, selectedName: String?) {
            items.clear()
            items.addAll(music)
            selectedTitle = selectedName
            notifyDataSetChanged()
        }

        fun setCallback(callback: (MediaValue?) -> Unit) {
            this.callback = callback
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_generic_items_module, parent, false)
            return MusicViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(vh: MusicViewHolder, position: Int) {
            val music = items[position]

            vh.titleView.text = music.title
            // Visibility is set on every bind because recycled holders keep the previous row's
            // state. INVISIBLE keeps the icon's space, so titles stay aligned.
            vh.icon.setImageResource(R.drawable.ic_checkmark)
            if (selectedTitle == music.title) {
                vh.icon.visibility = View.VISIBLE
            } else {
                vh.icon.visibility = View.INVISIBLE
            }

            // The selection changes and all rows are redrawn before the callback runs, so the
            // checkmark moves even if the callback throws.
            vh.itemView.setOnClickListener {
                selectedTitle = music.title
                notifyDataSetChanged()
                callback?.invoke(music)
            }
        }

    }

}
