/*
 * Builds the dialog's view in code: a row of size buttons, a progress bar, an image preview and a
 * share button. Checking a size makes a ShareableTrackStatsLiveData from the filter query in the
 * arguments and that size, and its result fills the preview. Sharing loads the view model's
 * current shareable image as a bitmap into a ShareImageTarget. The outcome comes back through the
 * view model's image result, which opens a share chooser for the file and closes the dialog, or
 * shows an error. Create the dialog through newInstance, because without the query argument
 * nothing loads.
 */
package app.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.ShareImageTarget
import app.viewmodel.ShareableTrackStatsLiveData
import app.viewmodel.UserStatsViewModel
import app.viewmodel.UserStatsViewModel.ShareResult
import com.bumptech.glide.Glide
import com.zendelix.gozo.R
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.objects.community.share.ShareableImage
import com.zendelix.sdk.utils.parcelable.query.FilterQueryWrapper
import com.zendelix.showcase.IntentFactory
import dialog.BaseDialogFragment

/**
 * Shows the shareable image of the track statistics of a filter in a chosen size and shares it
 * as a file together with its link.
 */
class ShareTrackStatsImageDialog : BaseDialogFragment() {

    private lateinit var viewModel: UserStatsViewModel
    /**
     * Source of the currently chosen size. It is replaced on each size change and unregistered
     * with the view.
     */
    private var source: ShareableTrackStatsLiveData? = null
    private var preview: ImageView? = null
    private var progress: ProgressBar? = null
    private var shareButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[UserStatsViewModel::class.java]
        // Null values are skipped because onShareResult sets the result back to null, which calls
        // this observer again.
        viewModel.imageResultOf().observe(this) { result -> result?.let(::onShareResult) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val sizes = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
        // Button ids are 1-based, so checkedId - 1 is the index in SIZES; PORTRAIT gets id 2.
        SIZES.forEachIndexed { index, size ->
            sizes.addView(RadioButton(context).apply { id = index + 1; text = size.mRawValue })
        }
        // The listener is set before the check below, so the initial check already triggers the
        // first load.
        sizes.setOnCheckedChangeListener { _, checkedId -> load(SIZES[checkedId - 1]) }
        preview = ImageView(context).apply { adjustViewBounds = true }
        progress = ProgressBar(context)
        shareButton = Button(context).apply {
            setText(R.string.share)
            isEnabled = false
            setOnClickListener { share() }
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(sizes)
            addView(progress)
            addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(shareButton)
        }
        // Preselects the view model's last size. indexOf gives -1 for a size not in SIZES, which
        // is raised to 0, so the first button (SQUARE) is checked.
        sizes.check(SIZES.indexOf(viewModel.imageSize).coerceAtLeast(0) + 1)
        return root
    }

    override fun onDestroyView() {
        source?.unregister()
        source = null
        super.onDestroyView()
    }

    private fun load(size: ShareableImage.Size) {
        // Without a wrapped TrackStatsFilterQuery argument this returns before anything changes.
        val query = arguments?.getParcelable<FilterQueryWrapper>(ARG_QUERY)?.value() as? TrackStatsFilterQuery ?: return
        // Detaches the previous size's source so a late result from it cannot replace the new
        // preview.
        source?.removeObservers(viewLifecycleOwner)
        source?.unregister()
        // Sharing stays off until the image of the new size arrives.
        shareButton?.isEnabled = false
        progress?.visibility = View.VISIBLE
        source = ShareableTrackStatsLiveData(query, size, null, null, viewModel, requireActivity().application).also {
            it.observe(viewLifecycleOwner) { loaded -> show(loaded) }
            it.register()
        }
    }

    private fun show(loaded: ShareableImage?) {
        progress?.visibility = View.GONE
        val url = loaded?.imageUrl
        // Sharing is possible only with an image URL. A null result clears the preview and shows
        // an error toast.
        shareButton?.isEnabled = url != null
        preview?.let { view -> if (url != null) Glide.with(this).load(url).into(view) else view.setImageDrawable(null) }
        if (loaded == null) Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
    }

    private fun share() {
        // Reads the view model's shareable image, not the shown source, and does nothing while
        // there is none.
        val current = viewModel.shareableImage.value ?: return
        // Disabled while a share is running; onShareResult turns it back on.
        shareButton?.isEnabled = false
        Glide.with(this).asBitmap().load(current.imageUrl)
            .into(ShareImageTarget(requireContext().applicationContext, viewModel, current.url))
    }

    private fun onShareResult(result: ShareResult) {
        // Clearing the result keeps a retained value from being handled again when this observer
        // is attached anew.
        viewModel.imageResultOf().value = null
        shareButton?.isEnabled = viewModel.shareableImage.value != null
        val file = result.file
        // The chooser needs both a success status and a file. If the intent factory returns null,
        // no activity starts, but the dialog still closes.
        if (result.status == ShareResult.Status.SUCCESS && file != null) {
            IntentFactory.createShareFileWithTextIntent(requireContext(), file, "image/jpeg", getString(R.string.share), result.shareText, true)
                ?.let { startActivity(it) }
            // Allows state loss because the result can arrive after the fragment's state has been
            // saved.
            dismissAllowingStateLoss()
        } else {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val ARG_QUERY = "filter_query"
        /**
         * This order sets the order of the buttons and their ids 1 to 3.
         */
        private val SIZES = listOf(ShareableImage.Size.SQUARE, ShareableImage.Size.PORTRAIT, ShareableImage.Size.LANDSCAPE)

        @JvmStatic
        fun newInstance(query: TrackStatsFilterQuery) = ShareTrackStatsImageDialog().apply {
            arguments = Bundle().apply { putParcelable(ARG_QUERY, FilterQueryWrapper(query)) }
        }
    }
}
