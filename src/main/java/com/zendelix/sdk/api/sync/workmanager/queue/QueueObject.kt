/*
 * Pairs a queued item's string id with its Jackson JSON payload.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import com.fasterxml.jackson.databind.node.ObjectNode

public class QueueObject(public val id: String, public val json: ObjectNode)
