package com.zendelix.sdk.api.sync.engine

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.utils.TimestampUtils

import java.util.concurrent.TimeUnit

/**
 *
 * @property id Id of the obj.
 * @property json The json data of the obj.
 * @property snippetJson The snippet of the obj.
 * @property timestamp The timestamp for the obj.
 */
internal class ResultObject(
    val id: String,
    val json: ObjectNode,
    val snippetJson: ObjectNode,
    timestamp: String?,
) {
    val timestamp: String =
        when (timestamp) {
            // A missing timestamp falls back to the instant one second after the epoch, so the
            // property is never null.
            null -> TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1))
            else -> timestamp
        }
}
