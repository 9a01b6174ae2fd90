/*
 * Supplies a paged list of the participants in one challenge's leaderboard. load builds a
 * leaderboard query for that challenge and hands the query's pager to the listener from the base
 * class. The constructor passes the base class broadcast filters for updates to this challenge and
 * for its deletion.
 */
package app.live

import android.app.Application

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

/**
 * The two false arguments go in the constructor slots that OoiSnippetLiveData fills from its data
 * source's isLoaded and isCached flags.
 */
class ChallengeLeaderboardLiveData(
    application: Application,
    pageSize: Int,
    private val challengeId: String,
    private val showPreview: Boolean
) : PagedLiveData<ChallengeParticipant>(
    application, pageSize, false, false, arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, challengeId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, challengeId)
    )
) {

    override fun load(
        oa: OAX,
        pageSize: Int,
        forceRefresh: Boolean,
        listener: (Pager<ChallengeParticipant>) -> Unit
    ) {
        // The UPDATE policy is applied on every load, whatever forceRefresh says.
        // OoiSnippetLiveData, by contrast, passes it only on a forced refresh.
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .build()
        // showPreview decides whether the query asks for the user's own position. The pager is
        // created and handed to the listener within this call.
        listener.invoke(
            oa.community().challenges()
                .leaderboard(
                    ChallengeLeaderboardQuery.builder()
                        .challengeId(challengeId)
                        .showUsersPosition(showPreview)
                        .build(),
                    cachingOptions
                )
                .pager(pageSize)
        )
    }

    override fun performAction(action: PagerAction) {
    }
}
