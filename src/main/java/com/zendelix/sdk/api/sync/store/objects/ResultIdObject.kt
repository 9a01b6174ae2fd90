/*
 * Pairs an id with a timestamp; forceUpdate defaults to false, Java callers included.
 */
package com.zendelix.sdk.api.sync.store.objects

public class ResultIdObject @JvmOverloads constructor(
    public val id: String,
    public val timestamp: String,
    public val forceUpdate: Boolean = false
) {
}
