/*
 * Supplies a paged challenge leaderboard to PagerListViewModel, keyed by the "ooi_id" string in
 * the screen arguments.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.live.ChallengeLeaderboardLiveData
import app.live.PagedLiveData
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

class ChallengeParticipantViewModel(application: Application) : PagerListViewModel<ChallengeParticipant>(application) {

    override fun hasDataSource(arguments: Bundle?): Boolean {
        return arguments?.getString("ooi_id") != null
    }

    /**
     * Returns null when there is no "ooi_id". A missing "show_preview" flag counts as false.
     */
    override fun createDataSource(arguments: Bundle?): PagedLiveData<ChallengeParticipant>? {
        return arguments?.getString("ooi_id")?.let {
            val showPreview = arguments.getBoolean("show_preview", false)
            ChallengeLeaderboardLiveData(getApplication(), PAGE_SIZE, it, showPreview)
        }
    }

    private companion object {
        /**
         * Thirty leaderboard entries per page.
         */
        const val PAGE_SIZE = 30
    }
}
