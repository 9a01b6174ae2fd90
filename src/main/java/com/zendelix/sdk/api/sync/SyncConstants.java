/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.zendelix.sdk.api.sync;

public final class SyncConstants {
}
