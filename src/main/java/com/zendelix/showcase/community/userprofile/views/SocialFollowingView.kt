/*
 * Shows follower counts and follow or unfollow buttons for a detailed item, but only when the item
 * is an organization. The views are looked up once in init, and the view starts hidden. bind
 * decides visibility from the item type, then passes the text views and buttons to the FollowViews
 * helpers. Lambdas given to those helpers turn clicks into OoiAction results for the
 * DetailCallback set through setDetailCallback. Clicks made before a callback is set, or after it
 * is cleared with null, are dropped.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.follow.FollowViews
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton

class SocialFollowingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), OoiDetailedView {

    private var listener: DetailCallback? = null

    /**
     * These are nullable, so every use is either a safe call or hands the possibly-null view on to
     * FollowViews.
     */
    private var texts: ViewGroup? = null
    private var followersText: TextView? = null
    private var followingText: TextView? = null

    private var followButton: StandardButton? = null
    private var followingButton: StandardButton? = null

    init {
        inflate(context, R.layout.social_following_view, this)

        texts = findViewById(R.id.layout_social_following_texts)
        followersText = findViewById(R.id.text_followers)
        followingText = findViewById(R.id.text_following)

        followButton = findViewById(R.id.button_follow)
        followingButton = findViewById(R.id.button_following)

        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setDetailCallback(listener: DetailCallback?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, data: OoiDetailed?) {
        // Only organizations show follower counts and follow buttons
        if (data == null || data.type != OoiType.ORGANIZATION) {
            // Hiding on null as well as on other types means that binding a non-organization after
            // an organization clears the earlier display.
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE

        // Clicks on the followers count become OPEN_FOLLOWERS, and clicks on the following count
        // become OPEN_FOLLOWING.
        FollowViews.updateFollowCounts(
            context, data, this, texts,
            followersText, { onFollowersClick(it) },
            followingText, { onFollowingClick(it) }
        )

        // This runs after the helper, so it overrides whatever visibility the helper gave the
        // following count and leaves only the followers count visible; moving it above the call
        // would undo that.
        followingText?.visibility = View.GONE

        // The follow button maps to FOLLOW and the following button to UNFOLLOW, and FollowViews
        // decides which of them is shown.
        FollowViews.updateFollowButtons(
            context, data,
            followButton, { onFollowClick(it) },
            followingButton, { onUnfollowClick(it) }
        )
    }

    /**
     * The View argument is not read; it only matches the click lambda's parameter.
     */
    private fun onFollowersClick(view: View) {
        listener?.onResult(OoiAction.OPEN_FOLLOWERS)
    }

    private fun onFollowingClick(view: View) {
        listener?.onResult(OoiAction.OPEN_FOLLOWING)
    }

    private fun onFollowClick(view: View) {
        listener?.onResult(OoiAction.FOLLOW)
    }

    private fun onUnfollowClick(view: View) {
        listener?.onResult(OoiAction.UNFOLLOW)
    }
}
