package com.zendelix.sdk.api.sync.engine

/**
 *
 * @property id Id of the deleted object.
 */
internal class DeleteResultObject(
    val id: String,
)
