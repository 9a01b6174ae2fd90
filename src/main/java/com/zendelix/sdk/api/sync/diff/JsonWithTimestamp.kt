/*
 * Pairs an object with its timestamp string, ordered by string comparison.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.node.ObjectNode

internal class JsonWithTimestamp(val json: ObjectNode, val timestamp: String)
