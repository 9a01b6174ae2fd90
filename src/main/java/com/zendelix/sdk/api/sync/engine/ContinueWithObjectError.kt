package com.zendelix.sdk.api.sync.engine

/**
 *
 * @property removeObject Whether the object which caused the error should be removed.
 */
public class ContinueWithObjectError internal constructor(
    public val removeObject: Boolean,
    message: String? = null,
) : SyncError(message)
