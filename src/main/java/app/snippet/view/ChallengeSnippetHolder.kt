/*
 * Binds a challenge snippet to a card: the category row, title, date range, a participants and
 * remaining-time teaser, and the action buttons. `handle` passes the snippet to `bindChallenge`,
 * which fills the text views and then calls the companion's `bindButtons`. `bindButtons` chooses
 * which of the four buttons is visible from the completion percent, participation and finished
 * state, and wires signup and leave clicks. The listener stored by `onUpdate` is read only when a
 * click happens, so `onUpdate` may run before or after `handle`.
 */
package app.snippet.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.challenge.ui.ChallengeTextFormatter
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton

class ChallengeSnippetHolder(
    contentView: ConstraintLayout,
    val mode: Int
) : BaseSnippetCard(contentView) {

    /**
     * These three are looked up from the root view rather than the content view, and are nullable,
     * so a layout without them is simply skipped by the `?.` calls below.
     */
    private val textRegion: TextView? = contentView.rootView.findViewById(R.id.text_region)
    private val textCategory: TextView? = contentView.rootView.findViewById(R.id.text_category)
    private val textSeparator: TextView? = contentView.rootView.findViewById(R.id.text_separator)

    /**
     * Title, first teaser, progress and completed buttons are declared non-null, so the code below
     * uses them without null checks, while the other views may be absent from the layout.
     */
    private var textTitle: TextView = contentView.findViewById(R.id.snippet_title)

    private var textTeaserFirst: TextView = contentView.findViewById(R.id.text_teaser_first)
    private var textTeaserSecond: TextView? = contentView.findViewById(R.id.text_teaser_second)
    private val textChallengePeriod: TextView? = contentView.findViewById(R.id.text_challenge_period)

    private var progressButton: ProgressIndicatorButton = contentView.findViewById(R.id.progress_indicator_button)
    private var signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)
    private var signedUpButton: StandardButton? = contentView.findViewById(R.id.signed_up_button)
    private var completedButton: StandardButton = contentView.findViewById(R.id.completed_button)

    /**
     * Stays null until `onUpdate` is called; while null, signup and leave clicks do nothing.
     */
    private var listener: SnippetActionListener? = null

    override fun onUpdate(listener: SnippetActionListener?) {
        this.listener = listener
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(challenge: ChallengeSnippet) {
        setCategoryText(
                textCategory,
                textSeparator,
                textRegion,
                challenge
        )

        // Category and separator are hidden after `setCategoryText` whatever it chose, so only the
        // region can remain visible in that row.
        textCategory?.visibility = View.GONE
        textSeparator?.visibility = View.GONE

        bindTitle(context, challenge, textTitle)

        val formatter = ChallengeTextFormatter(context)

        // The view is first made visible so that a view hidden by an earlier bind shows again,
        // then hidden below if the range turns out null or blank.
        textChallengePeriod?.apply {
            visibility = View.VISIBLE
            text = formatter.formatDateRange(challenge)
        }

        if (textChallengePeriod?.text.isNullOrBlank()) {
            textChallengePeriod?.visibility = View.GONE
        }

        // A count of zero or less gives null, and the teaser then falls back to remaining time
        // alone. For example, 12 participants in mode 14 gives the participants label, a space and
        // "12", with only "12" colored; other modes substitute "12" for `{participantsCount}` in
        // the pattern.
        val participantsText = if (challenge.participantsCount > 0) {
            // mode 14 highlights the participant count
            if (mode == 14) {
                val participantsString = context.getString(R.string.teamActivity_participants) + " "
                val styledString: Spannable = SpannableString(participantsString)

                val countString = challenge.participantsCount.toString()
                val styledCountString: Spannable = SpannableString(countString)

                val color = ContextCompat.getColor(context, R.color.oa_gray_27)
                styledCountString.setSpan(
                    ForegroundColorSpan(color),
                    0,
                    styledCountString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // `SpannableStringBuilder` keeps the spans of appended text, so the color stays on
                // the count only.
                val styledResult: Spannable = SpannableStringBuilder()
                    .append(styledString)
                    .append(styledCountString)

                styledResult
            } else {
                val participantsPattern = context.getString(R.string.challenges_participants)
                SpannableString(
                    participantsPattern.replace(
                        "{participantsCount}",
                        challenge.participantsCount.toString()
                    )
                )
            }
        } else null

        // May be null; every branch below copes with that.
        val remainingTimeText = formatter.formatRemainingTime(challenge)

        // A layout without a second teaser view gets a single combined teaser in the first view.
        if (textTeaserSecond == null) {
            // combined teaser
            when {
                // Calling `toString` on `participantsText` drops its spans, so in this combined
                // form the mode 14 count is not colored.
                participantsText != null && remainingTimeText != null -> {
                    textTeaserFirst.text = context.getString(R.string.challenges_participantsanddurationleft)
                        .replace("{participants}", participantsText.toString())
                        .replace("{durationLeft}", remainingTimeText)
                }
                // With no participants, `remainingTimeText` is used even when null, which leaves
                // the teaser empty.
                participantsText != null -> textTeaserFirst.text = participantsText
                else -> textTeaserFirst.text = remainingTimeText
            }
        } else {
            // separate teasers
            textTeaserFirst.text = participantsText
            // Either text may be null here, which leaves that view empty.
            textTeaserSecond?.text = remainingTimeText
        }

        // the current listener is looked up when an action happens
        bindButtons(context, challenge, signupButton, signedUpButton, completedButton, progressButton, mode,
            SnippetActionListener { snippet, action -> listener?.onSnippetAction(snippet, action) })
    }

    companion object {

        /**
         * Sends `CHALLENGE_SIGNUP` for this snippet; with a null listener the click has no effect.
         */
        private fun onSignupClick(listener: SnippetActionListener?, challenge: ChallengeSnippet, view: View) {
            listener?.onSnippetAction(challenge, BasketAction.CHALLENGE_SIGNUP)
        }

        /**
         * Sends `CHALLENGE_LEAVE`, the action behind the signed-up button.
         */
        private fun onLeaveClick(listener: SnippetActionListener?, challenge: ChallengeSnippet, view: View) {
            listener?.onSnippetAction(challenge, BasketAction.CHALLENGE_LEAVE)
        }

        /**
         * Exactly one button, or none, ends up visible. A percent of 100 or more shows only the
         * completed button. A lower percent, say 40, shows the progress button set to 40, using
         * the disabled color pair if the challenge is finished; mode 14 swaps it for the signed-up
         * button. With no percent, signup shows only for a non-participant in an unfinished
         * challenge, and otherwise all four are hidden. Click handlers are attached whether or not
         * the buttons are visible, replacing earlier ones.
         */
        fun bindButtons(
            context: Context,
            challengeSnippet: ChallengeSnippet,
            signupButton: StandardButton?,
            signedUpButton: StandardButton?,
            completedButton: StandardButton?,
            progressButton: ProgressIndicatorButton?,
            mode: Int,
            listener: SnippetActionListener?
        ) {
            // A null result takes the no-progress branch further down.
            val completionPercentage = ChallengeTextFormatter(context)
                .getCompletionPercent(challengeSnippet, challengeSnippet.challengeParticipant)

            if (completionPercentage != null) {
                if (completionPercentage >= 100) {
                    completedButton?.visibility = View.VISIBLE
                    progressButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                    signupButton?.visibility = View.GONE
                } else {
                    progressButton?.let {
                        it.setPercentage(completionPercentage)
                        it.visibility = View.VISIBLE

                        // Only the colors differ for a finished challenge; the percentage is still
                        // shown.
                        if (challengeSnippet.isFinished) {
                            it.setColors(R.color.progress_button_disabled_color_one, R.color.progress_button_disabled_color_two)
                        } else {
                            it.setColors(R.color.progress_button_color_one, R.color.progress_button_color_two)
                        }
                    }
                    completedButton?.visibility = View.GONE
                    signupButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE

                    // Runs after the progress button was shown above, so in mode 14 the signed-up
                    // button takes its place.
                    if (mode == 14) {
                        progressButton?.visibility = View.GONE
                        signedUpButton?.visibility = View.VISIBLE
                    }
                }
            } else {
                // A participant whose challenge has no percent, or any finished challenge without
                // one, gets no button.
                if (challengeSnippet.challengeParticipant == null && !challengeSnippet.isFinished) {
                    signupButton?.visibility = View.VISIBLE
                    progressButton?.visibility = View.GONE
                    completedButton?.visibility = View.GONE
                    signedUpButton?.visibility = View.GONE
                } else {
                    signedUpButton?.visibility = View.GONE
                    signupButton?.visibility = View.GONE
                    progressButton?.visibility = View.GONE
                    completedButton?.visibility = View.GONE
                }
            }

            signupButton?.setOnClickListener {
                onSignupClick(listener, challengeSnippet, it)
            }

            signedUpButton?.setOnClickListener {
                onLeaveClick(listener, challengeSnippet, it)
            }
        }

        /**
         * A template title is filled in with the goal, and otherwise the plain title is used. Only
         * a non-empty `sponsoredBy` triggers the extra `setTruncatedText` call with the sponsored
         * label and two colors; a null or empty value leaves the title as set.
         */
        fun bindTitle(context: Context, challengeSnippet: ChallengeSnippet, textTitle: TextView) {
            val title = challengeSnippet.templateTitle
            if (title != null) {
                val formatter = ChallengeTextFormatter(context)
                textTitle.text = formatter.fillGoalTemplate(title, challengeSnippet.goal)
            } else {
                textTitle.text = challengeSnippet.title
            }

            challengeSnippet.sponsoredBy?.let {
                if (it.isNotEmpty()) {
                    setTruncatedText(
                            context,
                            textTitle,
                            context.getString(R.string.sponsored),
                            ContextCompat.getColor(context, R.color.oa_premium_gold),
                            ContextCompat.getColor(context, R.color.oa_gray_27)
                    )
                }
            }
        }
    }
}
