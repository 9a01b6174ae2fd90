/*
 * Tour repository for the FOREIGN_ROUTES type with its own ID cache; server calls use the routes
 * repository.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger

class ForeignRoutesRepository(oa: OAX, syncLogger: Logger) :
    ForeignToursRepository(
        oa,
        Repository.Type.FOREIGN_ROUTES,
        RepositoryManager.StringSetSyncSetting.FOREIGN_ROUTES_ID_CACHE,
        syncLogger
    )
