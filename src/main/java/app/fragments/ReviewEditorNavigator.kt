/*
 * Edits one comment of the kind given by Type. CommentEditViewModel loads it by id, or starts from
 * the nested initial arguments when there is no id. onViewCreated fills the text field and rating
 * bar from it. save writes the trimmed text and, for reviews, the rating back through
 * updateDetailed. The page closes itself when the view model reports a saved or deleted close
 * action.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.CommentEditViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Writes a review, question, answer or post about a related ooi (or edits the given one): the
 * text, and a rating for reviews, are saved as a comment.
 */
class ReviewEditorNavigator : MapContainerFragment() {

    /**
     * Each kind carries the label that create puts into initial_args for a new comment.
     */
    enum class Type(val label: Label) { REVIEW(Label.REVIEW), QUESTION(Label.QUESTION), ANSWER(Label.ANSWER), POST(Label.POST) }

    private lateinit var viewModel: CommentEditViewModel
    private var textEdit: EditText? = null
    private var ratingBar: RatingBar? = null

    /**
     * A missing argument defaults to REVIEW; a name outside the enum makes valueOf throw.
     */
    private val type: Type get() = Type.valueOf(requireArguments().getString(ARG_TYPE, Type.REVIEW.name))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[CommentEditViewModel::class.java]
        // For a new comment "ooi_id" is null; the whole argument bundle, including "initial_args",
        // goes to the view model.
        viewModel.loadDetailed(arguments?.getString("ooi_id"), arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_review_editor, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        setToolbarTitle2(getString(TITLES.getValue(type)))
        textEdit = holder.findView(R.id.edit_text)
        ratingBar = holder.findView<RatingBar>(R.id.rating_bar).apply {
            visibility = if (type == Type.REVIEW) View.VISIBLE else View.GONE
        }
        holder.findView<View>(R.id.button_save).setOnClickListener { save() }
        markInsetsDirty(holder.view)
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.detailedData.observe(viewLifecycleOwner) { comment ->
            if (textEdit?.text.isNullOrEmpty()) textEdit?.setText(comment?.texts?.long)
            // An assessment of 0 or less leaves the bar unchanged.
            comment?.assessment?.takeIf { it > 0 }?.let { ratingBar?.rating = it.toFloat() }
        }
        viewModel.navigationEvents.observe(viewLifecycleOwner) { action ->
            if (action == AsyncDataViewModel.CloseAction.CLOSE_SAVED || action == AsyncDataViewModel.CloseAction.CLOSE_DELETED) {
                // Reset before going back, so the same event does not close the page again when it
                // is observed anew.
                viewModel.resetCloseAction()
                handleNavigationBack()
            }
        }
    }

    /** Takes the text and rating into the comment and saves it; an empty text is not saved. */
    private fun save() {
        val text = textEdit?.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            textEdit?.error = getString(R.string.error_field_required)
            return
        }
        // A non-review, or a rating of 0 (no stars), gives null, which leaves any existing
        // assessment unchanged.
        val rating = ratingBar?.rating?.takeIf { type == Type.REVIEW && it > 0f }?.toDouble()
        hideKeyboard()
        viewModel.updateDetailed { comment ->
            texts((comment.texts?.newBuilder() ?: Texts.builder()).longText(text).build())
            teaserText(text)
            if (rating != null) assessment(rating)
        }
        // Closing is left to the navigationEvents observer set in onViewCreated.
        viewModel.navigate(AsyncDataViewModel.CloseAction.CLOSE_SAVED)
    }

    companion object {
        private const val ARG_TYPE = "review_type"
        /**
         * Every Type has an entry, so getValue in onCreateView does not throw.
         */
        private val TITLES = mapOf(
            Type.REVIEW to R.string.write_review, Type.QUESTION to R.string.ask_question,
            Type.ANSWER to R.string.answer, Type.POST to R.string.write_post,
        )

        /** An editor for [item], or for a new comment of [type] about [relatedOoi] when [item] is null. */
        @JvmStatic
        fun create(item: OoiDetailed?, type: Type, relatedOoi: RelatedOoi?) = ReviewEditorNavigator().apply {
            arguments = Bundle().apply {
                putString(ARG_TYPE, type.name)
                putString("ooi_id", item?.id)
                putBundle("initial_args", Bundle().apply {
                    relatedOoi?.let { BundleUtils.put(this, "relatedOoi", it) }
                    putSerializable("label", type.label)
                })
            }
        }
    }
}
