package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import app.list.SelectionButtonLayout
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view used for navigation based on the given resources and data sets used for this user.
 * Will display links to the various resources available to the user.
 *
 * This view always expects a [User] object.
 */
class UserProfileAdditionalButtonsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : SelectionButtonLayout(context, attrs), ListenableSource {

    private var listener: ActionHandler? = null

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    /**
     * Rebuilds the buttons on every call in a fixed order: tracks, tours, lists, contributions,
     * conditions. Each button appears only when its published count is above zero. A missing stats
     * object or count falls back to 0, so that button is left out.
     */
    override fun render(oa: OAX, glideRequests: GlideRequests,
                        formatter: FormatterFactory, data: User?) {
        val blocking = (data != null && RepositoryManager.instance(context).socialBlocking.isBlocking(data))

        val blocker = (data != null && RepositoryManager.instance(context).socialBlockers.isBlocker(data))

        // Only the visibility changes here. Buttons from an earlier render stay in place but
        // hidden.
        if (blocking || blocker) {
            visibility = View.GONE
            return
        }

        // Remove all views before adding new buttons
        removeAllViews()

        // Add the tracks button if the user has any published tracks
        if (data?.stats?.publishedTracksCount ?: 0 > 0) {
            val button = addButtonFromResource(R.string.tracks)
            button.setOnClickListener { onTracksClick(it) }
        }

        // Add the tours button if the user has any published tours
        if (data?.stats?.publishedToursCount ?: 0 > 0) {
            val button = addButtonFromResource(R.string.tours)
            button.setOnClickListener { onToursClick(it) }
        }

        // Add the lists button if the user has any published lists
        if (data?.stats?.publishedListsCount ?: 0 > 0) {
            val button = addButtonFromResource(R.string.lists)
            button.setOnClickListener { onListsClick(it) }
        }

        // Add the contributions button if the user has any published comments
        if (data?.stats?.publishedCommentsCount ?: 0 > 0) {
            val button = addButtonFromResource(R.string.contributions)
            button.setOnClickListener { onCommentsClick(it) }
        }

        // Add the conditions button if the user has any published conditions
        if (data?.stats?.publishedConditionsCount ?: 0 > 0) {
            val button = addButtonFromResource(R.string.community_myCurrentConditions)
            button.setOnClickListener { onConditionsClick(it) }
        }

        // If buttons were added, also add a divider
        if (childCount > 0) {
            // childCount is read before the divider is added, so it counts buttons only.
            addDivider(0)

            // Only show this view if at least one button has been added
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    private fun onTracksClick(view: View?) {
        listener?.onAction(SocialProfileAction.OPEN_TRACKS)
    }

    private fun onToursClick(view: View?) {
        listener?.onAction(SocialProfileAction.OPEN_TOURS)
    }

    /**
     * The lists button opens baskets.
     */
    private fun onListsClick(view: View?) {
        listener?.onAction(SocialProfileAction.OPEN_BASKETS)
    }

    /**
     * The contributions button opens the user's comments.
     */
    private fun onCommentsClick(view: View?) {
        listener?.onAction(SocialProfileAction.OPEN_COMMENTS)
    }

    private fun onConditionsClick(view: View?) {
        listener?.onAction(SocialProfileAction.OPEN_CONDITIONS)
    }
}
