/*
 * Edit-session LiveData for tours kept in the routes repositories, passing the routes and
 * foreign-routes repositories to OoiEditLiveData. The intent filters it registers vary with ooiId.
 * applyChanges builds the edited tour from the given one.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * LiveData for the tour modification process.
 */
class RoutesTourLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Tour>(
    application,
    RepositoryManager.instance(application).routes,
    RepositoryManager.instance(application).foreignRoutes,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * When an id is known, updates and deletes of that id in routes and foreign routes count,
         * as do both sync-manager resets.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.ROUTES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_ROUTES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_ROUTES, ooiId)
        )
    } else {
        // When no id is known, a "*" filter catches every route update or delete, and foreign
        // routes are left out.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.ROUTES, "*")
        )
    }
) {

    // The block runs against data.newBuilder(), and whatever build() produces is returned as the
    // new tour.
    override fun applyChanges(data: Tour, block: OoiDetailedBuilder<*, *>.() -> Unit): Tour {
        val builder = data.newBuilder()
        builder.block()
        return builder.build()
    }

}
