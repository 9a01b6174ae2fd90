/*
 * Reports each teaser to content reach once its list item is visible on screen, skipping ids
 * already held in the caller's set.
 */
package app.gallery2

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.isVisibleOnScreen
import app.ui.fragments.Logger2
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue

/**
 * Tracking of teasers
 */
object TeaserTrackingHelper {

    /**
     * Tracks visible teasers
     */
    @JvmStatic
    fun trackVisibleTeasers(recyclerView: RecyclerView?, adapter: SnippetAdapter?, trackedTeaserSnippetIds: MutableSet<String>) {
        if (recyclerView == null || adapter == null) {
            return
        }

        val lm = recyclerView.layoutManager

        // Only LinearLayoutManager and its subclasses provide the visible position range used
        // below; any other layout manager means nothing is tracked.
        if (lm !is LinearLayoutManager) {
            return
        }

        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()

        for (position in first..last) {
            val snippet = adapter.getItem(position)
            val id = snippet?.id
            // The set belongs to the caller and persists across calls, so an id already reported
            // is skipped, and add also returns false for repeats.
            if (snippet != null && id != null && !trackedTeaserSnippetIds.contains(id)) {
                val itemView = lm.findViewByPosition(position)

                if (itemView?.isVisibleOnScreen(true) == true) {
                    if (trackedTeaserSnippetIds.add(id)) {
                        Logger2.log("ContentReachReportTrackingHelper", "tracked teaser: $id")

                        val manager = RepositoryManager.instance(recyclerView.context)
                        // The id stays in the set even when contentReach is null and nothing is
                        // reported.
                        manager.contentReach?.track(ContentReachReportQueue.InternalAspect.TEASER, snippet.type, id)
                    }
                }
            }
        }
    }

}
