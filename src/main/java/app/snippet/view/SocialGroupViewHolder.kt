/*
 * Binds a social group snippet: the title, the number of accepted members, and a join button. The
 * button's text, enabled state, visibility and click action depend on the viewer's relation to the
 * group. The when block checks its cases in order and the first match wins: feature flag off, open
 * invitation, pending request, membership, ownership, then the group's visibility state. A click
 * passes the snippet and the chosen action to the listener stored through onUpdate.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import app.duration.ResourceTextBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.framework.views.StandardButton
import app.extensions.SocialGroupUtils

internal class SocialGroupViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    /**
     * Public and settable from outside as well as through onUpdate.
     */
    var listener: SnippetActionListener? = null

    /**
     * Declared non-null, so the layout must provide all three ids; if one is missing, building the
     * holder fails.
     */
    private val titleText: TextView = contentView.findViewById(R.id.snippet_title)
    private val joinButton: StandardButton = contentView.findViewById(R.id.join_button)
    private val membersText: TextView = contentView.findViewById(R.id.text_members)

    /**
     * Does not call super.handle, so the base card's binding is skipped for social groups.
     */
    override fun handle(snippet: SocialGroupSnippet) {
        bindSocialGroup(snippet)
    }

    override fun onUpdate(listener: SnippetActionListener?) {
        this.listener = listener
    }

    fun bindSocialGroup(snippet: SocialGroupSnippet) {
        titleText.text = snippet.title
        // Each participant is cast to SocialGroupParticipant, and only accepted ones are counted.
        // Example: 5 participants with 3 accepted give quantity 3 for the plural string.
        membersText.text = ResourceTextBuilder.createWithQuantity(context, R.plurals.member_quantity, snippet.participants.filter { (it as SocialGroupParticipant).isAccepted }.size).text

        var buttonText: String? = null
        var basketAction: BasketAction? = null
        // Re-enabled on each bind, because the pending-request case disables the button.
        joinButton.isEnabled = true

        when {
            // Checked first, so with the feature off the button is hidden whatever the viewer's
            // state.
            !context.resources.getBoolean(R.bool.social_groups__enabled) -> {
                joinButton.visibility = View.GONE
            }
            // A declined invitation skips this case and falls through to the later checks.
            SocialGroupUtils.isInvited(snippet, context) && !SocialGroupUtils.isDeclined(snippet, context) -> {
                buttonText = context.getString(R.string.socialGroup_accept)
                basketAction = BasketAction.SOCIAL_GROUP_ACCEPT
                joinButton.visibility = View.VISIBLE
            }
            SocialGroupUtils.hasRequestedMembership(snippet, context) && !SocialGroupUtils.isDeclined(snippet, context) -> {
                buttonText = context.getString(R.string.socialGroup_participationState_pendingRequest_short)
                // No action is chosen here, so no click listener is attached for a pending
                // request.
                joinButton.isEnabled = false
                joinButton.visibility = View.VISIBLE
            }
            // Checked before ownership, so a viewer who is both member and owner gets the quit
            // button.
            SocialGroupUtils.isMember(snippet, context) -> {
                buttonText = context.getString(R.string.socialGroup_quit)
                basketAction = BasketAction.SOCIAL_GROUP_LEAVE
                joinButton.visibility = View.VISIBLE
            }
            SocialGroupUtils.isOwner(snippet, context) -> {
                joinButton.visibility = View.GONE
            }
            // Reached only when the viewer has no invitation, request, membership or ownership
            // that matched above.
            snippet.groupState == GroupState.PUBLIC -> {
                buttonText = context.getString(R.string.socialGroup_join)
                basketAction = BasketAction.SOCIAL_GROUP_JOIN
                joinButton.visibility = View.VISIBLE
            }
            snippet.groupState == GroupState.PRIVATE -> {
                buttonText = context.getString(R.string.request)
                basketAction = BasketAction.SOCIAL_GROUP_REQUEST
                joinButton.visibility = View.VISIBLE
            }
            snippet.groupState == GroupState.HIDDEN -> {
                joinButton.visibility = View.GONE
            }
            else -> {
                joinButton.visibility = View.GONE
            }
        }

        // Hidden cases leave buttonText null, so the button's text is not changed.
        buttonText?.let { joinButton.text = it }
        // A listener is attached only when an action was chosen; it reads listener at click time,
        // so a later onUpdate takes effect without rebinding.
        basketAction?.let { action -> joinButton.setOnClickListener { listener?.onSnippetAction(snippet, action) } }
    }
}
