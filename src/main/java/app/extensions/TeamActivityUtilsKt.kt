@file:JvmName("TeamActivityUtilsKt")

package app.extensions

import android.app.Application
import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import app.live.UserProfileLoader

/**
 * Is the current user a participant (user that has accepted an invitation) of this [TeamActivitySnippet]
 */
fun TeamActivitySnippet.isAccepted(context: Context?) = getParticipant(context)?.isAccepted ?: false

/**
 * Is the current user an invited participant of this [TeamActivitySnippet]
 */
fun TeamActivitySnippet.isInvited(context: Context?) = getParticipant(context)?.isInvited ?: false

/**
 * Is this team activity snippet authored by the currently logged in user?
 */
fun TeamActivitySnippet.isCurrentUserAuthor(context: Context?) =
    (context?.applicationContext as? Application)
        ?.let { UserProfileLoader.getInstance(it) }
        ?.value
        ?.let {
            // Matching the user against the author id goes through the repository utilities rather
            // than plain equality; a missing author id is passed through as null.
            RepositoryManager.instance(context)
                .utils()
                .checkObjectIdMatches(it, this.meta?.author?.id)
        }
        ?: false

/**
 * Is the current user participating in this [TeamActivitySnippet]: accepted, or neither invited nor requesting
 */
fun TeamActivitySnippet.isParticipating(context: Context?) =
    getParticipant(context)?.let {
        // Kotlin binds && tighter than ||, so this reads accepted, or else neither invited nor
        // requesting.
        it.isAccepted || !it.isInvited && !it.isRequestor
    }
        ?: false

/**
 * Is the current user a requestor of this [TeamActivitySnippet]
 */
fun TeamActivitySnippet.isRequestor(context: Context?) = getParticipant(context)?.isRequestor ?: false

/**
 * Get the current user as a participant of this [TeamActivitySnippet]
 */
fun TeamActivitySnippet.getParticipant(context: Context?): TeamActivityParticipant? =
    (context?.applicationContext as? Application)
        ?.let { UserProfileLoader.getInstance(it) }
        ?.value
        ?.let {
            // Yields null when there is no context, no application context, no loaded user
            // profile, or the user is not among the participants.
            RepositoryManager.instance(context)
                .utils()
                .getObjectByIdIfContained(it, this.participants)
        }

fun TeamActivitySnippet.isParticipant(context: Context?) = isParticipating(context)

fun TeamActivitySnippet.isOrganizer(context: Context?) = isCurrentUserAuthor(context)

fun TeamActivitySnippet.hasRequestedParticipation(context: Context?) = isRequestor(context)

fun TeamActivitySnippet.hasAnsweredInvitation(context: Context?) = isAccepted(context)
