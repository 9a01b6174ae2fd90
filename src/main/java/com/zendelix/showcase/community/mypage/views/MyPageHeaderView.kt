/*
 * Shows the top of the my page in one of two states, chosen on every bindUser call. With no user,
 * it shows a welcome text and a signup card. With a user, it shows the name with a membership
 * badge, follower and following counts loaded asynchronously, and track, tour and collection
 * counts. Every click forwards a MyPageAction to the listener stored by setActionListener. The
 * profile image is reloaded only when its id differs from the last one loaded.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import bf.MyPageAction
import app.mypage2.ActionListener
import app.mypage2.MyPageSection
import com.google.android.material.card.MaterialCardView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.StandardButton
import app.extensions.findProfileImage
import app.extensions.getDisplayName
import app.extensions.isProPlusUser
import app.extensions.withUnsyncedCounts
import app.units.format.FormatterFactory

/**
 * Header of the "My page" section with profile image, name, follower and following counts and content statistics.
 */
class MyPageHeaderView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), MyPageSection {

    /**
     * Set by setActionListener. While it is null, every click handler in this view does nothing.
     */
    private var listener: ActionListener? = null

    /**
     * These are filled once in init from the inflated layout. Every use goes through a null-safe
     * call, so if the layout lacks an id, that part is simply skipped.
     */
    val welcomeText: TextView?
    val usernameLayout: ViewGroup?
    val usernameText: TextView?
    val userImage: ImageView?
    val followerLayout: ViewGroup?
    val followerCountText: TextView?
    val followingLayout: ViewGroup?
    val followingCountText: TextView?
    val statsLayout: ViewGroup?
    val tracksLayout: ViewGroup?
    val tracksCountText: TextView?
    val routesLayout: ViewGroup?
    val routesCountText: TextView?
    val collectionsLayout: ViewGroup?
    val collectionsCountText: TextView?
    val statisticsButton: SelectionButton?
    val signupCard: MaterialCardView?
    val signupButton: StandardButton?

    private var lastProfileImageId: String? = null

    init {
        // The layout must be inflated before the findViewById lookups below, since they search
        // this view's children.
        inflate(context, R.layout.view_my_page_header, this)

        welcomeText = findViewById(R.id.welcome_text)

        usernameLayout = findViewById(R.id.layout_username)
        usernameText = findViewById(R.id.text_username)
        userImage = findViewById(R.id.image_user)

        followerLayout = findViewById(R.id.layout_follower)
        followerCountText = findViewById(R.id.text_follower_count)

        followingLayout = findViewById(R.id.layout_following)
        followingCountText = findViewById(R.id.text_following_count)

        statsLayout = findViewById(R.id.stats_layout)
        tracksLayout = findViewById(R.id.layout_tracks)
        tracksCountText = findViewById(R.id.text_tracks_count)

        routesLayout = findViewById(R.id.layout_routes)
        routesCountText = findViewById(R.id.text_routes_count)

        collectionsLayout = findViewById(R.id.layout_collections)
        collectionsCountText = findViewById(R.id.text_collections_count)

        statisticsButton = findViewById(R.id.selection_button_my_statistics)

        signupCard = findViewById(R.id.signup_card)
        signupButton = findViewById(R.id.button_signup)

        // The view stays hidden until bindUser runs. Save is enabled so the framework can store
        // and restore its state.
        isVisible = false
        isSaveEnabled = true
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        isVisible = true

        // Provides the social follower and following repositories whose counts are requested
        // further down.
        val repositoryManager = RepositoryManager.instance(context)
        val isInitialSync = syncStatus.lastCompleteSyncTimestamp == null

        userImage?.let {
            // This runs for both states. With no user the id is null, and loadProfileImage then
            // shows the default image.
            loadProfileImage(glideRequests, it, user.findProfileImage()?.id)
        }

        // The logged-out state hides the name, counts and stats. The statistics button's
        // visibility is not touched here.
        if (user == null) {
            // User not logged in

            followerLayout?.isVisible = false
            followingLayout?.isVisible = false
            usernameLayout?.isVisible = false
            statsLayout?.isVisible = false
            welcomeText?.isVisible = true
            signupCard?.isVisible = true

            signupButton?.setOnClickListener {
                onSignupClick(syncStatus, this, it)
            }
        } else {
            // User logged in

            val userCounts = user.withUnsyncedCounts(context)

            welcomeText?.isVisible = false
            signupCard?.isVisible = false
            followerLayout?.isVisible = true
            followingLayout?.isVisible = true
            usernameLayout?.isVisible = true
            // The statistics button is hidden when destination_app__enabled is true.
            statisticsButton?.isVisible = !resources.getBoolean(R.bool.destination_app__enabled)
            statsLayout?.isVisible = true

            usernameLayout?.setOnClickListener {
                openProfile(this, it)
            }

            usernameText?.let {
                // Name fallback order: a non-blank first name, then getDisplayName, then an empty
                // string. For example, a first name of "  " is blank, so the display name is used.
                it.text = user.firstName?.takeIf { name -> !name.isBlank() }
                    ?: user.getDisplayName()
                            ?: ""
            }

            when {
                // Pro-plus is checked first, so a membership that is both shows only the pro-plus
                // icon. The else branch clears the badge so one from an earlier bind does not
                // remain.
                user.membership?.isProPlusUser() == true -> {
                    usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_plus_24dp, 0)
                }
                user.membership?.isProUser == true -> {
                    usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_24dp, 0)
                }
                else -> {
                    usernameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

            // Followers

            followerLayout?.setOnClickListener {
                openFollowers(this, it)
            }
            // The count arrives later through the callback. Until a full sync has finished, or if
            // the count is null, the text shows a hyphen.
            repositoryManager.socialFollowers.getCountRequest().async { count ->
                setFollowerCount(isInitialSync, count)
            }

            // Following

            followingLayout?.setOnClickListener {
                openFollowing(this, it)
            }
            repositoryManager.socialFollowing.getCountRequest().async { count ->
                setFollowingCount(isInitialSync, count)
            }

            // Statistics

            tracksLayout?.setOnClickListener {
                openTracksList(this, it)
            }
            // All three stat counts show a hyphen until the first complete sync, then the numbers
            // from userCounts.
            tracksCountText?.text = if (!isInitialSync) userCounts.tracksCount.toString()
            else context.getString(R.string.no_value_hyphen)

            routesLayout?.setOnClickListener {
                openRoutesList(this, it)
            }
            routesCountText?.text = if (!isInitialSync) userCounts.toursCount.toString()
            else context.getString(R.string.no_value_hyphen)

            collectionsLayout?.setOnClickListener {
                openBaskets(this, it)
            }
            collectionsCountText?.text = if (!isInitialSync) userCounts.listsCount.toString()
            else context.getString(R.string.no_value_hyphen)

            // One listener serves both the end arrow and the whole button, so either tap opens the
            // dashboard.
            statisticsButton?.let {
                val onClickListener = View.OnClickListener { openStatisticsDashboard(this, it) }
                it.startImage = R.drawable.ic_statistics_24dp
                it.setEndImage(R.drawable.ic_arrowhead_right_24dp, onClickListener)
                it.setOnClickListener(onClickListener)
            }
        }
    }

    override fun bindForYouAnswer(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, forYouAnswer: ForYouAnswer?) {
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    /**
     * For example, count 12 after a sync gives "12". Count null, or 12 before the first sync,
     * gives the hyphen string.
     */
    private fun setFollowerCount(isInitialSync: Boolean, count: Int?) {
        followerCountText?.let {
            it.text = if (count != null && !isInitialSync) count.toString() else context.getString(R.string.no_value_hyphen)
        }
    }

    private fun setFollowingCount(isInitialSync: Boolean, count: Int?) {
        followingCountText?.let {
            it.text = if (count != null && !isInitialSync) count.toString() else context.getString(R.string.no_value_hyphen)
        }
    }

    private fun loadProfileImage(glideRequests: GlideRequests, view: ImageView, profileImageId: String?) {
        // For example, a bind with "a" after "a" skips the load, while "a" followed by null loads
        // again. A null last id always loads, so an account with no image reloads the default on
        // each bind.
        if (lastProfileImageId == null || lastProfileImageId != profileImageId) {
            lastProfileImageId = profileImageId

            // The placeholder and error both use the default profile image, so a missing or failed
            // image still shows something.
            glideRequests.load(
                OAImage.builder(profileImageId)
                    .smallSquare()
                    .build()
            )
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(view)
        }
    }

    private fun onSignupClick(syncStatus: SyncStatus, target: MyPageHeaderView, view: View) {
        // Taps are ignored while the SyncStatus given to the bind that set this listener reports a
        // running sync.
        if (syncStatus.isRunning) {
            return
        }

        target.listener?.onAction(MyPageAction.OPEN_LOGIN)
    }

    /**
     * Opened from the collections count layout.
     */
    private fun openBaskets(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_BASKETS)
    }

    private fun openStatisticsDashboard(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_STATISTICS_DASHBOARD)
    }

    private fun openProfile(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_PROFILE)
    }

    private fun openFollowers(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_FOLLOWERS)
    }

    private fun openFollowing(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_FOLLOWING)
    }

    /**
     * These send the same OPEN_ROUTES and OPEN_TRACKS actions as the tours and tracks rows in the
     * contents card.
     */
    private fun openRoutesList(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_ROUTES)
    }

    private fun openTracksList(target: MyPageHeaderView, view: View) {
        target.listener?.onAction(MyPageAction.OPEN_TRACKS)
    }
}
