/*
 * Edit view model for team activities backed by a TeamActivitySyncStore built from the id and
 * initialArgs. edit waits for the store's next delivery and skips a null activity. Otherwise it
 * applies the caller's block to a builder made from the activity and saves the built copy with
 * saveAndSet.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.OoiEditLiveData
import app.live.TeamActivitySyncStore
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivityLoader(application: Application) :
    AsyncDataViewModel<TeamActivity, TeamActivity.Builder>(application) {

    override fun createSource(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?,
    ): OoiEditLiveData<TeamActivity> {
        return TeamActivitySyncStore(application, id, initialArgs)
    }

    override fun edit(block: Function2<TeamActivity.Builder, TeamActivity, Unit>) {
        source.observeForeverOnce { ooi ->
            if (ooi == null) return@observeForeverOnce

            val builder = ooi.newBuilder()
            block(builder, ooi)

            source.saveAndSet(builder.build())
        }
    }
}
