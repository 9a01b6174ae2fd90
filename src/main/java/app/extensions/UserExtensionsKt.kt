/*
 * Reads a User's nested permission, organization, image and consent data, formats its name, and
 * merges server stats with local unsynced changes. Lookups return the first match in list order,
 * or null or an empty set when data is absent. The stats merge queries RepositoryManager per
 * object type, so it needs a Context.
 */
@file:JvmName("UserExtensionsKt")

package app.extensions

import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Stats
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.ArrayList

/**
 * A missing permissions block, missing content or no matching type yields an empty set.
 */
fun User.getPermissionsFor(ooiType: OoiType): Set<Permission> {
    return permissions?.content?.find { it.type == ooiType }?.permissions ?: emptySet()
}

fun User.findLogonOrganization(id: String?): LogonOrganization? =
    logonOrgs?.find { it.id == id }

/**
 * Both image finders accept a null user and return the first image with the relation.
 */
fun User?.findBackgroundImage(): Image? =
    this?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }

fun User?.findProfileImage(): Image? =
    this?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }

/**
 * A null type matches no attribute name, so the search falls back to all attributes; the first
 * setting with an equal key wins, walking sections, options and settings in order.
 */
fun User?.findConsentSetting(consentType: String?, consentKey: String): ConsentSetting? {
    val consentAttributes = this?.consentAttributes

    val attributes = if (this != null && consentAttributes != null) {
        consentAttributes.filterTo(ArrayList()) { it.name.equals(consentType, ignoreCase = true) }
    } else {
        null
    }

    // Fall back to all consent attributes when none match the type
    val finalAttrs = if (attributes == null || attributes.isEmpty()) {
        this?.consentAttributes
    } else {
        attributes
    }

    val settings = ArrayList<ConsentSetting>()

    for (attr in finalAttrs ?: emptyList()) {
        for (section in attr.sections) {
            for (option in section.options) {
                for (setting in option.settings) {
                    if (setting.key == consentKey) {
                        settings.add(setting)
                    }
                }
            }
        }
    }

    return settings.firstOrNull()
}

/**
 * Title wins when non-empty. Example: empty title, first 'Ann', last 'Lee' gives 'Ann Lee'; an
 * empty last name gives the first name alone, which may be null.
 */
fun User?.getDisplayName(): String? {
    return if (this?.title.isNullOrEmpty()) {
        if (this?.lastName.isNullOrEmpty()) {
            this?.firstName
        } else if (this?.firstName.isNullOrEmpty()) {
            this?.lastName
        } else {
            "${this?.firstName} ${this?.lastName}"
        }
    } else {
        this?.title
    }
}

/**
 * Missing names become empty strings and the join is trimmed, so 'Ann' with no last name gives
 * 'Ann'.
 */
fun User.fullName(): String {
    return if (title.isBlank()) {
        (firstName.orEmpty() + " " + lastName.orEmpty()).trim()
    } else title
}

/**
 * Each count is the stored stat plus added minus deleted unsynced ids. Example: listsCount 5 with
 * two added and one deleted basket gives 6; with no stats every base is 0.
 */
fun User.withUnsyncedCounts(context: Context): Stats {
    val manager = RepositoryManager.instance(context)
    return (stats?.newBuilder() ?: Stats.builder())
        .listsCount((stats?.listsCount ?: 0) + (manager.baskets.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .starredListsCount((stats?.starredListsCount ?: 0) + (manager.starredBaskets.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .toursCount((stats?.toursCount ?: 0) + (manager.routes.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .tracksCount((stats?.tracksCount ?: 0) + (manager.tracks.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .poisCount((stats?.poisCount ?: 0) + (manager.pois.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .plansCount((stats?.plansCount ?: 0) + (manager.plans.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .commentsCount((stats?.commentsCount ?: 0) + (manager.comments.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .conditionsCount((stats?.conditionsCount ?: 0) + (manager.conditions.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .facilityLocationsCount((stats?.facilityLocationsCount ?: 0) + (manager.facilities.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .facilityTasksCount((stats?.facilityTasksCount ?: 0) + (manager.tasks.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .imagesCount((stats?.imagesCount ?: 0) + (manager.images.unsyncedObjectIds().let { it.added.size - it.deleted.size }))
        .build()
}

/**
 * Level 2 with business level 0 is true; level 1 with business level 1 is false.
 */
fun Membership.isProPlusUser(): Boolean =
    level > 1 || businessLevel > 1

fun User.getPermissions(ooiType: OoiType): Set<Permission> = getPermissionsFor(ooiType)

fun Membership.isProPlus(): Boolean = isProPlusUser()
