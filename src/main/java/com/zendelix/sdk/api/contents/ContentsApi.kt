/*
 * Serves content objects by id, in verbose or snippet form, through a single funnel: every public
 * load method passes a display option, an OoiType or null, and a target class to the list form of
 * loadIntern. Single-id variants narrow that result with RequestFactory.createSingleResultRequest,
 * and list variants wrap it with RequestFactory.createPagerRequest. loadIntern first offers the
 * ids to the configuration's custom contents data source, when one is set, and asks
 * RemoteDataSource only for the ids that source did not return. RemoteDataSource consults the
 * object cache named in the caching options, splits the remaining numeric ids into blocks, sends
 * one GET per block under the contents path, and merges cached and fetched items in the order of
 * the requested ids. ResponseContentAnswerTypeReference gives the JSON layer the concrete response
 * type for the erased class parameter, and the availability, related and reachability sub-modules
 * come from configured mocks when present.
 */
package com.zendelix.sdk.api.contents

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.type.TypeFactory
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.ObjectCache
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.contents.availability.ContentsAvailabilityApi
import com.zendelix.sdk.api.contents.reachability.ContentsReachabilityApi
import com.zendelix.sdk.api.contents.related.ContentsRelatedApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsReachabilityModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import java.lang.reflect.Type
import okhttp3.Request

/**
 * Implements every ContentsModule load method by funnelling it into loadIntern. Apart from oa and
 * configuration, which are handed to BaseApi, its only field is the RemoteDataSource that performs
 * cache lookups and HTTP fetches.
 */
public class ContentsApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), ContentsModule {
    /**
     * One RemoteDataSource serves all loads. loadIntern uses it directly and also hands it to the
     * configured custom data source as the defaultDataSource argument. Because it is an inner
     * class, it can reach the enclosing API's request helpers.
     */
    private val remoteContentsDataSource = RemoteDataSource()

    /**
     * This is a getter, not a stored value: each read builds a new CachingOptions with maxStale
     * 900 and the UPDATE_BACKGROUND policy. The load methods in this class never put it in place
     * of a null cachingOptions argument; they forward exactly what the caller passed.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * A mock registered in the configuration for ContentsAvailabilityModule takes precedence.
     * Otherwise a new ContentsAvailabilityApi is built on every call with the same oa and
     * configuration, so two calls return two distinct objects.
     */
    override fun availability(): ContentsAvailabilityModule {
        val customizedModule = configuration.getModuleMock(ContentsAvailabilityModule::class.java)
        return customizedModule ?: ContentsAvailabilityApi(oa, configuration)
    }

    /**
     * Uses the same mock-first rule for the related-content module: the configured
     * ContentsRelatedModule mock if there is one, else a fresh ContentsRelatedApi on each call.
     */
    override fun related(): ContentsRelatedModule {
        val customizedModule = configuration.getModuleMock(ContentsRelatedModule::class.java)
        return customizedModule ?: ContentsRelatedApi(oa, configuration)
    }

    /**
     * The reachability module follows the same rule. Keep the returned instance if identity
     * matters, because without a mock each call builds a new ContentsReachabilityApi.
     */
    override fun reachability(): ContentsReachabilityModule {
        val customizedModule = configuration.getModuleMock(ContentsReachabilityModule::class.java)
        return customizedModule ?: ContentsReachabilityApi(oa, configuration)
    }

    /**
     * Loads one verbose accessibility report with no caching options. The single id goes through
     * the list loadIntern and comes back narrowed to one item. Without a custom data source, the
     * GET path is contents, then the ACCESSIBILITY_REPORT raw value, then the id, with the VERBOSE
     * raw value as the display query parameter.
     */
    override fun loadAccessibilityReport(id: String): BaseRequest<AccessibilityReport> = loadIntern(
        id,
        DisplayOption.VERBOSE,
        OoiType.ACCESSIBILITY_REPORT,
        AccessibilityReport::class.java,
        null
    )

    /**
     * Caller-supplied cachingOptions travel to the custom data source, to RemoteDataSource and on
     * to createBaseRequest. If they carry an objectCache, a report already cached under this id is
     * taken from there and no GET is built for it.
     */
    override fun loadAccessibilityReport(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<AccessibilityReport> = loadIntern(
        id,
        DisplayOption.VERBOSE,
        OoiType.ACCESSIBILITY_REPORT,
        AccessibilityReport::class.java,
        cachingOptions
    )

    /**
     * Uses the same OoiType as the verbose load, but requests the SNIPPET display and deserializes
     * into AccessibilityReportSnippet. Only the display value, the target class and the block size
     * chosen by Constants differ.
     */
    override fun loadAccessibilityReportSnippet(id: String): BaseRequest<AccessibilityReportSnippet> = loadIntern(
        id,
        DisplayOption.SNIPPET,
        OoiType.ACCESSIBILITY_REPORT,
        AccessibilityReportSnippet::class.java,
        null
    )

    /**
     * Snippet load with explicit caching options; passing null gives exactly the behaviour of the
     * one-argument overload above.
     */
    override fun loadAccessibilityReportSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<AccessibilityReportSnippet> = loadIntern(
        id,
        DisplayOption.SNIPPET,
        OoiType.ACCESSIBILITY_REPORT,
        AccessibilityReportSnippet::class.java,
        cachingOptions
    )

    /**
     * With null caching options, RemoteDataSource creates no object-cache request and starts from
     * an empty cached list. Every numeric id not supplied by a custom data source is therefore
     * fetched.
     */
    override fun loadAccessibilityReportSnippets(ids: List<String>): PageableRequest<AccessibilityReportSnippet> =
        loadAccessibilityReportSnippets(ids, null)

    /**
     * The first loadIntern call runs right here with all ids, before any paging happens. The
     * lambda lets RequestFactory.createPagerRequest build further requests for whatever nextIds it
     * supplies, reusing the SNIPPET display, the type and the captured cachingOptions.
     */
    override fun loadAccessibilityReportSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<AccessibilityReportSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.ACCESSIBILITY_REPORT,
                AccessibilityReportSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.ACCESSIBILITY_REPORT,
                AccessibilityReportSnippet::class.java,
                cachingOptions
            )
        }

    /**
     * Verbose list form without caching options; it forwards null to the two-argument overload.
     */
    override fun loadAccessibilityReports(ids: List<String>): PageableRequest<AccessibilityReport> =
        loadAccessibilityReports(ids, null)

    /**
     * Verbose twin of the snippet pager. Constants.ooiRequestBlockSize is looked up per display
     * option, so the same ids may be split into a different number of HTTP requests here than in
     * loadAccessibilityReportSnippets.
     */
    override fun loadAccessibilityReports(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<AccessibilityReport> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.ACCESSIBILITY_REPORT,
                AccessibilityReport::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.ACCESSIBILITY_REPORT,
                AccessibilityReport::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose avalanche report. An id that is not all digits, such as "abc", is filtered
     * out before any HTTP request, so only a custom data source or the object cache can return it.
     */
    override fun loadAvalancheReport(id: String): BaseRequest<AvalancheReport> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.AVALANCHE_REPORT,
            AvalancheReport::class.java,
            null
        )

    /**
     * With an objectCache in cachingOptions, RemoteDataSource first asks that cache for the id
     * with the VERBOSE display. The OoiType is not part of that cache lookup, only of the HTTP
     * path.
     */
    override fun loadAvalancheReport(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<AvalancheReport> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.AVALANCHE_REPORT,
            AvalancheReport::class.java,
            cachingOptions
        )

    /**
     * Snippet form of the avalanche report load, typed as AvalancheReportSnippet and requested
     * with the SNIPPET display value.
     */
    override fun loadAvalancheReportSnippet(id: String): BaseRequest<AvalancheReportSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.AVALANCHE_REPORT,
            AvalancheReportSnippet::class.java,
            null
        )

    /**
     * Explicit-options snippet load; the options object is passed unchanged down to
     * RemoteDataSource.load and createBaseRequest.
     */
    override fun loadAvalancheReportSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<AvalancheReportSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.AVALANCHE_REPORT,
            AvalancheReportSnippet::class.java,
            cachingOptions
        )

    override fun loadAvalancheReportSnippets(ids: List<String>): PageableRequest<AvalancheReportSnippet> =
        loadAvalancheReportSnippets(ids, null)

    /**
     * Returned items follow the order of ids, because RemoteDataSource sorts the merged cache and
     * network results by each item's index in the requested list. Ids that no source returns are
     * simply absent: ["7","8"] with only 8 found yields one item.
     */
    override fun loadAvalancheReportSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.AVALANCHE_REPORT,
                AvalancheReportSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.AVALANCHE_REPORT,
                AvalancheReportSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadAvalancheReports(ids: List<String>): PageableRequest<AvalancheReport> =
        loadAvalancheReports(ids, null)

    /**
     * Pages verbose avalanche reports through RequestFactory. Every page, first or later, goes
     * through the same loadIntern path, so a custom data source gets a chance at each page's ids.
     */
    override fun loadAvalancheReports(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.AVALANCHE_REPORT,
                AvalancheReport::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.AVALANCHE_REPORT,
                AvalancheReport::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose basket by id. This one-argument form calls loadIntern directly with null
     * options rather than delegating to the two-argument overload; the request it produces is the
     * same.
     */
    override fun loadBasket(id: String): BaseRequest<Basket> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.BASKET,
            Basket::class.java,
            null
        )

    /**
     * Basket load with caching options. The response is read into the Basket class through
     * ResponseContentAnswerTypeReference built from Basket::class.java.
     */
    override fun loadBasket(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Basket> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.BASKET,
            Basket::class.java,
            cachingOptions
        )

    /**
     * Basket snippet. A custom data source in Configuration is consulted before any remote work,
     * and if it supplies the id, no HTTP request is made.
     */
    override fun loadBasketSnippet(id: String): BaseRequest<BasketSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.BASKET,
            BasketSnippet::class.java,
            null
        )

    /**
     * Options-aware basket snippet load; otherwise identical to the overload above.
     */
    override fun loadBasketSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<BasketSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.BASKET,
            BasketSnippet::class.java,
            cachingOptions
        )

    override fun loadBasketSnippets(ids: List<String>): PageableRequest<BasketSnippet> =
        loadBasketSnippets(ids, null)

    /**
     * Pager over basket snippets. The lambda captures this cachingOptions instance, so later pages
     * share it instead of picking up new options.
     */
    override fun loadBasketSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.BASKET,
                BasketSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.BASKET,
                BasketSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadBaskets(ids: List<String>): PageableRequest<Basket> =
        loadBaskets(ids, null)

    /**
     * Verbose baskets. For ids ["1","2","3"] where the custom source returns 1 and 3, loadIntern
     * asks RemoteDataSource only for ["2"] and merges the result back to 1, 2, 3.
     */
    override fun loadBaskets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.BASKET,
                Basket::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.BASKET,
                Basket::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose challenge, OoiType.CHALLENGE. RequestFactory.createSingleResultRequest turns
     * the one-element list request into a single-item request.
     */
    override fun loadChallenge(id: String): BaseRequest<Challenge> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CHALLENGE,
            Challenge::class.java,
            null
        )

    /**
     * Two-argument verbose challenge load; the caller's options, including null, are passed
     * through untouched.
     */
    override fun loadChallenge(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Challenge> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CHALLENGE,
            Challenge::class.java,
            cachingOptions
        )

    /**
     * Challenge snippet with no caching options.
     */
    override fun loadChallengeSnippet(id: String): BaseRequest<ChallengeSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CHALLENGE,
            ChallengeSnippet::class.java,
            null
        )

    /**
     * Snippet load for OoiType.CHALLENGE that carries the caller's caching options.
     */
    override fun loadChallengeSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ChallengeSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CHALLENGE,
            ChallengeSnippet::class.java,
            cachingOptions
        )

    override fun loadChallengeSnippets(ids: List<String>): PageableRequest<ChallengeSnippet> =
        loadChallengeSnippets(ids, null)

    /**
     * Pager over challenge snippets. The eager first request and the nextIds factory use identical
     * arguments apart from the id list.
     */
    override fun loadChallengeSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids, DisplayOption.SNIPPET,
                OoiType.CHALLENGE,
                ChallengeSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.CHALLENGE,
                ChallengeSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadChallenges(ids: List<String>): PageableRequest<Challenge> =
        loadChallenges(ids, null)

    /**
     * Pages verbose challenges. If every entry in ids is non-numeric, RemoteDataSource ends up
     * with no block to request remotely.
     */
    override fun loadChallenges(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Challenge> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.CHALLENGE,
                Challenge::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.CHALLENGE,
                Challenge::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose comment by id, typed OoiType.COMMENT and deserialized into Comment.
     */
    override fun loadComment(id: String): BaseRequest<Comment> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.COMMENT,
            Comment::class.java,
            null
        )

    /**
     * If cachingOptions is non-null but has no objectCache, no cache request is created; the
     * options still reach createBaseRequest.
     */
    override fun loadComment(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Comment> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.COMMENT,
            Comment::class.java,
            cachingOptions
        )

    /**
     * Comment snippet in the SNIPPET display, with null caching options.
     */
    override fun loadCommentSnippet(id: String): BaseRequest<CommentSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.COMMENT,
            CommentSnippet::class.java,
            null
        )

    override fun loadCommentSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommentSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.COMMENT,
            CommentSnippet::class.java,
            cachingOptions
        )

    override fun loadCommentSnippets(ids: List<String>): PageableRequest<CommentSnippet> =
        loadCommentSnippets(ids, null)

    /**
     * Pages comment snippets. Numeric, uncached ids in one block are joined with commas: ids 10
     * and 11 in the same block become the single path segment "10,11".
     */
    override fun loadCommentSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<CommentSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.COMMENT,
                CommentSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.COMMENT,
                CommentSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadComments(ids: List<String>): PageableRequest<Comment> =
        loadComments(ids, null)

    /**
     * Verbose comment pager; it mirrors loadCommentSnippets with the VERBOSE display and Comment
     * as the target class.
     */
    override fun loadComments(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Comment> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids, DisplayOption.VERBOSE,
                OoiType.COMMENT,
                Comment::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.COMMENT,
                Comment::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose condition. Like the other single loads in this part of the class, it passes
     * null options straight into loadIntern.
     */
    override fun loadCondition(id: String): BaseRequest<Condition> =
        loadIntern(
            id, DisplayOption.VERBOSE,
            OoiType.CONDITION,
            Condition::class.java,
            null
        )

    /**
     * Verbose condition with caching options. The OoiType's raw value becomes the path segment
     * after contents.
     */
    override fun loadCondition(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Condition> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CONDITION,
            Condition::class.java,
            cachingOptions
        )

    /**
     * Condition snippet without caching options.
     */
    override fun loadConditionSnippet(id: String): BaseRequest<ConditionSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CONDITION,
            ConditionSnippet::class.java,
            null
        )

    override fun loadConditionSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ConditionSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CONDITION,
            ConditionSnippet::class.java,
            cachingOptions
        )

    override fun loadConditionSnippets(ids: List<String>): PageableRequest<ConditionSnippet> =
        loadConditionSnippets(ids, null)

    /**
     * Condition snippets. When the custom data source returns a non-empty result, its ids are
     * subtracted from the requested ids before RemoteDataSource is asked for the rest.
     */
    override fun loadConditionSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<ConditionSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.CONDITION,
                ConditionSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.CONDITION,
                ConditionSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadConditions(ids: List<String>): PageableRequest<Condition> =
        loadConditions(ids, null)

    /**
     * Verbose conditions, paged with the same construction as the snippet form.
     */
    override fun loadConditions(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Condition> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.CONDITION,
                Condition::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.CONDITION,
                Condition::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose cross-country ski run, OoiType.CROSS_COUNTRY_SKI_RUN.
     */
    override fun loadCrossCountrySkiRun(id: String): BaseRequest<CrossCountrySkiRun> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CROSS_COUNTRY_SKI_RUN,
            CrossCountrySkiRun::class.java,
            null
        )

    /**
     * Cross-country ski run with caching options. An objectCache hit for the id means no network
     * block is built for it.
     */
    override fun loadCrossCountrySkiRun(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<CrossCountrySkiRun> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CROSS_COUNTRY_SKI_RUN,
            CrossCountrySkiRun::class.java,
            cachingOptions
        )

    /**
     * Snippet form of the cross-country ski run load.
     */
    override fun loadCrossCountrySkiRunSnippet(id: String): BaseRequest<CrossCountrySkiRunSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CROSS_COUNTRY_SKI_RUN,
            CrossCountrySkiRunSnippet::class.java,
            null
        )

    override fun loadCrossCountrySkiRunSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<CrossCountrySkiRunSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CROSS_COUNTRY_SKI_RUN,
            CrossCountrySkiRunSnippet::class.java,
            cachingOptions
        )

    override fun loadCrossCountrySkiRunSnippets(ids: List<String>): PageableRequest<CrossCountrySkiRunSnippet> =
        loadCrossCountrySkiRunSnippets(ids, null)

    /**
     * Pages cross-country ski run snippets. The pager receives the ids together with the first
     * request already prepared for them.
     */
    override fun loadCrossCountrySkiRunSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<CrossCountrySkiRunSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.CROSS_COUNTRY_SKI_RUN,
                CrossCountrySkiRunSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.CROSS_COUNTRY_SKI_RUN,
                CrossCountrySkiRunSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadCrossCountrySkiRuns(ids: List<String>): PageableRequest<CrossCountrySkiRun> =
        loadCrossCountrySkiRuns(ids, null)

    /**
     * Verbose cross-country ski runs, paged.
     */
    override fun loadCrossCountrySkiRuns(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<CrossCountrySkiRun> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.CROSS_COUNTRY_SKI_RUN,
                CrossCountrySkiRun::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.CROSS_COUNTRY_SKI_RUN,
                CrossCountrySkiRun::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose custom page. CustomPage is the item class that
     * ResponseContentAnswerTypeReference plugs into the response type.
     */
    override fun loadCustomPage(id: String): BaseRequest<CustomPage> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CUSTOM_PAGE,
            CustomPage::class.java,
            null
        )

    /**
     * Custom page load that carries the caller's caching options.
     */
    override fun loadCustomPage(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<CustomPage> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.CUSTOM_PAGE,
            CustomPage::class.java,
            cachingOptions
        )

    /**
     * Custom page snippet with null caching options.
     */
    override fun loadCustomPageSnippet(id: String): BaseRequest<CustomPageSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CUSTOM_PAGE,
            CustomPageSnippet::class.java,
            null
        )

    override fun loadCustomPageSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<CustomPageSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.CUSTOM_PAGE,
            CustomPageSnippet::class.java,
            cachingOptions
        )

    override fun loadCustomPageSnippets(ids: List<String>): PageableRequest<CustomPageSnippet> =
        loadCustomPageSnippets(ids, null)

    /**
     * Pages custom page snippets. The SNIPPET block size from Constants is what
     * CollectionUtils.splitBy uses to divide the uncached ids into separate requests.
     */
    override fun loadCustomPageSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<CustomPageSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.CUSTOM_PAGE,
                CustomPageSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.CUSTOM_PAGE,
                CustomPageSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadCustomPages(ids: List<String>): PageableRequest<CustomPage> =
        loadCustomPages(ids, null)

    /**
     * Verbose custom pages, paged.
     */
    override fun loadCustomPages(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<CustomPage> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.CUSTOM_PAGE,
                CustomPage::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.CUSTOM_PAGE,
                CustomPage::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose document by id under OoiType.DOCUMENT.
     */
    override fun loadDocument(id: String): BaseRequest<Document> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.DOCUMENT,
            Document::class.java,
            null
        )

    /**
     * Document load with caching options.
     */
    override fun loadDocument(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Document> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.DOCUMENT,
            Document::class.java,
            cachingOptions
        )

    /**
     * Document snippet in the SNIPPET display.
     */
    override fun loadDocumentSnippet(id: String): BaseRequest<DocumentSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.DOCUMENT,
            DocumentSnippet::class.java,
            null
        )

    override fun loadDocumentSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<DocumentSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.DOCUMENT,
            DocumentSnippet::class.java,
            cachingOptions
        )

    override fun loadDocumentSnippets(ids: List<String>): PageableRequest<DocumentSnippet> =
        loadDocumentSnippets(ids, null)

    /**
     * Document snippets. When a custom source already returns every requested id, the list is
     * built from its items alone, ordered like ids, and RemoteDataSource is not called.
     */
    override fun loadDocumentSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<DocumentSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.DOCUMENT,
                DocumentSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.DOCUMENT,
                DocumentSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadDocuments(ids: List<String>): PageableRequest<Document> =
        loadDocuments(ids, null)

    /**
     * Verbose documents, paged.
     */
    override fun loadDocuments(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Document> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.DOCUMENT,
                Document::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.DOCUMENT,
                Document::class.java,
                cachingOptions
            )
        }

    /**
     * Loads a verbose event by id under OoiType.EVENT.
     */
    override fun loadEvent(id: String): BaseRequest<Event> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.EVENT,
            Event::class.java,
            null
        )

    /**
     * Verbose event load that carries the caller's caching options.
     */
    override fun loadEvent(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Event> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.EVENT,
            Event::class.java,
            cachingOptions
        )

    /**
     * Event snippet with null caching options.
     */
    override fun loadEventSnippet(id: String): BaseRequest<EventSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.EVENT,
            EventSnippet::class.java,
            null
        )

    override fun loadEventSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<EventSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.EVENT,
            EventSnippet::class.java,
            cachingOptions
        )

    override fun loadEventSnippets(ids: List<String>): PageableRequest<EventSnippet> =
        loadEventSnippets(ids, null)

    /**
     * Event snippet pager with a one-line signature; it behaves like the other snippet pagers.
     */
    override fun loadEventSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<EventSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.EVENT,
                EventSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.EVENT,
                EventSnippet::class.java,
                cachingOptions
            )
        }

    /**
     * Verbose event list without options; it forwards null.
     */
    override fun loadEvents(ids: List<String>): PageableRequest<Event> = loadEvents(ids, null)

    /**
     * Verbose event pager; the first page's request is built immediately from the full ids list.
     */
    override fun loadEvents(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Event> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.EVENT,
                Event::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.EVENT,
                Event::class.java,
                cachingOptions
            )
        }

    /**
     * Verbose facilities without options; it forwards null caching options to the pager overload.
     */
    override fun loadFacilities(ids: List<String>): PageableRequest<Facility> = loadFacilities(ids, null)

    /**
     * Verbose facility pager under OoiType.FACILITY.
     */
    override fun loadFacilities(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Facility> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.FACILITY,
                Facility::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.FACILITY,
                Facility::class.java,
                cachingOptions
            )
        }

    /**
     * Single facility. Unlike the single loads above it, this one delegates to the two-argument
     * overload, with the same effect.
     */
    override fun loadFacility(id: String): BaseRequest<Facility> = loadFacility(id, null)

    /**
     * Verbose facility load. It is the target of the option-less overload.
     */
    override fun loadFacility(id: String, cachingOptions: CachingOptions?): BaseRequest<Facility> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.FACILITY,
            Facility::class.java,
            cachingOptions
        )

    override fun loadFacilitySnippet(id: String): BaseRequest<FacilitySnippet> = loadFacilitySnippet(id, null)

    /**
     * Facility snippet with caching options, deserialized into FacilitySnippet.
     */
    override fun loadFacilitySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<FacilitySnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.FACILITY,
            FacilitySnippet::class.java,
            cachingOptions
        )

    override fun loadFacilitySnippets(ids: List<String>): PageableRequest<FacilitySnippet> =
        loadFacilitySnippets(ids, null)

    /**
     * Pages facility snippets. Items found in the object cache and items fetched over HTTP are
     * concatenated and then sorted into request order.
     */
    override fun loadFacilitySnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<FacilitySnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.FACILITY,
                FacilitySnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.FACILITY,
                FacilitySnippet::class.java,
                cachingOptions
            )
        }

    override fun loadGastronomies(ids: List<String>): PageableRequest<Gastronomy> = loadGastronomies(ids, null)

    /**
     * Verbose gastronomy pager under OoiType.GASTRONOMY.
     */
    override fun loadGastronomies(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Gastronomy> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.GASTRONOMY,
                Gastronomy::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.GASTRONOMY,
                Gastronomy::class.java,
                cachingOptions
            )
        }

    override fun loadGastronomy(id: String): BaseRequest<Gastronomy> = loadGastronomy(id, null)

    /**
     * Single verbose gastronomy load that the option-less overload reaches.
     */
    override fun loadGastronomy(id: String, cachingOptions: CachingOptions?): BaseRequest<Gastronomy> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.GASTRONOMY,
            Gastronomy::class.java,
            cachingOptions
        )

    override fun loadGastronomySnippet(id: String): BaseRequest<GastronomySnippet> =
        loadGastronomySnippet(id, null)

    /**
     * Gastronomy snippet. The SNIPPET display value is sent as the display query parameter of each
     * GET.
     */
    override fun loadGastronomySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GastronomySnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.GASTRONOMY,
            GastronomySnippet::class.java,
            cachingOptions
        )

    override fun loadGastronomySnippets(ids: List<String>): PageableRequest<GastronomySnippet> =
        loadGastronomySnippets(ids, null)

    /**
     * Pages gastronomy snippets. A partial custom-source result leads to a remote load of only the
     * missing ids.
     */
    override fun loadGastronomySnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<GastronomySnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.GASTRONOMY,
                GastronomySnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.GASTRONOMY,
                GastronomySnippet::class.java,
                cachingOptions
            )
        }

    override fun loadGuide(id: String): BaseRequest<Guide> = loadGuide(id, null)

    /**
     * Verbose guide under OoiType.GUIDE; it is the target of the one-argument overload.
     */
    override fun loadGuide(id: String, cachingOptions: CachingOptions?): BaseRequest<Guide> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.GUIDE,
            Guide::class.java,
            cachingOptions
        )

    override fun loadGuideSnippet(id: String): BaseRequest<GuideSnippet> = loadGuideSnippet(id, null)

    /**
     * Guide snippet with caching options.
     */
    override fun loadGuideSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<GuideSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.GUIDE,
            GuideSnippet::class.java,
            cachingOptions
        )

    override fun loadGuideSnippets(ids: List<String>): PageableRequest<GuideSnippet> =
        loadGuideSnippets(ids, null)

    /**
     * Pages guide snippets, reusing the same cachingOptions for every page.
     */
    override fun loadGuideSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<GuideSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.GUIDE,
                GuideSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.GUIDE,
                GuideSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadGuides(ids: List<String>): PageableRequest<Guide> = loadGuides(ids, null)

    /**
     * Verbose guide pager.
     */
    override fun loadGuides(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Guide> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.GUIDE,
                Guide::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.GUIDE,
                Guide::class.java,
                cachingOptions
            )
        }

    override fun loadHut(id: String): BaseRequest<Hut> = loadHut(id, null)

    /**
     * Verbose hut under OoiType.HUT.
     */
    override fun loadHut(id: String, cachingOptions: CachingOptions?): BaseRequest<Hut> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.HUT,
            Hut::class.java,
            cachingOptions
        )

    override fun loadHutSnippet(id: String): BaseRequest<HutSnippet> = loadHutSnippet(id, null)

    /**
     * Hut snippet with caching options, read into HutSnippet.
     */
    override fun loadHutSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<HutSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.HUT,
            HutSnippet::class.java,
            cachingOptions
        )

    override fun loadHutSnippets(ids: List<String>): PageableRequest<HutSnippet> = loadHutSnippets(ids, null)

    /**
     * Hut snippet pager. Only ids made entirely of digits can reach the contents endpoint.
     */
    override fun loadHutSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<HutSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.HUT,
                HutSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.HUT,
                HutSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadHuts(ids: List<String>): PageableRequest<Hut> = loadHuts(ids, null)

    /**
     * Verbose hut pager.
     */
    override fun loadHuts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Hut> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.HUT,
                Hut::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.HUT,
                Hut::class.java,
                cachingOptions
            )
        }

    override fun loadImage(id: String): BaseRequest<Image> = loadImage(id, null)

    /**
     * Verbose image under OoiType.IMAGE.
     */
    override fun loadImage(id: String, cachingOptions: CachingOptions?): BaseRequest<Image> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.IMAGE,
            Image::class.java,
            cachingOptions
        )

    override fun loadImageSnippet(id: String): BaseRequest<ImageSnippet> = loadImageSnippet(id, null)

    /**
     * Image snippet with caching options.
     */
    override fun loadImageSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ImageSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.IMAGE,
            ImageSnippet::class.java,
            cachingOptions
        )

    override fun loadImageSnippets(ids: List<String>): PageableRequest<ImageSnippet> =
        loadImageSnippets(ids, null)

    /**
     * Pages image snippets. The object cache is queried with the SNIPPET display, so cached
     * verbose entries are not requested here.
     */
    override fun loadImageSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<ImageSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.IMAGE,
                ImageSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.IMAGE,
                ImageSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadImages(ids: List<String>): PageableRequest<Image> = loadImages(ids, null)

    /**
     * Verbose image pager; the object cache is queried with the VERBOSE display.
     */
    override fun loadImages(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Image> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.IMAGE,
                Image::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.IMAGE,
                Image::class.java,
                cachingOptions
            )
        }

    override fun loadKnowledgePage(id: String): BaseRequest<KnowledgePage> = loadKnowledgePage(id, null)

    /**
     * Verbose knowledge page under OoiType.KNOWLEDGE_PAGE.
     */
    override fun loadKnowledgePage(id: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePage> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.KNOWLEDGE_PAGE,
            KnowledgePage::class.java,
            cachingOptions
        )

    override fun loadKnowledgePageSnippet(id: String): BaseRequest<KnowledgePageSnippet> =
        loadKnowledgePageSnippet(id, null)

    /**
     * Knowledge page snippet with caching options.
     */
    override fun loadKnowledgePageSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<KnowledgePageSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.KNOWLEDGE_PAGE,
            KnowledgePageSnippet::class.java,
            cachingOptions
        )

    override fun loadKnowledgePageSnippets(ids: List<String>): PageableRequest<KnowledgePageSnippet> =
        loadKnowledgePageSnippets(ids, null)

    /**
     * Pages knowledge page snippets through RequestFactory.createPagerRequest.
     */
    override fun loadKnowledgePageSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<KnowledgePageSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.KNOWLEDGE_PAGE,
                KnowledgePageSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.KNOWLEDGE_PAGE,
                KnowledgePageSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadKnowledgePages(ids: List<String>): PageableRequest<KnowledgePage> =
        loadKnowledgePages(ids, null)

    /**
     * Verbose knowledge page pager.
     */
    override fun loadKnowledgePages(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<KnowledgePage> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.KNOWLEDGE_PAGE,
                KnowledgePage::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.KNOWLEDGE_PAGE,
                KnowledgePage::class.java,
                cachingOptions
            )
        }

    override fun loadLandingPage(id: String): BaseRequest<LandingPage> = loadLandingPage(id, null)

    /**
     * Verbose landing page under OoiType.LANDING_PAGE.
     */
    override fun loadLandingPage(id: String, cachingOptions: CachingOptions?): BaseRequest<LandingPage> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.LANDING_PAGE,
            LandingPage::class.java,
            cachingOptions
        )

    override fun loadLandingPageSnippet(id: String): BaseRequest<LandingPageSnippet> =
        loadLandingPageSnippet(id, null)

    /**
     * Landing page snippet with caching options.
     */
    override fun loadLandingPageSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<LandingPageSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.LANDING_PAGE,
            LandingPageSnippet::class.java,
            cachingOptions
        )

    override fun loadLandingPageSnippets(ids: List<String>): PageableRequest<LandingPageSnippet> =
        loadLandingPageSnippets(ids, null)

    /**
     * Pages landing page snippets. Ids returned by neither a custom source, the cache nor the
     * server are left out of the result rather than filled with nulls.
     */
    override fun loadLandingPageSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<LandingPageSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.LANDING_PAGE,
                LandingPageSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.LANDING_PAGE,
                LandingPageSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadLandingPages(ids: List<String>): PageableRequest<LandingPage> =
        loadLandingPages(ids, null)

    /**
     * Verbose landing page pager.
     */
    override fun loadLandingPages(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<LandingPage> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.LANDING_PAGE,
                LandingPage::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.LANDING_PAGE,
                LandingPage::class.java,
                cachingOptions
            )
        }

    override fun loadLodging(id: String): BaseRequest<Lodging> = loadLodging(id, null)

    /**
     * Verbose lodging under OoiType.LODGING.
     */
    override fun loadLodging(id: String, cachingOptions: CachingOptions?): BaseRequest<Lodging> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.LODGING,
            Lodging::class.java,
            cachingOptions
        )

    override fun loadLodgingSnippet(id: String): BaseRequest<LodgingSnippet> = loadLodgingSnippet(id, null)

    /**
     * Lodging snippet with caching options.
     */
    override fun loadLodgingSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LodgingSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.LODGING,
            LodgingSnippet::class.java,
            cachingOptions
        )

    override fun loadLodgingSnippets(ids: List<String>): PageableRequest<LodgingSnippet> =
        loadLodgingSnippets(ids, null)

    /**
     * Pages lodging snippets; the type, display and options stay fixed across pages.
     */
    override fun loadLodgingSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<LodgingSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.LODGING,
                LodgingSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.LODGING,
                LodgingSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadLodgings(ids: List<String>): PageableRequest<Lodging> =
        loadLodgings(ids, null)

    /**
     * Verbose lodging pager.
     */
    override fun loadLodgings(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Lodging> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.LODGING,
                Lodging::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.LODGING,
                Lodging::class.java,
                cachingOptions
            )
        }

    override fun loadMountainLift(id: String): BaseRequest<MountainLift> = loadMountainLift(id, null)

    /**
     * Verbose mountain lift under OoiType.MOUNTAIN_LIFT.
     */
    override fun loadMountainLift(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<MountainLift> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.MOUNTAIN_LIFT,
            MountainLift::class.java,
            cachingOptions
        )

    /**
     * Mountain lift snippet without caching options, delegating with null.
     */
    override fun loadMountainLiftSnippet(id: String): BaseRequest<MountainLiftSnippet> = loadMountainLiftSnippet(
        id,
        null
    )

    /**
     * Mountain lift snippet with caching options.
     */
    override fun loadMountainLiftSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<MountainLiftSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.MOUNTAIN_LIFT,
            MountainLiftSnippet::class.java,
            cachingOptions
        )

    override fun loadMountainLiftSnippets(ids: List<String>): PageableRequest<MountainLiftSnippet> =
        loadMountainLiftSnippets(ids, null)

    /**
     * Pages mountain lift snippets.
     */
    override fun loadMountainLiftSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<MountainLiftSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.MOUNTAIN_LIFT,
                MountainLiftSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.MOUNTAIN_LIFT,
                MountainLiftSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadMountainLifts(ids: List<String>): PageableRequest<MountainLift> =
        loadMountainLifts(ids, null)

    /**
     * Verbose mountain lift pager.
     */
    override fun loadMountainLifts(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<MountainLift> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.MOUNTAIN_LIFT,
                MountainLift::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.MOUNTAIN_LIFT,
                MountainLift::class.java,
                cachingOptions
            )
        }

    override fun loadOffer(id: String): BaseRequest<Offer> = loadOffer(id, null)

    /**
     * Verbose offer under OoiType.OFFER.
     */
    override fun loadOffer(id: String, cachingOptions: CachingOptions?): BaseRequest<Offer> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.OFFER,
            Offer::class.java,
            cachingOptions
        )

    override fun loadOfferSnippet(id: String): BaseRequest<OfferSnippet> = loadOfferSnippet(id, null)

    /**
     * Offer snippet with caching options.
     */
    override fun loadOfferSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OfferSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.OFFER,
            OfferSnippet::class.java,
            cachingOptions
        )

    override fun loadOfferSnippets(ids: List<String>): PageableRequest<OfferSnippet> =
        loadOfferSnippets(ids, null)

    /**
     * Pages offer snippets; each page's request is produced by loadIntern, never shared between
     * pages.
     */
    override fun loadOfferSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<OfferSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.OFFER,
                OfferSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.OFFER,
                OfferSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadOffers(ids: List<String>): PageableRequest<Offer> =
        loadOffers(ids, null)

    /**
     * Verbose offer pager.
     */
    override fun loadOffers(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Offer> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.OFFER,
                Offer::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.OFFER,
                Offer::class.java,
                cachingOptions
            )
        }

    /**
     * Loads any content object by id without naming its type. A null OoiType leaves the type
     * segment out of the request path, and the result uses the general OoiDetailed class.
     */
    override fun loadOoi(id: String): BaseRequest<OoiDetailed> = loadOoi(id, null, null)

    /**
     * Untyped verbose load with caching options.
     */
    override fun loadOoi(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> =
        loadOoi(id, null, cachingOptions)

    /**
     * Verbose load with an optional type; pass null to omit the type segment.
     */
    override fun loadOoi(id: String, type: OoiType?): BaseRequest<OoiDetailed> =
        loadOoi(id, type, null)

    /**
     * All three shorter loadOoi forms end here. For id "8" and type TOUR, the remote path is
     * contents, the TOUR raw value, then 8; for a null type, it is contents/8.
     */
    override fun loadOoi(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            type,
            OoiDetailed::class.java,
            cachingOptions
        )

    /**
     * Untyped snippet load, read into the general OoiSnippet class.
     */
    override fun loadOoiSnippet(id: String): BaseRequest<OoiSnippet> = loadOoiSnippet(id, null, null)

    override fun loadOoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> =
        loadOoiSnippet(id, null, cachingOptions)

    /**
     * Snippet load with an optional type and no caching options.
     */
    override fun loadOoiSnippet(id: String, type: OoiType?): BaseRequest<OoiSnippet> =
        loadOoiSnippet(id, type, null)

    /**
     * All loadOoiSnippet overloads end here. A null type is also passed to the custom data source,
     * which then has to work without one.
     */
    override fun loadOoiSnippet(id: String, type: OoiType?, cachingOptions: CachingOptions?): BaseRequest<OoiSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            type,
            OoiSnippet::class.java,
            cachingOptions
        )

    override fun loadOoiSnippets(ids: List<String>): PageableRequest<OoiSnippet> =
        loadOoiSnippets(ids, null, null)

    override fun loadOoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> =
        loadOoiSnippets(ids, null, cachingOptions)

    override fun loadOoiSnippets(ids: List<String>, type: OoiType?): PageableRequest<OoiSnippet> =
        loadOoiSnippets(ids, type, null)

    /**
     * Pages snippets of one type, or of mixed types when type is null. The same nullable type is
     * reused for every page.
     */
    override fun loadOoiSnippets(
        ids: List<String>,
        type: OoiType?,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                type,
                OoiSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                type,
                OoiSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadOois(ids: List<String>): PageableRequest<OoiDetailed> =
        loadOois(ids, null, null)

    override fun loadOois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> =
        loadOois(ids, null, cachingOptions)

    override fun loadOois(ids: List<String>, type: OoiType?): PageableRequest<OoiDetailed> =
        loadOois(ids, type, null)

    /**
     * Verbose pager for any type. With type null, every block request goes to contents/<ids>
     * without a type segment.
     */
    override fun loadOois(ids: List<String>, type: OoiType?, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                type,
                OoiDetailed::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                type,
                OoiDetailed::class.java,
                cachingOptions
            )
        }

    override fun loadOrganization(id: String): BaseRequest<Organization> = loadOrganization(id, null)

    /**
     * Verbose organization under OoiType.ORGANIZATION.
     */
    override fun loadOrganization(id: String, cachingOptions: CachingOptions?): BaseRequest<Organization> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.ORGANIZATION,
            Organization::class.java,
            cachingOptions
        )

    override fun loadOrganizationSnippet(id: String): BaseRequest<OrganizationSnippet> =
        loadOrganizationSnippet(id, null)

    /**
     * Organization snippet with caching options.
     */
    override fun loadOrganizationSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OrganizationSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.ORGANIZATION,
            OrganizationSnippet::class.java,
            cachingOptions
        )

    override fun loadOrganizationSnippets(ids: List<String>): PageableRequest<OrganizationSnippet> =
        loadOrganizationSnippets(ids, null)

    /**
     * Pages organization snippets.
     */
    override fun loadOrganizationSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<OrganizationSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.ORGANIZATION,
                OrganizationSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.ORGANIZATION,
                OrganizationSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadOrganizations(ids: List<String>): PageableRequest<Organization> =
        loadOrganizations(ids, null)

    /**
     * Verbose organization pager.
     */
    override fun loadOrganizations(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Organization> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.ORGANIZATION,
                Organization::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.ORGANIZATION,
                Organization::class.java,
                cachingOptions
            )
        }

    override fun loadPoi(id: String): BaseRequest<Poi> = loadPoi(id, null)

    /**
     * Verbose POI under OoiType.POI.
     */
    override fun loadPoi(id: String, cachingOptions: CachingOptions?): BaseRequest<Poi> {
        // The explicit type argument Poi matches what Kotlin infers from Poi::class.java.
        return loadIntern<Poi>(id, DisplayOption.VERBOSE, OoiType.POI, Poi::class.java, cachingOptions)
    }

    override fun loadPoiSnippet(id: String): BaseRequest<PoiSnippet> = loadPoiSnippet(id, null)

    /**
     * POI snippet with caching options.
     */
    override fun loadPoiSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<PoiSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.POI,
            PoiSnippet::class.java,
            cachingOptions
        )

    override fun loadPoiSnippets(ids: List<String>): PageableRequest<PoiSnippet> = loadPoiSnippets(ids, null)

    /**
     * Pages POI snippets.
     */
    override fun loadPoiSnippets(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids, DisplayOption.SNIPPET,
                OoiType.POI,
                PoiSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.POI,
                PoiSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadPois(ids: List<String>): PageableRequest<Poi> = loadPois(ids, null)

    /**
     * Verbose POI pager.
     */
    override fun loadPois(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Poi> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.POI,
                Poi::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.POI,
                Poi::class.java,
                cachingOptions
            )
        }

    override fun loadProduct(id: String): BaseRequest<Product> = loadProduct(id, null)

    /**
     * Verbose product under OoiType.PRODUCT.
     */
    override fun loadProduct(id: String, cachingOptions: CachingOptions?): BaseRequest<Product> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.PRODUCT,
            Product::class.java,
            cachingOptions
        )

    override fun loadProductSnippet(id: String): BaseRequest<ProductSnippet> = loadProductSnippet(id, null)

    /**
     * Product snippet with caching options.
     */
    override fun loadProductSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<ProductSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.PRODUCT,
            ProductSnippet::class.java,
            cachingOptions
        )

    override fun loadProductSnippets(ids: List<String>): PageableRequest<ProductSnippet> =
        loadProductSnippets(ids, null)

    /**
     * Pages product snippets.
     */
    override fun loadProductSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<ProductSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.PRODUCT,
                ProductSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.PRODUCT,
                ProductSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadProducts(ids: List<String>): PageableRequest<Product> = loadProducts(ids, null)

    /**
     * Verbose product pager.
     */
    override fun loadProducts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Product> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.PRODUCT,
                Product::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.PRODUCT,
                Product::class.java,
                cachingOptions
            )
        }

    override fun loadRegion(id: String): BaseRequest<Region> = loadRegion(id, null)

    /**
     * Verbose region under OoiType.REGION.
     */
    override fun loadRegion(id: String, cachingOptions: CachingOptions?): BaseRequest<Region> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.REGION,
            Region::class.java,
            cachingOptions
        )

    override fun loadRegionSnippet(id: String): BaseRequest<RegionSnippet> = loadRegionSnippet(id, null)

    /**
     * Region snippet with caching options.
     */
    override fun loadRegionSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<RegionSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.REGION,
            RegionSnippet::class.java,
            cachingOptions
        )

    override fun loadRegionSnippets(ids: List<String>): PageableRequest<RegionSnippet> =
        loadRegionSnippets(ids, null)

    /**
     * Pages region snippets.
     */
    override fun loadRegionSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<RegionSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids, DisplayOption.SNIPPET,
                OoiType.REGION,
                RegionSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.REGION,
                RegionSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadRegions(ids: List<String>): PageableRequest<Region> =
        loadRegions(ids, null)

    /**
     * Verbose region pager.
     */
    override fun loadRegions(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Region> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.REGION,
                Region::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.REGION,
                Region::class.java,
                cachingOptions
            )
        }

    override fun loadSkiResort(id: String): BaseRequest<SkiResort> = loadSkiResort(id, null)

    /**
     * Verbose ski resort. The OoiType constant here is SKIRESORT, not SKI_RESORT.
     */
    override fun loadSkiResort(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResort> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.SKIRESORT,
            SkiResort::class.java,
            cachingOptions
        )

    override fun loadSkiResortSnippet(id: String): BaseRequest<SkiResortSnippet> = loadSkiResortSnippet(id, null)

    /**
     * Ski resort snippet with caching options.
     */
    override fun loadSkiResortSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiResortSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.SKIRESORT,
            SkiResortSnippet::class.java,
            cachingOptions
        )

    override fun loadSkiResortSnippets(ids: List<String>): PageableRequest<SkiResortSnippet> =
        loadSkiResortSnippets(ids, null)

    /**
     * Pages ski resort snippets.
     */
    override fun loadSkiResortSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SkiResortSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.SKIRESORT,
                SkiResortSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.SKIRESORT,
                SkiResortSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadSkiResorts(ids: List<String>): PageableRequest<SkiResort> = loadSkiResorts(ids, null)

    /**
     * Verbose ski resort pager.
     */
    override fun loadSkiResorts(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiResort> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.SKIRESORT,
                SkiResort::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.SKIRESORT,
                SkiResort::class.java,
                cachingOptions
            )
        }

    override fun loadSledgingTrack(id: String): BaseRequest<SledgingTrack> = loadSledgingTrack(id, null)

    /**
     * Verbose sledging track under OoiType.SLEDGING_TRACK.
     */
    override fun loadSledgingTrack(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<SledgingTrack> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.SLEDGING_TRACK,
            SledgingTrack::class.java,
            cachingOptions
        )

    override fun loadSledgingTrackSnippet(id: String): BaseRequest<SledgingTrackSnippet> =
        loadSledgingTrackSnippet(id, null)

    /**
     * Sledging track snippet with caching options.
     */
    override fun loadSledgingTrackSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<SledgingTrackSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.SLEDGING_TRACK,
            SledgingTrackSnippet::class.java,
            cachingOptions
        )

    override fun loadSledgingTrackSnippets(ids: List<String>): PageableRequest<SledgingTrackSnippet> =
        loadSledgingTrackSnippets(ids, null)

    /**
     * Pages sledging track snippets.
     */
    override fun loadSledgingTrackSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SledgingTrackSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.SLEDGING_TRACK,
                SledgingTrackSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.SLEDGING_TRACK,
                SledgingTrackSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadSledgingTracks(ids: List<String>): PageableRequest<SledgingTrack> =
        loadSledgingTracks(ids, null)

    /**
     * Verbose sledging track pager.
     */
    override fun loadSledgingTracks(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SledgingTrack> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.SLEDGING_TRACK,
                SledgingTrack::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.SLEDGING_TRACK,
                SledgingTrack::class.java,
                cachingOptions
            )
        }

    /**
     * Slopes are loaded under OoiType.SKI_RUN and returned as SkiRun objects; the method name and
     * the type name differ.
     */
    override fun loadSlope(id: String): BaseRequest<SkiRun> = loadSlope(id, null)

    /**
     * Verbose slope load with caching options, typed as SkiRun.
     */
    override fun loadSlope(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRun> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.SKI_RUN,
            SkiRun::class.java,
            cachingOptions
        )

    override fun loadSlopeSnippet(id: String): BaseRequest<SkiRunSnippet> = loadSlopeSnippet(id, null)

    /**
     * Slope snippet, returned as SkiRunSnippet.
     */
    override fun loadSlopeSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<SkiRunSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.SKI_RUN,
            SkiRunSnippet::class.java,
            cachingOptions
        )

    override fun loadSlopeSnippets(ids: List<String>): PageableRequest<SkiRunSnippet> =
        loadSlopeSnippets(ids, null)

    /**
     * Pages slope snippets under OoiType.SKI_RUN.
     */
    override fun loadSlopeSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SkiRunSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids, DisplayOption.SNIPPET,
                OoiType.SKI_RUN,
                SkiRunSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.SKI_RUN,
                SkiRunSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadSlopes(ids: List<String>): PageableRequest<SkiRun> = loadSlopes(ids, null)

    /**
     * Verbose slope pager, items typed as SkiRun.
     */
    override fun loadSlopes(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<SkiRun> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.SKI_RUN,
                SkiRun::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.SKI_RUN,
                SkiRun::class.java,
                cachingOptions
            )
        }

    override fun loadSnowShoeingTrack(id: String): BaseRequest<SnowShoeingTrack> = loadSnowShoeingTrack(id, null)

    /**
     * Verbose snow-shoeing track under OoiType.SNOW_SHOEING_TRACK.
     */
    override fun loadSnowShoeingTrack(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<SnowShoeingTrack> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.SNOW_SHOEING_TRACK,
            SnowShoeingTrack::class.java,
            cachingOptions
        )

    override fun loadSnowShoeingTrackSnippet(id: String): BaseRequest<SnowShoeingTrackSnippet> =
        loadSnowShoeingTrackSnippet(id, null)

    /**
     * Snow-shoeing track snippet with caching options.
     */
    override fun loadSnowShoeingTrackSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<SnowShoeingTrackSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.SNOW_SHOEING_TRACK,
            SnowShoeingTrackSnippet::class.java,
            cachingOptions
        )

    override fun loadSnowShoeingTrackSnippets(ids: List<String>): PageableRequest<SnowShoeingTrackSnippet> =
        loadSnowShoeingTrackSnippets(ids, null)

    /**
     * Pages snow-shoeing track snippets.
     */
    override fun loadSnowShoeingTrackSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SnowShoeingTrackSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.SNOW_SHOEING_TRACK,
                SnowShoeingTrackSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.SNOW_SHOEING_TRACK,
                SnowShoeingTrackSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadSnowShoeingTracks(ids: List<String>): PageableRequest<SnowShoeingTrack> =
        loadSnowShoeingTracks(ids, null)

    /**
     * Verbose snow-shoeing track pager.
     */
    override fun loadSnowShoeingTracks(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SnowShoeingTrack> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.SNOW_SHOEING_TRACK,
                SnowShoeingTrack::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.SNOW_SHOEING_TRACK,
                SnowShoeingTrack::class.java,
                cachingOptions
            )
        }

    override fun loadSocialGroup(id: String): BaseRequest<SocialGroup> = loadSocialGroup(id, null)

    /**
     * Verbose social group under OoiType.SOCIAL_GROUP.
     */
    override fun loadSocialGroup(id: String, cachingOptions: CachingOptions?): BaseRequest<SocialGroup> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.SOCIAL_GROUP,
            SocialGroup::class.java,
            cachingOptions
        )

    override fun loadSocialGroupSnippet(id: String): BaseRequest<SocialGroupSnippet> =
        loadSocialGroupSnippet(id, null)

    /**
     * Social group snippet with caching options.
     */
    override fun loadSocialGroupSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<SocialGroupSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.SOCIAL_GROUP,
            SocialGroupSnippet::class.java,
            cachingOptions
        )

    override fun loadSocialGroupSnippets(ids: List<String>): PageableRequest<SocialGroupSnippet> =
        loadSocialGroupSnippets(ids, null)

    /**
     * Pages social group snippets.
     */
    override fun loadSocialGroupSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SocialGroupSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.SOCIAL_GROUP,
                SocialGroupSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.SOCIAL_GROUP,
                SocialGroupSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadSocialGroups(ids: List<String>): PageableRequest<SocialGroup> =
        loadSocialGroups(ids, null)

    /**
     * Verbose social group pager.
     */
    override fun loadSocialGroups(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<SocialGroup> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.SOCIAL_GROUP,
                SocialGroup::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.SOCIAL_GROUP,
                SocialGroup::class.java,
                cachingOptions
            )
        }

    override fun loadStories(ids: List<String>): PageableRequest<Story> = loadStories(ids, null)

    /**
     * Verbose story pager under OoiType.STORY.
     */
    override fun loadStories(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Story> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.STORY,
                Story::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.STORY,
                Story::class.java,
                cachingOptions
            )
        }

    override fun loadStory(id: String): BaseRequest<Story> = loadStory(id, null)

    /**
     * Single verbose story with caching options.
     */
    override fun loadStory(id: String, cachingOptions: CachingOptions?): BaseRequest<Story> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.STORY,
            Story::class.java,
            cachingOptions
        )

    override fun loadStorySnippet(id: String): BaseRequest<StorySnippet> = loadStorySnippet(id, null)

    /**
     * Story snippet with caching options.
     */
    override fun loadStorySnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<StorySnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.STORY,
            StorySnippet::class.java,
            cachingOptions
        )

    override fun loadStorySnippets(ids: List<String>): PageableRequest<StorySnippet> =
        loadStorySnippets(ids, null)

    /**
     * Pages story snippets.
     */
    override fun loadStorySnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<StorySnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.STORY,
                StorySnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.STORY,
                StorySnippet::class.java,
                cachingOptions
            )
        }

    override fun loadTask(id: String): BaseRequest<Task> = loadTask(id, null)

    /**
     * Verbose task under OoiType.TASK.
     */
    override fun loadTask(id: String, cachingOptions: CachingOptions?): BaseRequest<Task> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.TASK,
            Task::class.java,
            cachingOptions
        )

    override fun loadTaskSnippet(id: String): BaseRequest<TaskSnippet> = loadTaskSnippet(id, null)

    /**
     * Task snippet with caching options.
     */
    override fun loadTaskSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TaskSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.TASK,
            TaskSnippet::class.java,
            cachingOptions
        )

    override fun loadTaskSnippets(ids: List<String>): PageableRequest<TaskSnippet> =
        loadTaskSnippets(ids, null)

    /**
     * Pages task snippets.
     */
    override fun loadTaskSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<TaskSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.TASK,
                TaskSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.TASK,
                TaskSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadTasks(ids: List<String>): PageableRequest<Task> =
        loadTasks(ids, null)

    /**
     * Verbose task pager.
     */
    override fun loadTasks(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Task> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.TASK,
                Task::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.TASK,
                Task::class.java,
                cachingOptions
            )
        }

    override fun loadTeamActivities(ids: List<String>): PageableRequest<TeamActivity> =
        loadTeamActivities(ids, null)

    /**
     * Verbose team activity pager under OoiType.TEAM_ACTIVITY.
     */
    override fun loadTeamActivities(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<TeamActivity> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.TEAM_ACTIVITY,
                TeamActivity::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.TEAM_ACTIVITY,
                TeamActivity::class.java,
                cachingOptions
            )
        }

    override fun loadTeamActivity(id: String): BaseRequest<TeamActivity> = loadTeamActivity(id, null)

    /**
     * Single verbose team activity with caching options.
     */
    override fun loadTeamActivity(id: String, cachingOptions: CachingOptions?): BaseRequest<TeamActivity> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.TEAM_ACTIVITY,
            TeamActivity::class.java,
            cachingOptions
        )

    override fun loadTeamActivitySnippet(id: String): BaseRequest<TeamActivitySnippet> =
        loadTeamActivitySnippet(id, null)

    /**
     * Team activity snippet with caching options.
     */
    override fun loadTeamActivitySnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<TeamActivitySnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.TEAM_ACTIVITY,
            TeamActivitySnippet::class.java,
            cachingOptions
        )

    override fun loadTeamActivitySnippets(ids: List<String>): PageableRequest<TeamActivitySnippet> =
        loadTeamActivitySnippets(ids, null)

    /**
     * Pages team activity snippets.
     */
    override fun loadTeamActivitySnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<TeamActivitySnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.TEAM_ACTIVITY,
                TeamActivitySnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.TEAM_ACTIVITY,
                TeamActivitySnippet::class.java,
                cachingOptions
            )
        }

    override fun loadTour(id: String): BaseRequest<Tour> = loadTour(id, null)

    /**
     * Verbose tour under OoiType.TOUR.
     */
    override fun loadTour(id: String, cachingOptions: CachingOptions?): BaseRequest<Tour> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.TOUR,
            Tour::class.java,
            cachingOptions
        )

    override fun loadTourSnippet(id: String): BaseRequest<TourSnippet> = loadTourSnippet(id, null)

    /**
     * Tour snippet with caching options.
     */
    override fun loadTourSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TourSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.TOUR,
            TourSnippet::class.java,
            cachingOptions
        )

    override fun loadTourSnippets(ids: List<String>): PageableRequest<TourSnippet> =
        loadTourSnippets(ids, null)

    /**
     * Pages tour snippets.
     */
    override fun loadTourSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<TourSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.TOUR,
                TourSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.TOUR,
                TourSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadTours(ids: List<String>): PageableRequest<Tour> =
        loadTours(ids, null)

    /**
     * Verbose tour pager.
     */
    override fun loadTours(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Tour> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.TOUR,
                Tour::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.TOUR,
                Tour::class.java,
                cachingOptions
            )
        }

    override fun loadTrack(id: String): BaseRequest<Track> = loadTrack(id, null)

    /**
     * Verbose track under OoiType.TRACK.
     */
    override fun loadTrack(id: String, cachingOptions: CachingOptions?): BaseRequest<Track> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.TRACK,
            Track::class.java,
            cachingOptions
        )

    override fun loadTrackSnippet(id: String): BaseRequest<TrackSnippet> = loadTrackSnippet(id, null)

    /**
     * Track snippet with caching options.
     */
    override fun loadTrackSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<TrackSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.TRACK,
            TrackSnippet::class.java,
            cachingOptions
        )

    override fun loadTrackSnippets(ids: List<String>): PageableRequest<TrackSnippet> =
        loadTrackSnippets(ids, null)

    /**
     * Pages track snippets.
     */
    override fun loadTrackSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<TrackSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.TRACK,
                TrackSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.TRACK,
                TrackSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadTracks(ids: List<String>): PageableRequest<Track> =
        loadTracks(ids, null)

    /**
     * Verbose track pager.
     */
    override fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Track> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.TRACK,
                Track::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.TRACK,
                Track::class.java,
                cachingOptions
            )
        }

    override fun loadUser(id: String): BaseRequest<User> = loadUser(id, null)

    /**
     * Verbose user under OoiType.USER.
     */
    override fun loadUser(id: String, cachingOptions: CachingOptions?): BaseRequest<User> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.USER,
            User::class.java,
            cachingOptions
        )

    override fun loadUserSnippet(id: String): BaseRequest<UserSnippet> = loadUserSnippet(id, null)

    /**
     * User snippet with caching options.
     */
    override fun loadUserSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<UserSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.USER,
            UserSnippet::class.java,
            cachingOptions
        )

    override fun loadUserSnippets(ids: List<String>): PageableRequest<UserSnippet> =
        loadUserSnippets(ids, null)

    /**
     * Pages user snippets.
     */
    override fun loadUserSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<UserSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.USER,
                UserSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.USER,
                UserSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadUsers(ids: List<String>): PageableRequest<User> =
        loadUsers(ids, null)

    /**
     * Verbose user pager.
     */
    override fun loadUsers(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<User> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.USER,
                User::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.USER,
                User::class.java,
                cachingOptions
            )
        }

    override fun loadWebcam(id: String): BaseRequest<Webcam> = loadWebcam(id, null)

    /**
     * Verbose webcam under OoiType.WEBCAM.
     */
    override fun loadWebcam(id: String, cachingOptions: CachingOptions?): BaseRequest<Webcam> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.WEBCAM,
            Webcam::class.java,
            cachingOptions
        )

    override fun loadWebcamSnippet(id: String): BaseRequest<WebcamSnippet> = loadWebcamSnippet(id, null)

    /**
     * Webcam snippet with caching options.
     */
    override fun loadWebcamSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<WebcamSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.WEBCAM,
            WebcamSnippet::class.java,
            cachingOptions
        )

    override fun loadWebcamSnippets(ids: List<String>): PageableRequest<WebcamSnippet> =
        loadWebcamSnippets(ids, null)

    /**
     * Pages webcam snippets.
     */
    override fun loadWebcamSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<WebcamSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.WEBCAM,
                WebcamSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.WEBCAM,
                WebcamSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadWebcams(ids: List<String>): PageableRequest<Webcam> =
        loadWebcams(ids, null)

    /**
     * Verbose webcam pager.
     */
    override fun loadWebcams(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<Webcam> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.WEBCAM,
                Webcam::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.WEBCAM,
                Webcam::class.java,
                cachingOptions
            )
        }

    override fun loadWinterHikingTrack(id: String): BaseRequest<WinterHikingTrack> = loadWinterHikingTrack(id, null)

    /**
     * Verbose winter hiking track under OoiType.WINTER_HIKING_TRACK.
     */
    override fun loadWinterHikingTrack(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<WinterHikingTrack> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.WINTER_HIKING_TRACK,
            WinterHikingTrack::class.java,
            cachingOptions
        )

    override fun loadWinterHikingTrackSnippet(id: String): BaseRequest<WinterHikingTrackSnippet> =
        loadWinterHikingTrackSnippet(id, null)

    /**
     * Winter hiking track snippet with caching options.
     */
    override fun loadWinterHikingTrackSnippet(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<WinterHikingTrackSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.WINTER_HIKING_TRACK,
            WinterHikingTrackSnippet::class.java,
            cachingOptions
        )

    override fun loadWinterHikingTrackSnippets(ids: List<String>): PageableRequest<WinterHikingTrackSnippet> =
        loadWinterHikingTrackSnippets(ids, null)

    /**
     * Pages winter hiking track snippets.
     */
    override fun loadWinterHikingTrackSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<WinterHikingTrackSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.WINTER_HIKING_TRACK,
                WinterHikingTrackSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.WINTER_HIKING_TRACK,
                WinterHikingTrackSnippet::class.java,
                cachingOptions
            )
        }

    override fun loadWinterHikingTracks(ids: List<String>): PageableRequest<WinterHikingTrack> =
        loadWinterHikingTracks(ids, null)

    /**
     * Verbose winter hiking track pager.
     */
    override fun loadWinterHikingTracks(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<WinterHikingTrack> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.WINTER_HIKING_TRACK,
                WinterHikingTrack::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.WINTER_HIKING_TRACK,
                WinterHikingTrack::class.java,
                cachingOptions
            )
        }

    override fun loadLiterature(id: String): BaseRequest<Literature> = loadLiterature(id, null)

    /**
     * Verbose literature under OoiType.LITERATURE.
     */
    override fun loadLiterature(id: String, cachingOptions: CachingOptions?): BaseRequest<Literature> =
        loadIntern(
            id,
            DisplayOption.VERBOSE,
            OoiType.LITERATURE,
            Literature::class.java,
            cachingOptions
        )

    override fun loadLiteratureSnippet(id: String): BaseRequest<LiteratureSnippet> = loadLiteratureSnippet(id, null)

    /**
     * Literature snippet with caching options.
     */
    override fun loadLiteratureSnippet(id: String, cachingOptions: CachingOptions?): BaseRequest<LiteratureSnippet> =
        loadIntern(
            id,
            DisplayOption.SNIPPET,
            OoiType.LITERATURE,
            LiteratureSnippet::class.java,
            cachingOptions
        )

    override fun loadLiteratureSnippets(ids: List<String>): PageableRequest<LiteratureSnippet> =
        loadLiteratureSnippets(ids, null)

    /**
     * Pages literature snippets.
     */
    override fun loadLiteratureSnippets(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): PageableRequest<LiteratureSnippet> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.SNIPPET,
                OoiType.LITERATURE,
                LiteratureSnippet::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.SNIPPET,
                OoiType.LITERATURE,
                LiteratureSnippet::class.java,
                cachingOptions
            )
        }

    /**
     * This list overload shares the name loadLiterature with the single-id form; the List
     * parameter type selects the paged version.
     */
    override fun loadLiterature(ids: List<String>): PageableRequest<Literature> = loadLiterature(ids, null)

    /**
     * Verbose literature pager; every page uses OoiType.LITERATURE and the Literature class.
     */
    override fun loadLiterature(ids: List<String>, cachingOptions: CachingOptions?): PageableRequest<Literature> =
        RequestFactory.createPagerRequest(
            ids,
            loadIntern(
                ids,
                DisplayOption.VERBOSE,
                OoiType.LITERATURE,
                Literature::class.java,
                cachingOptions
            )
        ) { nextIds ->
            loadIntern(
                nextIds,
                DisplayOption.VERBOSE,
                OoiType.LITERATURE,
                Literature::class.java,
                cachingOptions
            )
        }

    /**
     * Single-id entry point used by every single-object load: it wraps the id with
     * CollectionUtils.wrap into a one-element list, runs the list version below, and turns its
     * list request into a single-item request through RequestFactory.createSingleResultRequest.
     * The verbose classes pass through here as well, so they satisfy the OoiSnippet bound.
     */
    private fun <T : OoiSnippet> loadIntern(
        id: String,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<T> {
        return RequestFactory.createSingleResultRequest<T>(
            loadIntern(CollectionUtils.wrap(id), displayOption, type, classType, cachingOptions)
        )
    }

    /**
     * Resolves a list of ids in two tiers. If the configuration has a custom contents data source,
     * that source is asked first, and its result decides how much RemoteDataSource must load;
     * without one, or when it returns no request, the whole list goes to RemoteDataSource.
     * Example: ids ["1","2","3"] and a custom source yielding items 1 and 3; the remote load gets
     * ["2"], and the final list is 1, 2, 3 in request order.
     */
    private fun <T : OoiSnippet> loadIntern(
        ids: List<String>,
        displayOption: DisplayOption,
        type: OoiType?,
        classType: Class<T>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {
        // Read from the configuration on each call; this class does not keep its own copy.
        val contentsDataSource = configuration.contentsDataSource
        if (contentsDataSource != null) {
            // The custom source receives RemoteDataSource as its default data source and every
            // other argument unchanged. A null return means it declines, and control falls through
            // to the plain remote load at the end.
            val customContentsRequest = contentsDataSource.load<T>(
                remoteContentsDataSource, ids,
                displayOption, type, classType, cachingOptions
            )
            if (customContentsRequest != null) {
                // The chainOptional block receives the custom source's result, which may be null,
                // and must return the next request; each branch below returns one.
                return customContentsRequest
                    .chainOptional { cacheResult ->
                        if (cacheResult.isNullOrEmpty()) {
                            // A null or empty custom result sends every id to RemoteDataSource.
                            // The default data source argument is null there because
                            // RemoteDataSource.load ignores it.
                            remoteContentsDataSource.load(
                                null, ids, displayOption, type, classType, cachingOptions
                            )
                        } else {
                            // Ids still missing after the custom source: the requested ids minus
                            // the set of ids found in its result.
                            val idSubset = CollectionUtils.subtraction(
                                ids, CollectionUtils.asIdSet(cacheResult), true
                            )
                            // The custom source supplied every id, so no network request is built.
                            if (idSubset.isEmpty()) {
                                // Rebuilds the list in the order of ids by looking up each id in
                                // the custom result. Ids without a match are dropped, and an id
                                // requested twice yields its item twice: ["4","4"] gives two
                                // entries.
                                RequestFactory.createResultRequest(
                                    ids.mapNotNull { id ->
                                        cacheResult.firstOrNull { it.id == id }
                                    }
                                )
                            } else {
                                // Non-null copy of the custom result, used inside the transform
                                // lambda.
                                val finalCacheResult = cacheResult
                                // Only the missing ids go to RemoteDataSource. The transform then
                                // walks the full ids list, preferring the custom source's item and
                                // falling back to the remote one, so the merged list follows
                                // request order and omits ids that neither source found.
                                remoteContentsDataSource.load(
                                    null, idSubset.toList(), displayOption, type, classType, cachingOptions
                                ).transform { remoteResult ->
                                    ids.mapNotNull { id ->
                                        finalCacheResult.firstOrNull { it.id == id }
                                            ?: remoteResult.firstOrNull { it.id == id }
                                    }
                                }
                            }
                        }
                    }
            }
        }
        // Reached when no custom data source is configured or it returned null; RemoteDataSource
        // then handles the whole list.
        return remoteContentsDataSource.load<T>(
            null, ids,
            displayOption, type, classType, cachingOptions
        )
    }

    /**
     * Default data source that talks to the object cache and the contents endpoint. It is an inner
     * class so it can call the enclosing API's request helpers, and it declares no related data
     * source.
     */
    inner class RemoteDataSource : ContentsModule.DataSource {

        /**
         * Always returns null, so this data source offers no related-contents counterpart.
         */
        override fun getRelatedDataSource(): ContentsRelatedModule.DataSource? {
            return null
        }

        /**
         * Loads ids in two stages: an optional object-cache request, then HTTP requests for the
         * ids the cache did not cover. The defaultDataSource parameter is not used. Example: ids
         * ["3","9","5"] with 9 in the cache; requests are built for 3 and 5, and the merged result
         * is reordered to 3, 9, 5.
         */
        override fun <T : OoiSnippet> load(
            defaultDataSource: ContentsModule.DataSource?, ids: List<String>,
            displayOption: DisplayOption, type: OoiType?, classType: Class<T>,
            cachingOptions: CachingOptions?
        ): BaseRequest<List<T>> {
            // Optional cache request
            val objectCache: ObjectCache? = cachingOptions?.objectCache
            // A cache request exists only when cachingOptions and its objectCache are both
            // non-null. The lookup is keyed by ids and display option, not by OoiType.
            val cachingRequest = if (cachingOptions != null && objectCache != null) {
                // createBlockRequest wraps the objectCache.load call in a request, so its result
                // can be chained like the network results.
                createBlockRequest { objectCache.load<T>(ids, displayOption, cachingOptions) }
            } else {
                null
            }

            // Without a cache request, a request yielding an empty list starts the chain, so the
            // same path runs either way. A null cache result is treated as an empty id set when
            // subtracting.
            return (cachingRequest ?: RequestFactory.createResultRequest(emptyList<T>()))
                .chainOptional { cacheResult ->
                    val idSubset = CollectionUtils.subtraction(
                        ids, (if (cacheResult == null) emptySet() else CollectionUtils.asIdSet(
                            cacheResult
                        )), true
                    )
                    // Only ids absent from the cache are split into blocks, and non-numeric ids
                    // are dropped at that step.
                    val blocks = prepareIdListBlocks(idSubset.toList(), displayOption)
                    val requests = ArrayList<Request>(blocks.size)
                    for (idList in blocks) {
                        // One GET per block, with the block's ids joined by commas into a single
                        // path segment.
                        requests.add(createOoisRequest(idList.joinToString(","), displayOption, type))
                    }

                    // createBaseRequest combines all block requests using the caller's
                    // cachingOptions. ResponseContentAnswerTypeReference tells it to read each
                    // response as Response<ContentsAnswer<T>, T> for the concrete class.
                    createBaseRequest(
                        requests,
                        ResponseContentAnswerTypeReference(classType),
                        cachingOptions
                    ).transform { remoteResult ->
                        // Combine remote and cache results, ordered like the requested ids.
                        val result = cacheResult?.let { it + remoteResult }
                            ?: remoteResult
                        // Stable sort by position in the requested ids. An item whose id is not in
                        // ids gets index -1 and moves to the front, and every item with a repeated
                        // id takes the position of that id's first occurrence.
                        result.sortedWith { lhs, rhs -> ids.indexOf(lhs.id).compareTo(ids.indexOf(rhs.id)) }
                    }
                }
        }

        /**
         * Builds the GET for one block: path contents, then the type's mRawValue when a type is
         * given, then the comma-joined ids, with the display option's rawValue as the display
         * query parameter. A null type, as in loadOoi without a type, yields contents/<ids> with
         * no type segment.
         */
        private fun createOoisRequest(
            idList: String,
            displayOption: DisplayOption,
            type: OoiType?
        ): Request {
            return createHttpGet(
                getBaseUriBuilder().appendPath("contents")
                    .also {
                        if (type != null) {
                            it.appendPath(type.mRawValue)
                        }
                    }
                    .appendPath(idList)
                    .appendQueryParameter("display", displayOption.rawValue)
            )
        }

        /**
         * Keeps ids made only of ASCII digits; the regex must match the whole string, so "12a" and
         * the empty string are excluded. It then passes them to CollectionUtils.splitBy with the
         * block size Constants gives for the display option, and each resulting list becomes one
         * HTTP request.
         */
        private fun prepareIdListBlocks(
            ids: List<String>,
            displayOption: DisplayOption
        ): List<List<String>> {
            // Only numeric ids are requested remotely
            ids.filter { id -> id.matches("[0-9]+".toRegex()) }
                .let { filteredList ->
                    return CollectionUtils.splitBy(filteredList, Constants.ooiRequestBlockSize(displayOption))
                }
        }
    }

    /**
     * Jackson TypeReference whose getType is overridden with a JavaType built at runtime, because
     * the T captured by the generic superclass is erased. For classType Tour, it describes
     * Response<ContentsAnswer<Tour>, Tour>.
     */
    internal class ResponseContentAnswerTypeReference<T>(classType: Class<T>) :
        TypeReference<Response<ContentsAnswer<T>, T>>() {
        /**
         * Computed once in init and returned by every getType call.
         */
        private val type: JavaType

        init {
            val contentsAnswerClass = ContentsAnswer::class.java
            val responseClass = Response::class.java

            // The default TypeFactory instance is enough here, because the type is built from
            // Class objects alone.
            val typeFactory = TypeFactory.defaultInstance()

            // ContentsAnswer parameterized by the item class forms the inner type.
            val paramContentsAnswer = typeFactory.constructParametricType(contentsAnswerClass, typeFactory.constructType(classType))
            // Response takes the parameterized ContentsAnswer as its first type argument and the
            // item class again as its second; the order must match Response's own type parameters.
            type = typeFactory.constructParametricType(responseClass, paramContentsAnswer, typeFactory.constructType(classType))
        }

        /**
         * Replaces the type captured from the superclass declaration with the constructed one;
         * without this override, Jackson would see the type variable T instead of the item class.
         */
        override fun getType(): Type {
            return type
        }
    }
}
