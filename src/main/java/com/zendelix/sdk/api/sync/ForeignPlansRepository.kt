/*
 * Tour repository for the FOREIGN_PLANS type with its own ID cache; server calls go through the
 * routes repository.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger

class ForeignPlansRepository(oa: OAX, syncLogger: Logger) :
    ForeignToursRepository(
        oa,
        Repository.Type.FOREIGN_PLANS,
        RepositoryManager.StringSetSyncSetting.FOREIGN_PLANS_ID_CACHE,
        syncLogger
    )
