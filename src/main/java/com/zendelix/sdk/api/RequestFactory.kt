/*
 * Builds BaseRequest objects for the SDK in a few shapes: requests that hold a fixed value, a lazy
 * value or an error; requests that run after autoLogin() and receive its session; a transform that
 * keeps a list's first element; and pageable requests. The pageable variants chain an id request
 * into a data request for those ids. Each wraps that chain in PagerRequest, which forwards all
 * result and cancel calls to the chain and keeps the id and data providers so pager() can build a
 * Pager for deeper pages.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityResultCompat
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.paging.Pager.DataProvider
import com.zendelix.sdk.paging.Pager.IdProvider
import java.util.Locale
import kotlin.Result

object RequestFactory {

    @JvmStatic
    fun createHeaders(userToken: String?): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            // A null token gives an empty map; a token "abc" gives the single entry Authorization
            // to "Bearer abc".
            userToken?.let { put("Authorization", String.format(Locale.ENGLISH, "Bearer %s", it)) }
        }
    }

    @JvmStatic
    fun <T> createResultRequest(result: T): BaseRequest<T> {
        // Every result call on the returned request succeeds with this value, unless it was
        // canceled first.
        return ResultRequest(result)
    }

    @JvmStatic
    fun <T> createResultRequest(error: Throwable): BaseRequest<T> {
        // Every result call on the returned request fails with this error, or with
        // CanceledException once cancel() was called.
        return ResultRequest(error)
    }

    /**
     * Creates an auto-loggedin session based request, but the [requestCreator] must handle a null session!
     */
    @JvmStatic
    fun <T> createOptionalSessionBasedRequest(
        oa: OABase,
        requestCreator: (session: Session?) -> BaseRequest<T>
    ): BaseRequest<T> {
        // Runs after the community user module's autoLogin(); the creator's session parameter is
        // nullable, so it must cope with having no session.
        return createOptionalSessionBasedRequest(oa.community().user(), requestCreator)
    }

    /**
     * Creates an auto-loggedin session based request, by chaining autoLogin()
     * and calling your [requestCreator] with the new session.
     */
    @JvmStatic
    fun <T> createSessionBasedRequest(
        oa: OABase,
        requestCreator: (session: Session) -> BaseRequest<T>
    ): BaseRequest<T> {
        return createSessionBasedRequest(oa.community().user(), requestCreator)
    }

    /**
     * Creates an auto-loggedin session based request, by chaining autoLogin()
     * and calling your [requestCreator] with the new session.
     */
    @JvmStatic
    fun <T> createSessionBasedRequestCompat(
        oa: OABase,
        requestCreator: (session: Session) -> BaseRequest<T>
    ): BaseRequest<CommunityResultCompat<T?>> {
        // The session request's outcome, success or failure, is handed to
        // CommunityResultCompat.fromResult; when that gives null the chained request fails with
        // NoResultException instead.
        val request = createSessionBasedRequest(oa.community().user(), requestCreator)
        return request.chainResult { result ->
            CommunityResultCompat.fromResult(result)?.let { createResultRequest(it) }
                ?: createResultRequest(NoResultException())
        }
    }

    private fun <T> createOptionalSessionBasedRequest(
        userModule: CommunityUserModule,
        requestCreator: (session: Session?) -> BaseRequest<T>
    ): BaseRequest<T> {
        // chainOptional is given a creator whose Session parameter is nullable, which is what
        // separates this from the non-optional variant below.
        return userModule.autoLogin().chainOptional(requestCreator)
    }

    private fun <T> createSessionBasedRequest(
        userModule: CommunityUserModule,
        requestCreator: (session: Session) -> BaseRequest<T>
    ): BaseRequest<T> {
        // Here the creator takes a non-null Session, so it is written assuming a session is
        // present.
        return userModule.autoLogin().chain(requestCreator)
    }

    @JvmStatic
    fun <T> createLazyResultRequest(lazyResult: Block<T?>): BaseRequest<T> {
        // The block is not run here; ResultRequest calls it again on each sync or async result
        // call.
        return ResultRequest(lazyResult)
    }

    @JvmStatic
    fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        return object : TransformRequest<List<T>, T>(request) {
            override fun to(result: List<T>): T? {
                // For [a, b] this yields a; an empty list yields null, which TransformRequest
                // turns into a NoResultException failure, and a failed source request passes its
                // own exception through.
                return if (result.isNotEmpty()) {
                    result[0]
                } else {
                    null
                }
            }
        }
    }

    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        maxCount: Int?,
        pagerIdDataProvider: IdDataProvider<T>
    ): PageableRequest<T> {

        // Only a positive maxCount sets the size of the first id request: 5 asks for 5, while
        // null, 0 or -3 fall back to Constants.ID_REQUEST_MAX_SIZE.
        val originalRequest =
            pagerIdDataProvider.provideRequest(
                if (maxCount != null && maxCount > 0) maxCount else Constants.ID_REQUEST_MAX_SIZE,
                0
            )

        val chainRequest = object : ChainedRequest<IdListResponse, List<T>>(originalRequest) {
            // The ids from the first response become the data request, so the final result is the
            // objects for exactly those ids.
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.getIds())
            }
        }

        // The raw maxCount goes to the pager, null included, rather than the fallback size. The
        // same provider serves as both data and id provider.
        return PagerRequest(
            request = chainRequest,
            maxCount = maxCount,
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    @JvmStatic
    fun <T : Identifiable, V : IdListResponse> createChainedPagerRequest(
        maxCount: Int?,
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<V>,
    ): PageableRequest<T> {

        // Same sizing rule as the single-provider overload: only a positive maxCount is used,
        // anything else falls back to Constants.ID_REQUEST_MAX_SIZE.
        val originalRequest =
            pagerIdProvider.provideRequest(
                if (maxCount != null && maxCount > 0) maxCount else Constants.ID_REQUEST_MAX_SIZE,
                0
            )

        val chainRequest = object : ChainedRequest<V, List<T>>(originalRequest) {
            override fun with(result: V): BaseRequest<List<T>> {
                // The ids come from a response of the id provider's own type V, and the separate
                // data provider loads them.
                return pagerDataProvider.provideRequest(result.getIds())
            }
        }

        return PagerRequest(
            request = chainRequest,
            maxCount = maxCount,
            dataProvider = pagerDataProvider,
            idProvider = pagerIdProvider
        )
    }

    @JvmStatic
    fun <T : Identifiable> createChainedPagerRequest(
        idRequest: BaseRequest<List<String>>,
        pagerDataProvider: DataProvider<T>
    ): PageableRequest<T> {

        // The same idRequest is both the source of this chain and the base of the pager's id
        // provider. No maxCount is set, so the pager has no upper limit.
        val chainRequest = object : ChainedRequest<List<String>, List<T>>(idRequest) {
            override fun with(result: List<String>): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result)
            }
        }

        return PagerRequest(
            request = chainRequest,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(idRequest)
        )
    }

    /**
     * Create a pager request for an API call that already provides the list of ids.
     */
    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        ids: List<String>,
        request: BaseRequest<List<T>>,
        pagerDataProvider: DataProvider<T>
    ): PageableRequest<T> {

        // The request is returned as it is, without chaining; nothing checks that the given ids
        // match what it loads.
        return PagerRequest(
            request = request,
            dataProvider = pagerDataProvider,
            idProvider = Pager.createIdProvider(ids)
        )
    }

    @JvmStatic
    fun <T : Identifiable> createPagerRequest(
        maxCount: Int?,
        pagerIdDataProvider: IndexLessIdDataProvider<T>
    ): PageableRequest<T> {

        // Same flow as the IdDataProvider overload, for an IndexLessIdDataProvider that also
        // serves as both data and id provider.
        val originalRequest =
            pagerIdDataProvider.provideRequest(
                if (maxCount != null && maxCount > 0) maxCount else Constants.ID_REQUEST_MAX_SIZE,
                0
            )

        val chainRequest = object : ChainedRequest<IdListResponse, List<T>>(originalRequest) {
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.getIds())
            }
        }

        return PagerRequest(
            request = chainRequest,
            maxCount = maxCount,
            dataProvider = pagerIdDataProvider,
            idProvider = pagerIdDataProvider
        )
    }

    /** A request able to resolve deeper pages on demand, may come with an upper limit of this request's result. */
    internal class PagerRequest<T : Identifiable>(
        private val request: BaseRequest<List<T>>,
        private val maxCount: Int? = null,
        private val idRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        private val dataProvider: DataProvider<T>,
        private val idProvider: IdProvider<*>
    ) : PageableRequest<T> {

        override fun asyncResult(listener: ResultListener<Result<List<T>>>?) {
            request.asyncResult(listener)
        }

        override suspend fun asyncResult(): Result<List<T>> {
            return request.asyncResult()
        }

        override fun syncResult(): Result<List<T>> {
            return request.syncResult()
        }

        override fun cancel() {
            request.cancel()
        }

        /**
         * Each call builds a new Pager. The block sizes stay at their SNIPPET defaults, since none
         * of the factory methods here overrides them.
         */
        override fun pager(pageSize: Int): Pager<T> {
            return Pager(
                pageSize = pageSize,
                maxCount = maxCount,
                idRequestBlockSize = idRequestBlockSize,
                dataRequestBlockSize = dataRequestBlockSize,
                dataProvider,
                idProvider
            )
        }
    }
}
