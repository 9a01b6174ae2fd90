/*
 * Binds Task editing to the tasks and foreignTasks repositories and hands OoiEditLiveData a filter
 * array chosen by whether ooiId is null. Six filters are built for a known id: the two reset
 * actions plus update and delete for both TASKS and FOREIGN_TASKS.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskSyncStore constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId),
        )
    } else {
        // A null ooiId yields four filters, the reset actions and TASKS update and delete with
        // "*", leaving out FOREIGN_TASKS even though foreignTasks is still passed above.
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*"),
        )
    }
) {

    // Lets block edit the builder from data.newBuilder() and returns whatever build() produces
    // after that.
    override fun applyChanges(data: Task, block: (OoiDetailedBuilder<*, *>) -> Unit): Task {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }
}
