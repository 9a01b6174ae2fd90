/*
 * Serves as a reusable Context-to-FeedItemView function that creates a new FeedItemView for each
 * context it is invoked with.
 */
package com.zendelix.showcase

import android.content.Context
import feed.view.FeedItemView

object ContextConstructor : Function1<Context, FeedItemView> {
    override fun invoke(context: Context): FeedItemView {
        return FeedItemView(context)
    }
}
