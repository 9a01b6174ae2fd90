/*
 * Shows a check-in button with a short explanation beneath it for a challenge the user takes part
 * in, as one of the detail views bound through OoiDetailedView. bind decides whether the content
 * is rebuilt or cleared, and addCheckInViews builds it. A button click goes through
 * onCheckInClicked to the DetailCallback stored by setListener. setListener may be called before
 * or after bind, because the listener is only read when the button is clicked.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.challenge.ui.ChallengeTextFormatter
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton

internal class ChallengesGoalCheckInView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), OoiDetailedView {

    /**
     * Receives the check-in action; while it is null, clicks are ignored.
     */
    private var listener: DetailCallback? = null
    private var glideRequests: GlideRequests? = null


    override fun setListener(listener: DetailCallback?) {
        this.listener = listener
    }


    // ---------------------------------------------------------------------------------------------
    private fun onCheckInClicked(checkInButton: StandardButton, challenge: Challenge, view: View) {
        // Forwards the action only when a listener is set and OoiAction reports check-in as
        // available for this challenge, judged with the button's context; otherwise the click does
        // nothing.
        if (listener != null && OoiAction.CHALLENGE_POI_CHECK_IN.isAvailable(checkInButton.context, challenge)) {
            listener?.onResult(OoiAction.CHALLENGE_POI_CHECK_IN)
        }
    }
    // ---------------------------------------------------------------------------------------------

    private fun addCheckInViews(challenge: Challenge) {
        // Check-in needs at least one collecting POI in the goal. With a null goal or an empty
        // list nothing is added and visibility is left as it was, so after bind the view simply
        // has no children.
        if (challenge.goal != null && !challenge.goal?.collectingPois.isNullOrEmpty()) {
            orientation = VERTICAL
            visibility = View.VISIBLE
            gravity = Gravity.CENTER_HORIZONTAL

            // Check-in button
            val checkInButton = StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton), null)
            checkInButton.width = ViewGroup.LayoutParams.MATCH_PARENT
            checkInButton.gravity = Gravity.CENTER
            checkInButton.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            checkInButton.text = checkInButton.resources.getString(R.string.challenges_checkin_button_text)
            checkInButton.isAllCaps = false

            // The lambda captures the challenge of this bind; each rebind removes the old button
            // and creates a new one, so a click acts on the latest bound challenge.
            checkInButton.setOnClickListener { view -> onCheckInClicked(checkInButton, challenge, view) }

            addView(
                    checkInButton, LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            )

            // Check-in explanation
            val checkInExplanationTextView = TextView(context)
            checkInExplanationTextView.text = checkInExplanationTextView.resources.getString(R.string.challenges_checkin_explanation_text)
            checkInExplanationTextView.textSize = 12f
            checkInExplanationTextView.ellipsize = TextUtils.TruncateAt.END
            checkInExplanationTextView.gravity = Gravity.CENTER_HORIZONTAL
            checkInExplanationTextView.setTextColor(ContextCompat.getColor(checkInExplanationTextView.context, R.color.oa_gray_6f))
            // The same value pads left and right in full and top and bottom by half. For example,
            // 32 pixels gives 16 above and below; integer division rounds an odd value down, so 33
            // also gives 16.
            val padding = DimensionUtils.dpToPixelSize(checkInExplanationTextView.context, 16f)
            checkInExplanationTextView.setPadding(padding, padding / 2, padding, padding / 2)

            addView(
                    checkInExplanationTextView, LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            )
        }
    }
    // ---------------------------------------------------------------------------------------------

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed.type == OoiType.CHALLENGE && detailed is Challenge) {
            val challenge = detailed

            // Views are rebuilt only while the user participates and the challenge is not done;
            // otherwise this bind removes any earlier children and hides the view.
            if (challenge.challengeParticipant != null && !ChallengeTextFormatter(context).isDone(challenge)) {
                this.glideRequests = glideRequests

                // Clearing first keeps repeated binds from stacking a second button and
                // explanation under the first.
                removeAllViews()

                addCheckInViews(challenge)
            } else {
                removeAllViews()
                visibility = View.GONE
            }
        }
    }
    // ---------------------------------------------------------------------------------------------
}
