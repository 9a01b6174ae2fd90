/*
 * Answers questions about the current user's standing in a social group by finding the loaded user
 * profile among the group's participants and reading flags from the matching participant. Every
 * check goes through getCurrentUserParticipant, which gives null for a null context, an
 * application context that is not an Application, an unloaded profile, or a user who is not a
 * participant. In those cases the flag checks yield false, while isDeclined yields true.
 */
package app.extensions

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import app.live.UserProfileLoader

fun SocialGroupSnippet.isCurrentUserAccepted(context: Context?) =
    this.getCurrentUserParticipant(context)?.isAccepted ?: false

fun SocialGroupSnippet.isCurrentUserAdmin(context: Context?) =
    this.getCurrentUserParticipant(context)?.isAdmin ?: false

fun SocialGroupSnippet.isCurrentUserInvited(context: Context?) =
    this.getCurrentUserParticipant(context)?.isInvited ?: false

fun SocialGroupSnippet.isCurrentUserMember(context: Context?) =
    this.getCurrentUserParticipant(context).let {
        // An accepted participant counts as a member; otherwise the user is a member only when
        // neither invited nor requesting. For example, accepted=false with invited=true gives
        // false, but all three flags false gives true.
        it != null && (it.isAccepted || !(it.isInvited || it.isRequestor))
    }

fun SocialGroupSnippet.isCurrentUserRequestor(context: Context?) =
    this.getCurrentUserParticipant(context)?.isRequestor ?: false

fun SocialGroupSnippet.getCurrentUserParticipant(context: Context?): SocialGroupParticipant? {
    val userProfile =
        UserProfileLoader.getInstance(context?.applicationContext as? Application ?: return null)
            .value
            ?: return null
    return RepositoryManager.instance(context).utils().getObjectByIdIfContained(userProfile, participants)
}

/** The current user's standing in a social group, as the screens ask for it. */
object SocialGroupUtils {
    @JvmStatic
    fun isMember(group: SocialGroupSnippet, context: Context?) = group.isCurrentUserMember(context)

    @JvmStatic
    fun isAdmin(group: SocialGroupSnippet, context: Context?) = group.isCurrentUserAdmin(context)

    @JvmStatic
    fun isOwner(group: SocialGroupSnippet, context: Context?) = group.getCurrentUserParticipant(context)?.isOrganizer ?: false

    @JvmStatic
    fun isInvited(group: SocialGroupSnippet, context: Context?) = group.isCurrentUserInvited(context)

    @JvmStatic
    fun hasRequestedMembership(group: SocialGroupSnippet, context: Context?) = group.isCurrentUserRequestor(context)

    @JvmStatic
    fun hasAnsweredInvitation(group: SocialGroupSnippet, context: Context?) = group.isCurrentUserAccepted(context)

    /** A declined invitation or request leaves no participation of the user in the group. */
    @JvmStatic
    fun isDeclined(group: SocialGroupSnippet, context: Context?) = group.getCurrentUserParticipant(context) == null

    /**
     * True for an admin or an organizer; each side looks the participant up again.
     */
    @JvmStatic
    fun isManagedByCurrentUser(group: SocialGroupSnippet, context: Context?) = isAdmin(group, context) || isOwner(group, context)

    /**
     * Public groups show members to anyone; other states require membership as isCurrentUserMember
     * defines it.
     */
    @JvmStatic
    fun canViewMembers(group: SocialGroupSnippet, context: Context?) =
        group.groupState == com.zendelix.sdk.objects.ooi.GroupState.PUBLIC || isMember(group, context)
}
