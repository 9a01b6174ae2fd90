/*
 * Extension helpers that read and write extra entries on IdObject and its builders. localId,
 * localUri, parentId and isAllowedToSync are stored as plain keys through set and get, so they
 * travel with the object's own data. Readers cast the stored value and return null when it is
 * missing or of another type, except the sync flag, which defaults to true. Typed public wrappers
 * expose localUri and parentId for Document and Image, the flag setter for Tour and Track, and the
 * flag getter for tour and track snippets.
 */
package com.zendelix.sdk.api.sync

import android.net.Uri
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/*
 * Basics
 */

/**
 * Sets the key 'localId'.
 */
@JvmSynthetic
fun <T : IdObject.BaseBuilder<*, *>> T.localId(localId: String?) = apply {
    set("localId", localId)
}

/**
 * Clears the key by writing null through localId, so the clearing rule lives in one place.
 */
fun <T : IdObject.BaseBuilder<*, *>> T.clearLocalId() = localId(null)

/**
 * A null receiver, or one that is not an IdObject, has no local id; a non-String value also reads
 * as null.
 */
fun Identifiable?.getLocalId(): String? = if (this is IdObject) get("localId") as? String else null

/**
 * Getter form of [backendId] (the raw id), also taking a null receiver.
 */
@JvmName("getBackendIdOrNull")
fun Identifiable?.getBackendId(): String? = this?.backendId

/**
 * These private setters use literal keys that must match the constants below and the private
 * getters.
 */
private fun IdObject.BaseBuilder<*, *>.setIsAllowedToSyncFlag(isAllowedToSyncFlag: Boolean) = set("isAllowedToSync", isAllowedToSyncFlag)

private fun IdObject.BaseBuilder<*, *>.setObjectLocalUri(localUri: String?) = set("localUri", localUri)

private fun IdObject.BaseBuilder<*, *>.setObjectParentId(parentId: String?) = set("parentId", parentId)

/**
 * A missing or non-Boolean value reads as true, so objects never flagged count as allowed to sync.
 */
private val IdObject.isAllowedToSyncFlag get() = get("isAllowedToSync") as? Boolean ?: true

/**
 * The URI is stored as a string and parsed to a Uri on every read; a missing value gives null.
 */
private val IdObject.objectLocalUri get() = (get("localUri") as? String)?.let { Uri.parse(it) }

private val IdObject.objectParentId get() = get("parentId") as? String

fun Document.Builder.localUri(uri: String?) = apply { setObjectLocalUri(uri) }

@JvmSynthetic
fun Document.Builder.localUri(uri: Uri?): Document.Builder = localUri(uri?.toString())

fun Document.Builder.clearLocalUri() = apply { setObjectLocalUri(null) }

val Document.localUri get() = this.objectLocalUri

fun Document.Builder.parentId(parentId: String?) = apply { setObjectParentId(parentId) }

val Document.parentId get() = this.objectParentId

/**
 * The keys are mirrored as constants; the private helpers above use the same names as literals, so
 * both must stay in step.
 */
const val KEY_LOCAL_URI = "localUri"

internal const val KEY_IS_ALLOWED_TO_SYNC = "isAllowedToSync"

internal const val KEY_LAST_MODIFIED_AT = "lastModifiedAt"

internal const val KEY_NAME = "name"

/*
 * Tour
 */

/**
 * Internal use only
 */
@JvmSynthetic
internal fun Tour.Builder.isAllowedToSync(allowed: Boolean) = apply { setIsAllowedToSyncFlag(allowed) }

/*
 * Image
 */

fun Image.Builder.localUri(uri: String?) = apply { setObjectLocalUri(uri) }

@JvmSynthetic
fun Image.Builder.localUri(uri: Uri?): Image.Builder = localUri(uri?.toString())

fun Image.Builder.clearLocalUri() = apply { setObjectLocalUri(null) }

val Image.localUri get() = this.objectLocalUri

fun Image.Builder.parentId(parentId: String?) = apply { setObjectParentId(parentId) }

val Image.parentId get() = this.objectParentId

/*
 * Track
 */

/**
 * Internal use only
 */
@JvmSynthetic
internal fun Track.Builder.isAllowedToSync(allowed: Boolean) = apply { setIsAllowedToSyncFlag(allowed) }

/*
 * Snippets
 */

/**
 * Public use
 */
@Suppress("Unused")
val IdObject.name get() = get(KEY_NAME) as? String

val IdObject.lastModifiedAt get() = get(KEY_LAST_MODIFIED_AT) as? String

/**
 * Public use
 */
val TourSnippet.isAllowedToSync get() = isAllowedToSyncFlag

/**
 * Public use
 */
val TrackSnippet.isAllowedToSync get() = isAllowedToSyncFlag

/**
 * Public use
 */
val Identifiable.backendId
    get() = if (this is IdObject) {
        get("id") as? String
    } else {
        // An Identifiable that is not an IdObject has no readable "id" entry.
        null
    }
