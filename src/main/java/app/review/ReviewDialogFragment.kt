package app.review

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import com.zendelix.gozo.R
import dialog.BaseDialogFragment

/**
 * Starts the in-app review request and dismisses itself once no request is in progress.
 */
class ReviewDialogFragment : BaseDialogFragment() {

    companion object {

        @JvmStatic
        fun create() = ReviewDialogFragment()
    }

    // -- Lifecycle --

    /**
     * Scoped to the activity, so the requesting state is shared across fragments.
     */
    private val viewModel by activityViewModels<InAppReviewViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
        // No window is shown; the fragment only drives the review request and its own dismissal.
        setShowsDialog(false)

        // Request. Or dismiss later (after requesting).

        viewModel.requestReview(requireActivity()).observe(lifecycleOwner) { requesting ->
            if (!requesting) {
                // Dismisses once the shared state reports false, including at once when review
                // requests are disabled.
                dismiss()
            }
        }
    }
}
