package com.zendelix.sdk.utils.parcelable.feed;

/**
 * Marker type for constructor signatures; carries no state.
 */
public final class DummyConstructorArg5 {
}
