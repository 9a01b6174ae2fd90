package app.action

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.User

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
        OPEN_SOURCE -> user.meta?.source?.name != null
        OPEN_GALLERY -> !user.images.isNullOrEmpty()
        else -> true
    }

    fun isAvailableFor(context: Context, user: User?): Boolean = isAvailable(context, user)
}
