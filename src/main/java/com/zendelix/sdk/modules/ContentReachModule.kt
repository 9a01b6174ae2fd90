/*
 * Sends content reach aspects through track, whose request yields Unit, and loads a report by id.
 * DataSource can supply reports instead and receives the default source as a nullable argument.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.contentreach.ContentReachReport

interface ContentReachModule : BaseModule {

    fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit>

    fun loadReport(id: String): BaseRequest<ContentReachReport>

    fun loadReport(id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport>

    interface DataSource {

        fun loadReport(defaultDataSource: DataSource?, id: String, cachingOptions: CachingOptions?): BaseRequest<ContentReachReport>
    }
}
