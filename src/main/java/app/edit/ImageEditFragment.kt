/*
 * Shows an item's images as a horizontal row of 96 dp thumbnails and turns taps, long-press menu
 * picks and picker results into Listener calls; the fragment does not change the images itself.
 * The owner pushes each new list through setImages, which diffs it into the adapter. The add
 * button opens an ImagePickerDialog in this fragment's child manager, and its results come back
 * through onImageSelected and onImagesSelected. The Listener is looked up again on every call,
 * parent fragment before activity.
 */
package app.edit

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gallery.ImageTransforms
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import transitions.ImageUrls

/**
 * Edits the images of an item: shows them in a row with view, edit, set-primary and remove actions
 * and lets the user add new ones through [ImagePickerDialog]. The parent fragment (or activity)
 * handles the changes through [Listener].
 */
class ImageEditFragment : BaseFragment(), ImagePickerDialog.Listener {

    /**
     * VIEW comes from a tap; EDIT, SET_PRIMARY and REMOVE come from the long-press menu, whose
     * item ids 0, 1 and 2 index them in that order.
     */
    enum class ImageAction { VIEW, EDIT, SET_PRIMARY, REMOVE }

    interface Listener {
        fun onImageAction(fragment: ImageEditFragment, imageId: String, action: ImageAction)
        fun onImagesAdded(fragment: ImageEditFragment, images: List<Image>)
        fun onImagesCleared(fragment: ImageEditFragment)
        fun onImageUriPicked(fragment: ImageEditFragment, uri: Uri, deviceLocation: Location?)
    }

    private val adapter = ImageAdapter()
    private var list: RecyclerView? = null

    /**
     * Resolved on each access, so a parent attached later is still found; when neither the parent
     * fragment nor the activity implements Listener, every report is silently dropped.
     */
    private val listener: Listener?
        get() = parentFragment as? Listener ?: activity as? Listener

    /**
     * The old list is captured before the swap so the diff can compare both. Nulls are removed
     * first, and onImagesCleared fires only on a change from non-empty to empty: for example [a,
     * b] to [] reports it, but [] to [] does not.
     */
    fun setImages(images: List<Image?>?) {
        val old = adapter.items
        adapter.items = images.orEmpty().filterNotNull()
        // The callback is handed the captured old list and the adapter, which already holds the
        // new items, so only the changed rows are updated.
        DiffUtil.calculateDiff(ImageDiffCallback(old, adapter)).dispatchUpdatesTo(adapter)
        if (adapter.items.isEmpty() && old.isNotEmpty()) listener?.onImagesCleared(this)
    }

    /** The shown image views with their transition names, for opening the image viewer. */
    fun collectTransitionElements(): List<Pair<View, String>> {
        // Before onCreateView or after onDestroyView there is no list, so nothing can be shared.
        val recycler = list ?: return emptyList()
        // Only attached children are visited, so images scrolled out of view are not included.
        return (0 until recycler.childCount).mapNotNull { i ->
            val view = (recycler.getChildViewHolder(recycler.getChildAt(i)) as? ImageAdapter.Holder)?.image
            // Views without a transition name are skipped; android.util.Pair is the type the
            // transition APIs take.
            ViewCompat.getTransitionName(view ?: return@mapNotNull null)?.let { Pair(view as View, it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val title = TextView(context).apply { text = arguments?.getString(ARG_TITLE) }
        list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@ImageEditFragment.adapter
        }
        val add = Button(context).apply {
            text = "+ " + getString(R.string.media)
            // Because the dialog is shown in the child fragment manager, this fragment becomes its
            // parent fragment.
            setOnClickListener { ImagePickerDialog.newInstance().show(childFragmentManager, TAG_PICKER) }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
            addView(add)
        }
    }

    override fun onDestroyView() {
        // The view reference is dropped here; the adapter is a field and outlives the view.
        list = null
        super.onDestroyView()
    }

    override fun onImageSelected(fragment: ImagePickerDialog, uri: Uri, location: Location?): Boolean {
        // Returns false when no Listener is found, so the dialog learns that the uri was not
        // taken.
        val current = listener ?: return false
        current.onImageUriPicked(this, uri, location)
        return true
    }

    override fun onImagesSelected(fragment: ImagePickerDialog, images: List<Image>) {
        listener?.onImagesAdded(this, images)
    }

    inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.Holder>() {
        var items: List<Image?> = emptyList()

        /**
         * The image view is the whole row, so it is also what collectTransitionElements returns.
         */
        inner class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

        fun getItem(index: Int): Image? = items.getOrNull(index)

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Converts 96 dp to pixels: at a density of 2.0 this is 192 px, for both width and
            // height.
            val size = (96 * parent.resources.displayMetrics.density).toInt()
            return Holder(ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                scaleType = ImageView.ScaleType.CENTER_CROP
            })
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val image = items[position] ?: return
            // This is the name collectTransitionElements reads back when opening the viewer.
            ViewCompat.setTransitionName(holder.image, ImageUrls.transitionNameOf(null, image))
            ImageTransforms.loadSmallSquareImage(OAGlide.with(this@ImageEditFragment), image).into(holder.image)
            holder.image.setOnClickListener { notifyAction(image, ImageAction.VIEW) }
            holder.image.setOnLongClickListener { view ->
                PopupMenu(view.context, view).apply {
                    menu.add(0, 0, 0, R.string.edit_image)
                    // Set-primary is left out for the image that is already primary; ids stay
                    // fixed, so the array lookup below still maps 2 to REMOVE.
                    if (!image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) menu.add(0, 1, 1, R.string.publish_image_thumbnail_title)
                    menu.add(0, 2, 2, R.string.remove_image)
                    setOnMenuItemClickListener { item ->
                        notifyAction(image, arrayOf(ImageAction.EDIT, ImageAction.SET_PRIMARY, ImageAction.REMOVE)[item.itemId])
                        true
                    }
                }.show()
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }

        private fun notifyAction(image: Image, action: ImageAction) {
            // An image without an id, such as one not yet saved, is not reported.
            image.id?.let { listener?.onImageAction(this@ImageEditFragment, it, action) }
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val TAG_PICKER = "image_picker"

        /**
         * The title is kept in the arguments and read in onCreateView, so it survives recreation.
         */
        @JvmStatic
        fun newInstance(title: String): ImageEditFragment =
            ImageEditFragment().apply { arguments = Bundle().apply { putString(ARG_TITLE, title) } }
    }
}
