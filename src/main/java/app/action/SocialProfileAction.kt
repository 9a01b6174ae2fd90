/*
 * Lists what a user profile screen can trigger and carries out each action for a given user.
 * Follow changes go through the repository's social-following store and report back through
 * OoiAction. Content lists open as snippet lists filtered by the user's id. Related screens open
 * through the fragment's delegate with the given shared elements. Web profiles and the homepage go
 * to OoiAction.openUrl. isAvailable tells whether an action has something to show before execute
 * is called.
 */
package app.action

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import app.action2.OoiAction
import app.challenge.ui.ChallengesCompletedListFragment
import app.fragments.MapListDestination
import app.fragments.OoiDetailsFragment
import app.fragments.SocialFollowingFragment
import app.gallery.ImageViewerFragment
import app.gallery2.SnippetListFragment
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapContainerFragment

/** What a tap on a user profile or organisation element asks for. */
enum class SocialProfileAction {
    FOLLOW, UNFOLLOW,
    OPEN_BASKETS, OPEN_COMMENTS, OPEN_COMPLETED_CHALLENGES, OPEN_CONDITIONS, OPEN_FOLLOWERS,
    OPEN_FOLLOWING, OPEN_GALLERY, OPEN_HOMEBASE_REGION, OPEN_HOMEPAGE, OPEN_SOURCE, OPEN_TOURS,
    OPEN_TRACKS,
    OPEN_SOCIAL_PROFILE_FACEBOOK, OPEN_SOCIAL_PROFILE_INSTAGRAM, OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_PINTEREST, OPEN_SOCIAL_PROFILE_THREADS, OPEN_SOCIAL_PROFILE_TIKTOK,
    OPEN_SOCIAL_PROFILE_TWITTER, OPEN_SOCIAL_PROFILE_XING, OPEN_SOCIAL_PROFILE_YOUTUBE;

    /** Whether the action has something to show for [user]: a source, images, ... */
    fun isAvailable(context: Context, user: User?): Boolean = user != null && when (this) {
        // A source without a name makes the action unavailable.
        OPEN_SOURCE -> user.meta?.source?.name != null
        OPEN_GALLERY -> !user.images.isNullOrEmpty()
        else -> true
    }

    /**
     * Gives the same answer as isAvailable for the same arguments.
     */
    fun isAvailableFor(context: Context, user: User?): Boolean = isAvailable(context, user)

    /** Opens what this action asks for from [fragment], the profile of [user]. */
    fun execute(fragment: MapContainerFragment, user: User, sharedElements: List<Pair<View, String>>) {
        val context = fragment.requireContext()
        // Every screen opens through the fragment's delegate; with no delegate attached, the safe
        // call makes this do nothing.
        val open = { screen: MapContainerFragment -> fragment.delegate?.openFragmentWithTransitions(screen, sharedElements) }
        // Wraps a content query in a snippet list titled with the user's title, so the content
        // actions differ only in their query type.
        val list = { query: ContentQuery -> open(MapListDestination.createForSnippets(user.title, SnippetListFragment.newBuilder().setContentQuery(query))) }
        val web = user.webProfile
        when (this) {
            // As the item page's follow (OoiAction.onFollowDone): the change reaches the server with the sync asked for here.
            FOLLOW -> RepositoryManager.instance(context).let { m -> JavaResult.from(m.socialFollowing.follow(user)).async { OoiAction.onFollowDone(context, m, it) } }
            // Mirrors FOLLOW: the unfollow result is handed to OoiAction.onUnfollowDone
            // asynchronously.
            UNFOLLOW -> RepositoryManager.instance(context).let { m -> JavaResult.from(m.socialFollowing.unfollow(user)).async { OoiAction.onUnfollowDone(context, m, it) } }
            OPEN_TOURS -> list(ToursContentQuery.builder().userId(user.id).build())
            OPEN_TRACKS -> list(TracksContentQuery.builder().userId(user.id).build())
            OPEN_BASKETS -> list(BasketsContentQuery.builder().userId(user.id).build())
            OPEN_COMMENTS -> list(CommentsContentQuery.builder().userId(user.id).build())
            OPEN_CONDITIONS -> list(ConditionsContentQuery.builder().userId(user.id).build())
            OPEN_FOLLOWERS -> open(SocialFollowingFragment.createForUser(user, "followers_fragment"))
            OPEN_FOLLOWING -> open(SocialFollowingFragment.createForUser(user, "following_fragment"))
            OPEN_COMPLETED_CHALLENGES ->
                open(ChallengesCompletedListFragment.newInstance(user.id, OAX(context).communityX().user().activeSession?.userId == user.id))
            // A missing or empty image list opens nothing, the same check isAvailable makes for
            // OPEN_GALLERY.
            OPEN_GALLERY -> user.images?.takeIf { it.isNotEmpty() }?.let { open(ImageViewerFragment.newInstance(it)) }
            // Opens the region's detail page by its id; a profile without a primary region or
            // region id does nothing.
            OPEN_HOMEBASE_REGION -> user.primaryRegion?.id?.let { open(OoiDetailsFragment.newInstanceForId(it, null)) }
            OPEN_SOURCE -> user.meta?.source?.let { open(OoiDetailsFragment.newInstanceForSource(it)) }
            // The homepage is read from the user's contact; without a contact, openUrl receives
            // null.
            OPEN_HOMEPAGE -> OoiAction.openUrl(fragment, user.contact?.let { Contact.readHomepage(it) })
            // Each social profile passes its own URL from webProfile; any of these is null when
            // the user has no web profile.
            OPEN_SOCIAL_PROFILE_FACEBOOK -> OoiAction.openUrl(fragment, web?.facebook)
            OPEN_SOCIAL_PROFILE_INSTAGRAM -> OoiAction.openUrl(fragment, web?.instagram)
            OPEN_SOCIAL_PROFILE_LINKED_IN -> OoiAction.openUrl(fragment, web?.linkedIn)
            OPEN_SOCIAL_PROFILE_PINTEREST -> OoiAction.openUrl(fragment, web?.pinterest)
            OPEN_SOCIAL_PROFILE_THREADS -> OoiAction.openUrl(fragment, web?.threads)
            OPEN_SOCIAL_PROFILE_TIKTOK -> OoiAction.openUrl(fragment, web?.tiktok)
            OPEN_SOCIAL_PROFILE_TWITTER -> OoiAction.openUrl(fragment, web?.twitter)
            OPEN_SOCIAL_PROFILE_XING -> OoiAction.openUrl(fragment, web?.xing)
            OPEN_SOCIAL_PROFILE_YOUTUBE -> OoiAction.openUrl(fragment, web?.youtube)
        }
    }
}
