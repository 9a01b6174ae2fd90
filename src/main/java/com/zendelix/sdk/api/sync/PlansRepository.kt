/*
 * Adapts the tour repository for plans: the id list comes from a separate plan id load, and items
 * from newItem and the blocking create and update paths are rebuilt with the PLAN label before the
 * tour logic handles them.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Tour

public class PlansRepository(oa: OAX, syncLogger: Logger) : ToursRepository(oa, Repository.Type.PLANS, syncLogger) {

    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        // Plan ids are loaded synchronously, then converted by the shared helper for id list
        // answers.
        val answerResult = oa.communityX().synchronization().loadPlanIds().syncResult()
        return RepositoryHelper.handleFetchAllIdsIdListAnswerResult(this, answerResult)
    }

    override fun newItem(args: Bundle?): Tour {
        val plan = super.newItem(args)

        // Null labels become an empty set, and set semantics keep one copy, so {PLAN} stays
        // {PLAN}.
        return plan.newBuilder()
            .labels((plan.labels?.toMutableSet()
                ?: mutableSetOf()).plus(Label.PLAN))
            .build()
    }

    override fun createBlocking(item: Tour): Tour? {

        val itemWithLabelAdded = item.newBuilder()
            .labels((item.labels?.toMutableSet()
                ?: mutableSetOf()).plus(Label.PLAN))
            .build()

        // The label is added before delegating, so the parent stores the labelled copy, not the
        // caller's item.
        return super.createBlocking(itemWithLabelAdded)
    }

    override fun updateBlocking(item: Tour): Tour? {

        val itemWithLabelAdded = item.newBuilder()
            .labels((item.labels?.toMutableSet()
                ?: mutableSetOf()).plus(Label.PLAN))
            .build()

        return super.updateBlocking(itemWithLabelAdded)
    }
}
