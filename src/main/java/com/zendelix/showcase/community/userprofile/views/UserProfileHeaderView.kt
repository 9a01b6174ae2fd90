/*
 * Renders the top of a user profile: background image, round profile picture, name with a
 * membership badge, a status chip, follower counts, follow buttons and a notice for profiles with
 * following disabled. Each render recomputes visibility and badges from the given User and the
 * blocking and follower state in RepositoryManager. It caches the last background and profile
 * image ids so unchanged images are not reloaded. Taps become SocialProfileAction values sent to
 * the single ActionHandler set through addListener. Subclasses reach some child views through the
 * public getters.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import app.follow.FollowViews
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.framework.views.StandardButton
import app.extensions.findBackgroundImage
import app.extensions.findProfileImage
import app.extensions.getDisplayName
import app.extensions.isProPlusUser

open class UserProfileHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context,
                                                                                       attrs), View.OnClickListener, ListenableSource {

    /**
     * Child views are looked up once in init and are null when the inflated layout lacks the
     * matching id, so every use is null-safe.
     */
    private val primaryImageView: PrimaryImageView?

    private val profileImageView: ImageView?

    private val textName: TextView?

    private val followsYouChip: ChipView?

    private val socialFollowingTextsLayout: ViewGroup?

    private val followersText: TextView?

    private val followingText: TextView?

    private val followButton: StandardButton?

    private val followingButton: StandardButton?

    private var listener: ActionHandler? = null

    private val privateProfileInfoText: TextView?

    private var primaryImageId: String? = null

    /**
     * Last profile image id handed to Glide. Together with primaryImageId, it lets render skip
     * reloading an image whose id has not changed.
     */
    private var profileImageId: String? = null

    init {
        View.inflate(context, R.layout.user_profile_header_view, this)

        primaryImageView = findViewById(R.id.primary_image)
        primaryImageView?.setErrorImageResId(R.drawable.user_profile_background_default)
        primaryImageView?.setTextImageCountVisible(false)
        primaryImageView?.setShowCopyright(false)

        profileImageView = findViewById(R.id.image_profile)
        textName = findViewById(R.id.text_name)

        followsYouChip = findViewById(R.id.chip_follows_you)
        // Hidden from the start, because render decides when the chip appears.
        followsYouChip?.visibility = View.GONE

        socialFollowingTextsLayout = findViewById(R.id.layout_social_following_texts)
        followersText = findViewById(R.id.text_followers)
        followingText = findViewById(R.id.text_following)
        followButton = findViewById(R.id.button_follow)
        followingButton = findViewById(R.id.button_following)
        privateProfileInfoText = findViewById(R.id.text_private_profile_info)
    }

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    /**
     * These accessors let subclasses reposition or remove the private views, as the edit header
     * does.
     */
    fun getImageProfile(): ImageView? {
        return profileImageView
    }

    fun getTextName(): TextView? {
        return textName
    }

    fun getLayoutSocialFollowingTexts(): ViewGroup? {
        return socialFollowingTextsLayout
    }

    override fun render(oaSdk: OAX,
                                      glideRequests: GlideRequests,
                                      formatterFactory: FormatterFactory,
                                      userProfile: User?) {
        // A null profile hides the whole header and leaves cached ids and click listeners as they
        // were.
        if (userProfile == null) {
            visibility = GONE

            return
        }

        // Both flags are read once and reused below. Either one suppresses images, badges and
        // gallery clicks.
        val isBlockedUser = RepositoryManager.instance(context).socialBlocking.isBlocking(userProfile)
        val isBlocker = RepositoryManager.instance(context).socialBlockers.isBlocker(userProfile)

        visibility = VISIBLE
        // Set visible on every render, because a subclass may hide the name after render.
        textName?.visibility = VISIBLE

        textName?.text = userProfile.getDisplayName() ?: ""

        // No badge is shown for any blocking relation. Pro Plus is checked before Pro, so a
        // membership that satisfies both shows only the Pro Plus icon.
        if (isBlocker || isBlockedUser) {
            textName?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else if (userProfile.membership?.isProPlusUser() == true) {
            textName?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_plus_24dp, 0)
        } else if (userProfile.membership?.isProUser() == true) {
            textName?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro_24dp, 0)
        } else {
            textName?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (!isBlockedUser && !isBlocker) {
            val image = userProfile.findBackgroundImage()

            val imageId = image?.id

            // The background is rebound only when its id changed, and a null id always rebinds.
            // For example, ids "a" then "a" bind once, while "a" then "b" bind twice.
            if (primaryImageId == null || imageId != primaryImageId) {
                primaryImageView?.bindImages(glideRequests, null, null, null, imageId, userProfile.images)

                primaryImageId = imageId
            }

            val profileImage = userProfile.findProfileImage()

            loadProfileImage(glideRequests, profileImage?.id)

            // The images become clickable only when the gallery action is available for this user.
            // Otherwise, listeners from an earlier render are cleared.
            if (SocialProfileAction.OPEN_GALLERY.isAvailableFor(context, userProfile)) {
                primaryImageView?.setOnClickListener(this)
                profileImageView?.setOnClickListener(this)
            } else {
                primaryImageView?.setOnClickListener(null)
                profileImageView?.setOnClickListener(null)
            }
        } else {
            // Both images are cleared for a blocking relation, and primaryImageId is reset. The
            // next unblocked render then rebinds the background even if its id equals the earlier
            // one.
            primaryImageView?.bindImages(glideRequests, null, null, null, null, null)
            primaryImageId = null

            loadProfileImage(glideRequests, null)

            primaryImageView?.setOnClickListener(null)
            profileImageView?.setOnClickListener(null)
        }

        // Reset first, so the chip shows only when a branch below turns it on again.
        followsYouChip?.visibility = GONE

        val repositoryManager = RepositoryManager.instance(context)

        // follows you chip
        if (!repositoryManager.userProfile.isLocalUser(userProfile.id)) {
            if (isBlockedUser) {
                followsYouChip?.visibility = VISIBLE
                followsYouChip?.setText(context.getString(R.string.user_blocked))
            } else if (!isBlocker && repositoryManager.socialFollowers.isFollower(userProfile)) {
                followsYouChip?.visibility = VISIBLE
                followsYouChip?.setText(context.getString(R.string.follows_you))
            }
        }

        // FollowViews fills in the counts and buttons and wires their callbacks, which forward to
        // the private action methods below.
        FollowViews.updateFollowCounts(context,
                                       userProfile,
                                       null,
                                       socialFollowingTextsLayout,
                                       followersText,
                                       { openFollowers(it) },
                                       followingText,
                                       { openFollowing(it) })

        FollowViews.updateFollowButtons(context,
                                        userProfile,
                                        followButton,
                                        { follow(it) },
                                        followingButton,
                                        { unfollow(it) })

        // Checked last, so it overrides the chip state set above, including the blocked label.
        if (userProfile.hasProfilePrivacyState(ProfilePrivacyState.FOLLOWING_DISABLED)) {
            // Hide follower information for users who disabled following
            followsYouChip?.visibility = GONE
            privateProfileInfoText?.visibility = VISIBLE
        } else {
            privateProfileInfoText?.visibility = GONE
        }
    }

    /**
     * Loads when the requested id differs from the cached one or nothing is cached yet. So a null
     * id with an empty cache still starts a load, and the default drawable covers both loading and
     * failure. The request asks for a small square image, circle-cropped, at low priority.
     */
    private fun loadProfileImage(glideRequests: GlideRequests, profileImageId: String?) {
        if (this.profileImageId == null || this.profileImageId != profileImageId) {
            this.profileImageId = profileImageId

            profileImageView?.let { imageView ->
                glideRequests.load(OAImage.builder(profileImageId)
                                       .smallSquare()
                                       .build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .circleCrop()
                    .into(imageView)
            }
        }
    }

    /**
     * Shared by the background and profile image, so a tap on either sends the same gallery
     * action. Nothing is sent before addListener is called.
     */
    override fun onClick(view: View) {
        listener?.onAction(SocialProfileAction.OPEN_GALLERY)
    }

    /**
     * Follow and unfollow ignore the tapped view and only forward the matching action to the
     * listener.
     */
    private fun follow(view: View) {
        listener?.onAction(SocialProfileAction.FOLLOW)
    }

    private fun unfollow(view: View) {
        listener?.onAction(SocialProfileAction.UNFOLLOW)
    }

    private fun openFollowers(view: View) {
        listener?.onAction(SocialProfileAction.OPEN_FOLLOWERS)
    }

    private fun openFollowing(view: View) {
        listener?.onAction(SocialProfileAction.OPEN_FOLLOWING)
    }
}
