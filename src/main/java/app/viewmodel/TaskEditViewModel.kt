/*
 * Edit view model for a Task, backed by a TaskSyncStore, where edits copy the current task into a
 * builder and save the result.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.live.OoiEditLiveData
import app.live.TaskSyncStore
import app.extensions.observeForeverOnce
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskEditViewModel(application: Application) : AsyncDataViewModel<Task, Task.Builder>(application) {

    override fun edit(block: (Task.Builder, Task) -> Unit) {
        liveData().observeForeverOnce { applyBlock(block, this, it) }
    }

    override fun createLoader(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Task> = TaskSyncStore(application, id, initialArgs)

    companion object {

        private fun applyBlock(
            block: (Task.Builder, Task) -> Unit,
            viewModel: TaskEditViewModel,
            task: Task?
        ) {
            // A null task ends the edit silently. newBuilder is asserted non-null, so a null
            // builder throws before the block runs.
            if (task == null) return
            val builder = task.newBuilder()!!
            block(builder, task)
            viewModel.liveData().saveAndSet(builder.build())
        }
    }
}
