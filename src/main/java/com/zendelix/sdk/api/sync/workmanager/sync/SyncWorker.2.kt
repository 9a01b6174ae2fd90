package com.zendelix.sdk.api.sync.workmanager.sync

import androidx.work.Data
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.engine.SyncError

fun Data.getSyncError(key: String): SyncError? {
    return SyncError.fromJsonString(getString(key))
}

fun Data.Builder.putSyncError(key: String, syncError: SyncError?): Data.Builder {
    // A null error is stored as a null string for the key.
    return putString(key, syncError?.asJsonString())
}

fun Data.getRepositoryTypes(key: String): List<Repository.Type>? {
    val repositoryTypes = getString(key) ?: return null

    // Splits on ",", the separator written by putRepositoryTypes; identifiers fromIdentifier does
    // not recognise are dropped, so an empty string gives an empty list.
    return repositoryTypes.split(",")
        .mapNotNull { Repository.Type.fromIdentifier(it) }
}

fun Data.Builder.putRepositoryTypes(key: String, types: List<Repository.Type>): Data.Builder {
    return putString(key, types.joinToString(separator = ",") { it.identifier })
}

fun Data.getRepositoryResults(keyPrefix: String): Map<Repository.Type, SyncError?> {
    // Keys are "<prefix>_<identifier>"; only the first-seen prefix text is removed, and keys whose
    // remainder is not a known identifier are skipped.
    return keyValueMap.keys.filter { it.startsWith(keyPrefix + "_") }
        .mapNotNull { key ->
            Repository.Type.fromIdentifier(key.replace(keyPrefix + "_", ""))?.let { type ->
                Pair(type, SyncError.fromJsonString(getString(key)))
            }
        }
        .toMap()
}

fun Data.Builder.putRepositoryResults(keyPrefix: String, errors: Map<Repository.Type, SyncError?>): Data.Builder {
    for ((key, value) in errors) {
        // Example: prefix "result" and identifier "tours" give "result_tours", which
        // getRepositoryResults reads back.
        val newKey = "${keyPrefix}_${key.identifier}"
        putString(newKey, value?.asJsonString())
    }
    return this
}
