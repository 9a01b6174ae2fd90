/*
 * Shows a consent screen with yes/no chip pairs for an offers question and a partner question, or
 * only the first question when the arguments select the combined format. Each answer has an "on"
 * chip shown while it is selected and an "off" chip shown otherwise. onClick records the answer,
 * refreshChips swaps chip visibility, and submitSelections sends both answers to ConsentViewModel
 * once neither is unset. The save callback logs analytics on success or shows the returned text as
 * a toast, and navigates back in both cases.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.viewmodel.ConsentViewModel
import com.google.android.material.chip.Chip
import com.zendelix.gozo.R
import com.zendelix.showcase.AbTesting.AbTestingQuestionType
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Asks the user whether to accept offers and partner offers, either as two separate questions
 * or as one combined question.
 */
class GdprConsentFragment : MapContainerFragment(), View.OnClickListener {
    /**
     * Created in onCreate, so it is ready before any click can call submitSelections.
     */
    lateinit var viewModel: ConsentViewModel

    // Question selection buttons
    @JvmField var questionYesOn: Chip? = null
    /**
     * Each answer has two chips, and refreshChips keeps exactly one of them visible.
     */
    @JvmField var questionNoOn: Chip? = null

    // Question selection buttons
    @JvmField var questionYesOff: Chip? = null
    @JvmField var questionNoOff: Chip? = null

    // Partner selection buttons
    @JvmField var partnerYesOn: Chip? = null
    /**
     * Hidden in the combined format, where the partner answer is copied from the question answer.
     */
    @JvmField var partnerYesOff: Chip? = null
    @JvmField var partnerNoOn: Chip? = null
    @JvmField var partnerNoOff: Chip? = null

    // Selected question state
    @JvmField var questionFormat: Int = UNSET_STATE

    // Selected partner state
    @JvmField var partnerFormat: Int = UNSET_STATE

    // Do we show a one or two questions in the dialog
    private var combinedFormat: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments or no stored key this is null, so combinedFormat is false and the
        // separate format is the default.
        val  format = arguments?.getString(ARG_AB_TESTING_QUESTION_FORMAT)

        combinedFormat = format == AbTestingQuestionType.COMBINED.key

        viewModel = ViewModelProvider(this).get(ConsentViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutHolder.inflate(R.layout.fragment_gdpr_module, inflater, container)

        // The views are looked up here and accessed with safe calls, so a chip id absent from the
        // layout is skipped rather than crashing.
        questionYesOn = binding.view.findViewById(R.id.button_oa_yes_on)
        questionNoOn = binding.view.findViewById(R.id.button_oa_no_on)
        questionYesOff = binding.view.findViewById(R.id.button_oa_yes_off)
        questionNoOff = binding.view.findViewById(R.id.button_oa_no_off)

        questionYesOn?.setOnClickListener(this)
        questionYesOff?.setOnClickListener(this)
        questionNoOn?.setOnClickListener(this)
        questionNoOff?.setOnClickListener(this)

        partnerYesOn = binding.view.findViewById(R.id.button_partner_yes_on)
        partnerYesOff = binding.view.findViewById(R.id.button_partner_yes_off)
        partnerNoOn = binding.view.findViewById(R.id.button_partner_no_on)
        partnerNoOff = binding.view.findViewById(R.id.button_partner_no_off)

        partnerYesOn?.setOnClickListener(this)
        partnerYesOff?.setOnClickListener(this)
        partnerNoOn?.setOnClickListener(this)
        partnerNoOff?.setOnClickListener(this)

        // The yes/no choice for the partner questions is combined with the app questions
        if(combinedFormat) {
            // refreshChips leaves the partner chips alone in this format, so they stay hidden
            // after every refresh.
            partnerYesOn?.visibility = View.GONE
            partnerYesOff?.visibility = View.GONE
            partnerNoOn?.visibility = View.GONE
            partnerNoOff?.visibility = View.GONE
            binding.view.findViewById<TextView>(R.id.partner_question).visibility = View.GONE

            val optQuestion = binding.view.findViewById<TextView>(R.id.oa_question)
            optQuestion.text = this.getString(R.string.gdpr_request_question_combined)
        }

        markInsetsDirty(binding.view)

        val context = binding.view.context

        // Called every time the view is created, before the user has answered anything.
        ConsentViewModel.markGdprDialogShown(context)

        return binding.view
    }

    /**
     * Returns true for every back press, whatever the current selection.
     */
    override fun consumeBackPress() : Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds chip visibility from the stored answers when the fragment resumes, since a
        // fresh view starts with every chip visible.
        refreshChips()
    }

    /**
     * Only the "off" chips change an answer; tapping an "on" chip leaves the state alone but still
     * refreshes and resubmits. Example: in the separate format, tapping questionYesOff sets
     * questionFormat to 1 while partnerFormat is still 0, so submitSelections returns early.
     */
    override fun onClick(v: View?) {
        if (v == questionYesOff) {
            questionFormat = YES_STATE
        }
        if (v == questionNoOff) {
            questionFormat = NO_STATE
        }
        if (v == partnerYesOff) {
            partnerFormat = YES_STATE
        }
        if (v == partnerNoOff) {
            partnerFormat = NO_STATE
        }

        refreshChips()
        submitSelections()
    }

    private fun submitSelections() {
        // The copy happens on every submit, so in the combined format both answers are always
        // equal and one tap is enough to submit.
        if (combinedFormat) {
            // If the combined question is shown we have to copy the partner format from the selected
            // user offers setting
            partnerFormat = questionFormat
        }

        // Nothing is sent until both answers are chosen; after that, every click sends the current
        // pair again.
        if(questionFormat == UNSET_STATE || partnerFormat == UNSET_STATE) {
            return
        }

        // Both answers are reduced to booleans, with true only for YES_STATE; the callback
        // receives null on success or a message otherwise.
        viewModel.applyOffers(questionFormat == YES_STATE, partnerFormat == YES_STATE) { result ->
            run {
                handleSaveResult(result)
            }
        }
    }

    /**
     * A null result means the save succeeded; any other value is shown to the user as an error
     * message.
     */
    private fun handleSaveResult(result: String?) {
        if(result == null) {
            val abTestingFormat = if(combinedFormat) AbTestingQuestionType.COMBINED else AbTestingQuestionType.SEPARATE

            Analytics2.setFormat(abTestingFormat)

            // Only set the partner format if the user accepted the offers question.
            if(questionFormat == YES_STATE) {
                Analytics2.setPartnerFormat(abTestingFormat)
            }

            // Navigation happens before setOffers is called, so the offer flags are recorded after
            // the screen is left.
            handleNavigationBack()

            // A/B test questions setting
            Analytics2.setOffers(questionFormat == YES_STATE, partnerFormat == YES_STATE)
        }
        else {
            // The result string is used directly as the toast text.
            Toast.makeText(requireContext(), result, Toast.LENGTH_SHORT).show()
            handleNavigationBack()
        }
    }

    private fun refreshChips() {
        // An unset answer (0) shows both "off" chips and neither "on" chip.
        questionYesOn?.visibility = if(questionFormat == YES_STATE) View.VISIBLE else View.GONE
        questionYesOff?.visibility = if(questionFormat == YES_STATE) View.GONE else View.VISIBLE
        questionNoOn?.visibility = if(questionFormat == NO_STATE) View.VISIBLE else View.GONE
        questionNoOff?.visibility = if(questionFormat == NO_STATE) View.GONE else View.VISIBLE

        if (!combinedFormat) {
            partnerYesOn?.visibility = if (partnerFormat == YES_STATE) View.VISIBLE else View.GONE
            partnerYesOff?.visibility = if (partnerFormat == YES_STATE) View.GONE else View.VISIBLE
            partnerNoOn?.visibility = if (partnerFormat == NO_STATE) View.VISIBLE else View.GONE
            partnerNoOff?.visibility = if (partnerFormat == NO_STATE) View.GONE else View.VISIBLE
        }

        // The checked state is fixed: "on" chips are always checked and "off" chips never are, so
        // the selection shows only through which chip is visible.
        questionYesOn?.isChecked = true
        questionNoOn?.isChecked = true
        partnerYesOn?.isChecked = true
        partnerNoOn?.isChecked = true
        questionYesOff?.isChecked = false
        questionNoOff?.isChecked = false
        partnerYesOff?.isChecked = false
        partnerNoOff?.isChecked = false
    }

    companion object {
        private const val ARG_AB_TESTING_QUESTION_FORMAT = "ab_testing_question_format"

        // Nothing selected yet
        private const val UNSET_STATE = 0
        /**
         * These codes are stored in questionFormat and partnerFormat; 0 means no answer has been
         * chosen yet.
         */
        private const val YES_STATE = 1
        private const val NO_STATE = 2

        @JvmStatic
        fun newInstance(): GdprConsentFragment {
            // Defaults to the separate two-question format.
            return newInstanceWithType(AbTestingQuestionType.SEPARATE.key)
        }

        /**
         * Any string other than the COMBINED key results in the separate format in onCreate.
         */
        @JvmStatic
        fun newInstanceWithType(abTestingQuestionType: String) : GdprConsentFragment{
            val result = Bundle().apply {
                putString(ARG_AB_TESTING_QUESTION_FORMAT, abTestingQuestionType)
            }

            val fragment = GdprConsentFragment()

            fragment.arguments = result

            return fragment
        }
    }
}
