package com.zendelix.sdk.utils.parcelable.filter;

/**
 * Marker type for constructor signatures; carries no state.
 */
public final class CommentFeedItemCtorMarker {
}
