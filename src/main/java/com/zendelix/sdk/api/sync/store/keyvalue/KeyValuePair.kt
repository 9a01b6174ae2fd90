package com.zendelix.sdk.api.sync.store.keyvalue

/** A backend id with the timestamp it was last synced at. */
data class KeyValuePair(val key: String, val value: String)
