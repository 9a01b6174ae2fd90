/*
 * Shows follow controls and follower/following counts for a user or organization snippet, reading
 * relationship state from the RepositoryManager singleton. updateFollowButtons shows at most one
 * of two buttons: "is following" when the local user already follows the profile, otherwise a
 * follow button labelled by whether the profile follows back. updateFollowCounts hides the
 * containers first, then either fetches the local user's own counts asynchronously or derives
 * another profile's counts from its snippet stats, corrected by local follow state. Every count
 * text goes through showCountText, and the containers become visible only once some count text is
 * visible.
 */
package app.follow

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Holds no state; each call works only from its arguments and RepositoryManager.
 */
object FollowViews {

    /**
     * Builds "label count" text with only the number colored, and shows or hides it through
     * showCountText; a null count is shown and tested as 0. Containers are only ever turned on
     * here, never off, so either asynchronous count result can reveal the layout after
     * updateFollowCounts has hidden it.
     */
    fun bindFollowersCount(
            context: Context,
            textFollowers: TextView?,
            onClickListenerTextFollowers: View.OnClickListener?,
            hideIfZero: Boolean,
            rootView: View?,
            layoutFollowTexts: ViewGroup?,
            count: Int?,
    ) {
        // The trailing space keeps the label apart from the number: for count 12 the text becomes
        // the followers label, a space, then "12".
        val followersLabel = SpannableString(context.getString(R.string.followers) + " ")
        val followersCount = SpannableString("${count ?: 0}")
        // The span covers just the digits because it is set on the count string before appending;
        // the builder keeps spans from appended Spanned text. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge from taking the color.
        followersCount.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                context,
                                R.color.oa_gray_27
                        )
                ), 0, followersCount.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val spannableBuilder =
                SpannableStringBuilder().append(followersLabel).append(followersCount)
        showCountText(
                textFollowers,
                spannableBuilder,
                count ?: 0,
                onClickListenerTextFollowers,
                hideIfZero
        )
        // Checked after showCountText so a zero count hidden by hideIfZero does not reveal the
        // containers.
        if (textFollowers?.visibility == View.VISIBLE) {
            rootView?.visibility = View.VISIBLE
            layoutFollowTexts?.visibility = View.VISIBLE
        }
    }

    /**
     * Same as bindFollowersCount but with the "following" label.
     */
    private fun bindFollowingCount(
            context: Context,
            textFollowing: TextView?,
            onClickListenerTextFollowing: View.OnClickListener?,
            hideIfZero: Boolean,
            rootView: View?,
            layoutFollowTexts: ViewGroup?,
            count: Int?,
    ) {
        val followingLabel = SpannableString(context.getString(R.string.following) + " ")
        val followingCount = SpannableString("${count ?: 0}")
        followingCount.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                context,
                                R.color.oa_gray_27
                        )
                ), 0, followingCount.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val spannableBuilder =
                SpannableStringBuilder().append(followingLabel).append(followingCount)
        showCountText(
                textFollowing,
                spannableBuilder,
                count ?: 0,
                onClickListenerTextFollowing,
                hideIfZero
        )
        // As in bindFollowersCount, this can only reveal the containers, leaving them hidden if
        // the other count already kept them hidden.
        if (textFollowing?.visibility == View.VISIBLE) {
            rootView?.visibility = View.VISIBLE
            layoutFollowTexts?.visibility = View.VISIBLE
        }
    }

    /**
     * Only an exact zero with hideIfZero set hides the view; in that case the previous text and
     * listener stay on it. Any other value, including a negative one, is shown with the given
     * listener, which may be null.
     */
    private fun showCountText(
            textView: TextView?,
            spannableBuilder: SpannableStringBuilder,
            count: Int,
            onClickListener: View.OnClickListener?,
            hideIfZero: Boolean,
    ) {
        if (count == 0 && hideIfZero) {
            textView?.visibility = View.GONE
        } else {
            textView?.visibility = View.VISIBLE
            textView?.text = spannableBuilder
            textView?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Updates the buttons for following / un-following user profiles.
     */
    fun updateFollowButtons(
            context: Context,
            snippet: OoiSnippet?,
            buttonFollow: StandardButton?,
            buttonFollowOnClickListener: View.OnClickListener?,
            buttonIsFollowing: StandardButton?,
            buttonIsFollowingOnClickListener: View.OnClickListener?,
    ) {
        // Only organizations and users get follow buttons; a null snippet or any other type hides
        // both.
        if (snippet != null && (snippet.getType() == OoiType.ORGANIZATION || snippet.getType() == OoiType.USER)
        ) {
            val repositoryManager = RepositoryManager.instance(context)
            // On the local user's own profile both buttons are hidden and the method returns
            // before any blocking or follow lookups.
            if (repositoryManager.getUserProfile().isLocalUser(snippet.getId())) {
                buttonFollow?.visibility = View.GONE
                buttonIsFollowing?.visibility = View.GONE
                return
            }
            // Any one of these three conditions hides both buttons.
            val isBlocking = repositoryManager.getSocialBlockers().isBlocker(snippet)
            val isBlocked = repositoryManager.getSocialBlocking().isBlocking(snippet)
            // Only user snippets carry the privacy check, so an organization is never treated as
            // follow-disabled here.
            val followingDisabled = if (snippet is UserSnippet) snippet.hasProfilePrivacyState(
                    ProfilePrivacyState.FOLLOWING_DISABLED
            ) else false
            if (!isBlocking && !isBlocked && !followingDisabled) {
                val isFollowing = repositoryManager.getSocialFollowing().isFollowing(snippet)
                // When already following, only the "is following" button is shown and clickable,
                // with its text reset to the following label on each call.
                if (isFollowing) {
                    buttonFollow?.visibility = View.GONE
                    buttonFollow?.isClickable = false
                    buttonIsFollowing?.visibility = View.VISIBLE
                    buttonIsFollowing?.text = context.getString(R.string.following)
                    buttonIsFollowing?.isClickable = true
                    buttonIsFollowing?.setOnClickListener(buttonIsFollowingOnClickListener)
                } else {
                    buttonFollow?.visibility = View.VISIBLE
                    buttonFollow?.isClickable = true
                    buttonIsFollowing?.visibility = View.GONE
                    buttonIsFollowing?.isClickable = false
                    // The follower relationship only picks the label: "follow back" when the
                    // profile follows the local user, "follow" otherwise.
                    val isFollower = repositoryManager.getSocialFollowers().isFollower(snippet)
                    if (isFollower) {
                        buttonFollow?.text = context.getString(R.string.follow_back)
                    } else {
                        buttonFollow?.text = context.getString(R.string.follow)
                    }
                    // The listener is attached on every update, so passing null clears a listener
                    // set earlier.
                    buttonFollow?.setOnClickListener(buttonFollowOnClickListener)
                }
            } else {
                buttonFollow?.visibility = View.GONE
                buttonIsFollowing?.visibility = View.GONE
            }
        } else {
            buttonFollow?.visibility = View.GONE
            buttonIsFollowing?.visibility = View.GONE
        }
    }

    /**
     * Updates the follower / following counts / texts. The layout where these are displayed
     * is only visible if at least one of the count texts is visible.
     */
    fun updateFollowCounts(
            context: Context,
            snippet: OoiSnippet?,
            rootView: View? = null,
            layoutFollowTexts: ViewGroup? = null,
            textFollowers: TextView? = null,
            onClickListenerTextFollowers: View.OnClickListener? = null,
            textFollowing: TextView? = null,
            onClickListenerTextFollowing: View.OnClickListener? = null,
            hideIfZero: Boolean = false,
    ) {
        // Same type gate as updateFollowButtons; anything else hides all four views.
        if (snippet != null && (snippet.getType() == OoiType.ORGANIZATION || snippet.getType() == OoiType.USER)
        ) {
            val isBlocked =
                    RepositoryManager.instance(context).getSocialBlocking().isBlocking(snippet)
            val isBlocking =
                    RepositoryManager.instance(context).getSocialBlockers().isBlocker(snippet)
            val followingDisabled = if (snippet is UserSnippet) snippet.hasProfilePrivacyState(
                    ProfilePrivacyState.FOLLOWING_DISABLED
            ) else false
            // The containers are hidden before binding, so they reappear only if a count text ends
            // up visible.
            if (!isBlocked && !isBlocking && !followingDisabled) {
                rootView?.visibility = View.GONE
                layoutFollowTexts?.visibility = View.GONE
                val repositoryManager = RepositoryManager.instance(context)
                // For the local user, both counts come from the repository's count requests, and
                // each result binds its own text independently of the other.
                if (repositoryManager.getUserProfile().isLocalUser(snippet.getId())) {
                    repositoryManager.getSocialFollowers()
                            .getCountRequest()
                            .async(
                                    CountResultListener(
                                            context,
                                            textFollowers,
                                            onClickListenerTextFollowers,
                                            hideIfZero,
                                            rootView,
                                            layoutFollowTexts
                                    )
                            )
                    // The callback may receive null; both the text and the visibility check then
                    // treat it as zero.
                    repositoryManager.getSocialFollowing().getCountRequest().async { count ->
                        bindFollowingCount(
                                context,
                                textFollowing,
                                onClickListenerTextFollowing,
                                hideIfZero,
                                rootView,
                                layoutFollowTexts,
                                count
                        )
                    }
                } else {
                    // For other profiles the counts come from the snippet's stats, and missing
                    // stats count as 0.
                    val followersCount = when (snippet) {
                        is UserSnippet -> snippet.stats?.followersCount ?: 0
                        is OrganizationSnippet -> snippet.stats?.followersCount ?: 0
                        else -> 0
                    }
                    val followingCount = when (snippet) {
                        is UserSnippet -> snippet.stats?.followingCount ?: 0
                        is OrganizationSnippet -> snippet.stats?.followingCount ?: 0
                        else -> 0
                    }
                    // These flags describe the relationship as recorded in the snippet, which may
                    // lag behind follow actions kept in the local repository.
                    val followedByLoggedInUser = when (snippet) {
                        is UserSnippet -> snippet.followedByLoggedInUser()
                        is OrganizationSnippet -> snippet.followedByLoggedInUser()
                        else -> false
                    }
                    val followsLoggedInUser = when (snippet) {
                        is UserSnippet -> snippet.followsLoggedInUser()
                        is OrganizationSnippet -> snippet.followsLoggedInUser()
                        else -> false
                    }

                    // update local followers / following count
                    var currentFollowersCount = followersCount
                    var currentFollowingCount = followingCount
                    // Compares the snippet's recorded relationship with the local following list
                    // so counts reflect local follow and unfollow actions. Example: stats say 10
                    // followers and not followed by the logged-in user, but the local list shows
                    // following, so 11 is shown; the reverse case gives 9.
                    val isFollowing = repositoryManager
                            .socialFollowing
                            .isFollowing(snippet)
                    if (isFollowing) {
                        if (!followedByLoggedInUser) {
                            currentFollowersCount = followersCount + 1
                        }
                        // If the snippet says this profile follows the logged-in user but the
                        // local followers list does not contain it, one is taken off the following
                        // count, e.g. 5 becomes 4. The same rule applies in both branches.
                        if (followsLoggedInUser && !repositoryManager
                                        .socialFollowers
                                        .isFollower(snippet)
                        ) {
                            currentFollowingCount = followingCount - 1
                        }
                    } else {
                        if (followedByLoggedInUser) {
                            currentFollowersCount = followersCount - 1
                        }
                        if (followsLoggedInUser && !repositoryManager
                                        .socialFollowers
                                        .isFollower(snippet)
                        ) {
                            currentFollowingCount = followingCount - 1
                        }
                    }

                    // bind follower_count
                    val followersLabel =
                            SpannableString(context.getString(R.string.followers) + " ")
                    // The number shown and the value passed to showCountText are the corrected
                    // count, so a correction down to 0 can hide the text when hideIfZero is set.
                    val followersCountText = SpannableString("$currentFollowersCount")
                    followersCountText.setSpan(
                            ForegroundColorSpan(
                                    ContextCompat.getColor(
                                            context,
                                            R.color.oa_gray_27
                                    )
                            ),
                            0,
                            followersCountText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val spannableBuilder = SpannableStringBuilder()
                            .append(followersLabel)
                            .append(followersCountText)
                    showCountText(
                            textFollowers,
                            spannableBuilder,
                            currentFollowersCount,
                            onClickListenerTextFollowers,
                            hideIfZero
                    )

                    // bind following_count
                    val followingLabel =
                            SpannableString(context.getString(R.string.following) + " ")
                    // Same construction as the followers text, with the following label and
                    // corrected following count.
                    val followingCountText = SpannableString("$currentFollowingCount")
                    followingCountText.setSpan(
                            ForegroundColorSpan(
                                    ContextCompat.getColor(
                                            context, R.color.oa_gray_27
                                    )
                            ),
                            0,
                            followingCountText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    val spannableBuilderFollowing = SpannableStringBuilder()
                            .append(followingLabel)
                            .append(followingCountText)
                    showCountText(
                            textFollowing,
                            spannableBuilderFollowing,
                            currentFollowingCount,
                            onClickListenerTextFollowing,
                            hideIfZero
                    )
                    // Unlike the asynchronous path, this branch knows both results, so it sets the
                    // containers both on and off: visible if either text is visible, gone
                    // otherwise.
                    val visibility =
                            if ((textFollowers?.visibility == View.VISIBLE) || (textFollowing?.visibility == View.VISIBLE))
                                View.VISIBLE
                            else View.GONE
                    rootView?.visibility = visibility
                    layoutFollowTexts?.visibility = visibility
                }
            } else {
                // A block in either direction or disabled following hides the containers and both
                // count texts.
                rootView?.visibility = View.GONE
                layoutFollowTexts?.visibility = View.GONE
                textFollowers?.visibility = View.GONE
                textFollowing?.visibility = View.GONE
            }
        } else {
            // Null snippet or a type other than organization or user hides everything.
            rootView?.visibility = View.GONE
            layoutFollowTexts?.visibility = View.GONE
            textFollowers?.visibility = View.GONE
            textFollowing?.visibility = View.GONE
        }
    }
}
