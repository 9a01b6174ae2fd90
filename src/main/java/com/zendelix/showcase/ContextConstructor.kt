package com.zendelix.showcase

import android.content.Context

/**
 * Constructor reference as a singleton function object, creating a CommentFeedItem for a given
 * context.
 */
object ContextConstructor : Function1<Context, CommentFeedItem> {
    override fun invoke(context: Context): CommentFeedItem {
        return CommentFeedItem(context)
    }
}
