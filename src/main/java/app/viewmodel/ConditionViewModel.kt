/*
 * Backs condition editing: the inherited edit LiveData, created as a ConditionSyncStore, holds the
 * Condition being edited, while three lazily created sources supply the routing tour tree, the
 * condition category tree and the detail of a parent object. Each getter builds and registers its
 * source on the first call and returns that same instance afterwards; onCleared unregisters all
 * three. onRefresh also reloads the detail source after the base refresh. Edits run through a
 * builder copy of the current condition and are passed to saveAndSet.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.live.CategoryFilterType
import app.live.ConditionSyncStore
import app.live.OoiDetailLiveData
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

public class ConditionViewModel(application: Application) : AsyncDataViewModel<Condition, Condition.Builder>(application) {

    private var conditionTreeSource: CategoryFilterType? = null
    private var rootTreeSource: CategoryFilterType? = null

    /**
     * Created by the first getConditionDetails call; later calls return this instance even when
     * they pass a different parentId.
     */
    private var detailSource: OoiDetailLiveData? = null

    override fun onRefresh() {
        super.onRefresh()
        detailSource?.refreshData()
    }

    override fun edit(block: (Condition.Builder, Condition) -> Unit) {
        editLiveData().observeForeverOnce { condition ->
            updateCondition(block, condition)
        }
    }

    override fun onCleared() {
        super.onCleared()

        detailSource?.unregister()

        rootTreeSource?.unregister()
        conditionTreeSource?.unregister()
    }

    fun getRoutingTourTree(): LiveData<CategoryTree?> {
        return rootTreeSource ?: CategoryFilterType(getApplication(), CategoryFilterType.CategoryTypesCompanion.ROUTING_TOUR_TREE)
            .also {
                it.register()
                rootTreeSource = it
            }
    }

    fun getConditionTree(): LiveData<CategoryTree?> {
        return conditionTreeSource ?: CategoryFilterType(getApplication(), CategoryFilterType.CategoryTypesCompanion.CONDITION_TREE)
            .also {
                it.register()
                conditionTreeSource = it
            }
    }

    fun getConditionDetails(parentId: String): LiveData<OoiDetailed?> {
        return detailSource ?: OoiDetailLiveData(getApplication(), parentId)
            .also {
                it.register()
                detailSource = it
            }
    }

    public fun refreshCondition() {
        editLiveData().resetOoiId()
    }

    private fun updateCondition(block: (Condition.Builder, Condition) -> Unit, condition: Condition?) {
        // A null condition skips the block and saves nothing.
        condition ?: return

        val builder: Condition.Builder = condition.newBuilder()

        // Apply all changes
        block(builder, condition)

        editLiveData().saveAndSet(builder.build())
    }

    override fun createLiveData(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Condition> {
        // dayOfInspection defaults to the current ISO 8601 timestamp; putAll runs afterwards, so a
        // dayOfInspection key in initialArgs replaces this default.
        val initialData = Bundle().apply {
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
            if (initialArgs != null) {
                putAll(initialArgs)
            }
        }
        return ConditionSyncStore(application, id, initialData)
    }
}
