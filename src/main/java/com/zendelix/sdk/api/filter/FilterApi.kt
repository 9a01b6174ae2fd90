/*
 * Turns a FilterQuery into a list of matching IDs, and from those IDs into paged snippets or
 * detailed objects, by building GET requests under a configurable base path. Every ID lookup goes
 * through filterIdsRequest. It first loads the filter settings for the query's type and first
 * category. It then runs prepareQuery with those settings to add default values and location
 * coordinates, sends the prepared query, and records that query on the answer. The paged finders
 * wrap this ID lookup in a chained pager, and each page of IDs is passed to the contents module,
 * which loads the snippets or full objects. Settings requests get their own cache tag built from
 * the class name, base path, type and category, and fall back to a longer stale window than
 * defaultCachingOptions.
 */
package com.zendelix.sdk.api.filter

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.transform

import okhttp3.Request

/**
 * Entry point for every filter lookup. basePath is fixed at construction; it is the first path
 * segment of every URL built here and is also part of each settings cache tag, so two instances
 * with different base paths never share settings cache entries. The class is open, so subclasses
 * can override filterIdsRequest, which every typed ID finder delegates to.
 */
open class FilterApi(
    oa: OABase,
    configuration: Configuration,
    val basePath: FilterModule.ApiBasePath = FilterModule.ApiBasePath.DEFAULT
) : BaseApi(oa, configuration), FilterModule {

    /**
     * Only logs and never throws. A null type returns at once, and no check is made when basePath
     * is anything other than DEFAULT. Under DEFAULT, the types TRACK, PLAN, IMAGE and TRACK_STATS
     * cause an error log, but the caller still builds and returns the request.
     */
    private fun checkAndLogInvalidType(type: FilterType?) {
        if (type == null) return
        if (basePath == FilterModule.ApiBasePath.DEFAULT) {
            val isInvalid = type == FilterType.TRACK || type == FilterType.PLAN || type == FilterType.IMAGE || type == FilterType.TRACK_STATS

            if (isInvalid) {
                val message = "Invalid query: /filter does not support ${type.rawValue}"

                // The IllegalArgumentException is created only so the logger receives a throwable
                // along with the message. It is never thrown, so execution continues after the log
                // call.
                configuration.logger.e(javaClass.name, message, IllegalArgumentException(message))
            }
        }
    }

    /**
     * Builds a GET request on the path basePath, "filter", the type's raw value, "activityscale",
     * "params". It adds the quantity format and the category ID as query parameters, with the
     * category ID sent under the name "activity" rather than "category". The category ID is
     * required here; compare createFilterSettingsRequest, where it is optional.
     */
    private fun createActivityScaleFilterSettingsRequest(type: FilterType, categoryId: String, quantityFormat: FilterQuery.QuantityFormat): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(basePath.value)
            .appendPath("filter")
            .appendPath(type.rawValue)
            .appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)
            .appendPath("activityscale")
            .appendPath("params")
            .appendQueryParameter("activity", categoryId)

        return createHttpGet(uriBuilder)
    }

    /**
     * The path is basePath, "filter", then the type's raw value, and appendAsParams adds the
     * query's own parameters to the builder. The type is read with a safe call, but
     * filterIdsRequest has already rejected a null type before this is reached.
     */
    private fun createFilterRequest(filter: FilterQuery): Request {
        return createHttpGet(filter.appendAsParams(getBaseUriBuilder().appendPath(basePath.value).appendPath("filter").appendPath(filter.type?.rawValue)))
    }

    /**
     * Same path and quantity format as the activity-scale variant, but with no "activityscale"
     * segment and an optional category. For example, a null categoryId produces a request whose
     * only query parameter is the quantity format, so the server is asked for the settings of the
     * whole type.
     */
    private fun createFilterSettingsRequest(type: FilterType, categoryId: String?, quantityFormat: FilterQuery.QuantityFormat): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath(basePath.value)
            .appendPath("filter")
            .appendPath(type.rawValue)
            .appendQueryParameter(FilterQuery.ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue).apply {
                // The category parameter is left out entirely rather than sent empty when no
                // category is given.
                if (categoryId != null) {
                    appendQueryParameter("category", categoryId)
                }
            }
            .appendPath("params")

        return createHttpGet(uriBuilder)
    }

    /**
     * Central ID lookup behind every find*Ids method and, through them, every pager. It throws
     * IllegalArgumentException at call time, not when the request runs, if the query has no type.
     * It returns a deferred request. When executed, it first fetches the settings, then prepares
     * the query, then fetches the IDs.
     */
    open fun filterIdsRequest(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        val filterType = filter.type ?: throw IllegalArgumentException("FilterType must not be removed")

        // Only logs unsupported types under the DEFAULT base path. The lookup goes ahead either
        // way.
        checkAndLogInvalidType(filterType)

        // Only the first category selects the settings. When categories is null or empty this is
        // null, and settings for the whole type are loaded.
        val categoryId = filter.categories?.firstOrNull()

        // The same cachingOptions reach both the settings request and the ID request. When they
        // are null, loadFilterSettings substitutes filterSettingsDefaultCachingOptions, so
        // settings are still cached even if the caller asked for nothing.
        return loadFilterSettings(filterType, categoryId, filter.quantityFormat, cachingOptions)
            .chain { filterSettings ->
                val preparedFilter = prepareQuery(filter, filterSettings)
                // The anonymous TypeReference subclass keeps the generic answer type at runtime so
                // Jackson can deserialize into SearchIdListAnswer.
                val idRequest = createBaseRequest(createFilterRequest(preparedFilter), object : TypeReference<SearchIdListAnswer>() {}, cachingOptions)
                // The answer is rebuilt with usedQuery set to the prepared filter. The caller then
                // sees the defaults and coordinates that were actually sent, which can differ from
                // the filter it passed in.
                RequestFactory.createSingleResultRequest(idRequest).transform { answer ->
                    answer.newBuilder()
                        .usedQuery(preparedFilter)
                        .build()
                }
            }
    }

    /**
     * Fallback options for settings requests only. They use the UPDATE policy with a maxStale of
     * 86400, which is 96 times the 900 used by defaultCachingOptions, so settings are allowed to
     * be much staler than other responses. A new instance is built on each call.
     */
    private fun filterSettingsDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    /**
     * Each read calls oa.contents() again and overwrites that module's configuration with this
     * API's configuration before returning it. The content loads in the pagers therefore run with
     * the same configuration as the filter requests.
     */
    val contentsModule: ContentsModule
        get() = oa.contents().also { it.configuration = configuration }

    /**
     * Runs in two passes over the settings. The first adds default values for parameters the
     * caller neither set nor removed. The second decides whether latitude and longitude stay. It
     * fills them from locationDataSource and returns early when a selected value needs a location;
     * otherwise it strips both coordinates. Each change goes through newBuilder().build(), and the
     * result is reassigned to the local query.
     */
    fun prepareQuery(filterQuery: FilterQuery, filterSettings: List<FilterSetting>): FilterQuery {
        var query = filterQuery

        // If the filter field has an ui.paramter "default" = true && it is not yet part of the query, then add it the query
        filterSettings.forEach { filterSetting ->
            val doAddDefaultValue = filterSetting.name !in query.removedParameters && filterSetting.name !in query.parameters

            // A parameter named in removedParameters never receives defaults. This lets a caller
            // clear a default on purpose.
            for (filterValue in filterSetting.ui.values) {
                if (filterValue.isDefault && doAddDefaultValue) {
                    // Multi-value settings collect every default. For values [a default, b, c
                    // default], both a and c are added. For a single-value setting with the same
                    // values, only a is set and the loop stops.
                    if (filterSetting.filter.type == Parameter.Type.MULTI_VALUE) {
                        query = query.newBuilder()
                            .addMultiValueParameterValue(filterSetting.name, filterValue.value).build()
                    } else {
                        // A single value parameter only takes the first default value
                        query = query.newBuilder()
                            .set(filterSetting.name, filterValue.value).build()
                        // Leaves only the loop over this setting's values; the forEach continues
                        // with the next setting.
                        break
                    }
                }
            }
        }
        // With no settings, the location pass is skipped and execution falls straight through to
        // removing latitude and longitude.
        if (filterSettings.isNotEmpty()) {
            run {
                filterSettings
                    .forEach { filterSetting ->

                        // If a selected filter value needs a location, take latitude/longitude from the locationDataSource

                        filterSetting.ui.values.forEach { uiValue ->

                            if (uiValue.isWithLocation) {
                                // A value counts as selected if it equals the parameter's string
                                // value. For multi-value settings it also counts if the value
                                // appears in the parameter's value set. A null set counts as not
                                // selected.
                                val hasValue =
                                    uiValue.value == query.getStringValue(filterSetting.name) ||
                                        (filterSetting.filter.type == Parameter.Type.MULTI_VALUE && query.getStringValuesSet(filterSetting.name)?.contains(uiValue.value) == true)

                                // The first selected location value decides the outcome, and later
                                // settings are not examined. Coordinates are fetched only when a
                                // data source exists and the query lacks at least one of latitude
                                // and longitude. If only one was present, both are overwritten
                                // together.
                                if (hasValue) {
                                    // Found it!
                                    if (configuration.locationDataSource != null &&
                                        !(query.parameters.containsKey(FilterQuery.ParameterName.LATITUDE.rawValue) &&
                                        query.parameters.containsKey(FilterQuery.ParameterName.LONGITUDE.rawValue))
                                    ) {
                                        // Set latitude AND longitude from the locationDataSource if they are not both set inside our query
                                        val location = configuration.locationDataSource?.queryLocation()

                                        // When queryLocation returns null, the query keeps
                                        // whatever coordinates it already had, including a lone
                                        // latitude or longitude.
                                        location?.let {
                                            query = query.newBuilder()
                                                .set(FilterQuery.ParameterName.LATITUDE.rawValue, it.latitude)
                                                .set(FilterQuery.ParameterName.LONGITUDE.rawValue, it.longitude)
                                                .build()
                                        }
                                    }
                                    // forEach and run are inline, so this return leaves
                                    // prepareQuery itself. The coordinate removal below is
                                    // skipped, and caller-supplied coordinates survive.
                                    return query
                                }
                            }
                        }
                    }
            }
        }

        // No selected filter value needs a location, so latitude and longitude are removed from the query
        query = query.newBuilder()
            .remove(FilterQuery.ParameterName.LATITUDE.rawValue)
            .remove(FilterQuery.ParameterName.LONGITUDE.rawValue)
            .build()

        // Reached when the settings are empty or no selected value needs a location. Any latitude
        // or longitude the caller supplied has been removed above, so coordinates are sent only
        // alongside a location-dependent value.
        return query
    }

    /**
     * Builds a new options object on every read, with the UPDATE policy and a maxStale of 900.
     * Settings requests do not use it; they fall back to filterSettingsDefaultCachingOptions
     * instead.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    // Methods for generic OOIs

    override fun findOoiIds(filter: FilterQuery): BaseRequest<SearchIdListAnswer> {
        // The one-argument overloads here and below all pass null caching options. The settings
        // step then uses its own default, and the ID and content requests get null.
        return findOoiIds(filter, null)
    }

    override fun findOoiIds(filter: FilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // The generic and typed ID finders behave the same. The typed query classes only narrow
        // the parameter type before reaching filterIdsRequest.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findOoiSnippets(filter: FilterQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(filter, null)
    }

    override fun findOoiSnippets(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        // filter.count is handed to the pager. The second lambda fetches one page of IDs through
        // newBlockQuery and findOoiIds, and the first lambda turns each ID list into snippets
        // through contentsModule. Because every page goes through filterIdsRequest, each page
        // loads settings, which may come from cache, and reruns prepareQuery.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadOoiSnippets(idList, cachingOptions) }, { page, pageSize -> findOoiIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findOois(filter: FilterQuery): PageableRequest<OoiDetailed> {
        return findOois(filter, null)
    }

    override fun findOois(filter: FilterQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Same pager as findOoiSnippets, but each page of IDs is loaded as detailed objects
        // instead of snippets.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadOois(idList, cachingOptions) }, { page, pageSize -> findOoiIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    // Methods for specific OOI types

    override fun findChallengeIds(filter: ChallengeFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findChallengeIds(filter, null)
    }

    override fun findChallengeIds(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Typed ID lookup. It uses the same settings load and query preparation as the generic
        // one, driven by whatever type the ChallengeFilterQuery carries.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findChallengeSnippets(filter: ChallengeFilterQuery): PageableRequest<ChallengeSnippet> {
        return findChallengeSnippets(filter, null)
    }

    override fun findChallengeSnippets(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // Pages challenge IDs and loads challenge snippets. The caching options are shared by the
        // ID fetch and the snippet load of every page.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadChallengeSnippets(idList, cachingOptions) }, { page, pageSize -> findChallengeIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findChallenges(filter: ChallengeFilterQuery): PageableRequest<Challenge> {
        return findChallenges(filter, null)
    }

    override fun findChallenges(filter: ChallengeFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // Detailed counterpart of findChallengeSnippets. Only the contents loader differs.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadChallenges(idList, cachingOptions) }, { page, pageSize -> findChallengeIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findEventIds(filter: EventFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findEventIds(filter, null)
    }

    override fun findEventIds(filter: EventFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Every typed find*Ids with caching options is a direct call to filterIdsRequest, so an
        // override there changes all of them.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findEventSnippets(filter: EventFilterQuery): PageableRequest<EventSnippet> {
        return findEventSnippets(filter, null)
    }

    override fun findEventSnippets(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<EventSnippet> {
        // Each page's block query is derived from the original filter rather than from the
        // prepared one, so defaults and location are worked out again per page.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadEventSnippets(idList, cachingOptions) }, { page, pageSize -> findEventIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findEvents(filter: EventFilterQuery): PageableRequest<Event> {
        return findEvents(filter, null)
    }

    override fun findEvents(filter: EventFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Event> {
        // Like the other pagers, no ID list is checked for emptiness here; whatever the ID page
        // returns is passed to loadEvents.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadEvents(idList, cachingOptions) }, { page, pageSize -> findEventIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findFacilities(filter: FacilityFilterQuery): PageableRequest<Facility> {
        return findFacilities(filter, null)
    }

    override fun findFacilities(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Facility> {
        // The page-fetching lambda calls findFacilityIds with caching options, which is a subclass
        // override point if a subclass changes it.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadFacilities(idList, cachingOptions) }, { page, pageSize -> findFacilityIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findFacilityIds(filter: FacilityFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findFacilityIds(filter, null)
    }

    override fun findFacilityIds(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Throws at once if the facility query's type is null, as with every ID lookup.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findFacilitySnippets(filter: FacilityFilterQuery): PageableRequest<FacilitySnippet> {
        return findFacilitySnippets(filter, null)
    }

    override fun findFacilitySnippets(filter: FacilityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<FacilitySnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadFacilitySnippets(idList, cachingOptions) }, { page, pageSize -> findFacilityIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findGastronomies(filter: GastronomyFilterQuery): PageableRequest<Gastronomy> {
        return findGastronomies(filter, null)
    }

    override fun findGastronomies(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Gastronomy> {
        // Gastronomy pager. IDs come from findGastronomyIds and details from loadGastronomies,
        // both with the caller's caching options.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadGastronomies(idList, cachingOptions) }, { page, pageSize -> findGastronomyIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findGastronomyIds(filter: GastronomyFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findGastronomyIds(filter, null)
    }

    override fun findGastronomyIds(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findGastronomySnippets(filter: GastronomyFilterQuery): PageableRequest<GastronomySnippet> {
        return findGastronomySnippets(filter, null)
    }

    override fun findGastronomySnippets(filter: GastronomyFilterQuery, cachingOptions: CachingOptions?): PageableRequest<GastronomySnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadGastronomySnippets(idList, cachingOptions) }, { page, pageSize -> findGastronomyIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findHutIds(filter: HutFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findHutIds(filter, null)
    }

    override fun findHutIds(filter: HutFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // A hut query with a null category list loads the whole type's settings before the ID
        // search.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findHutSnippets(filter: HutFilterQuery): PageableRequest<HutSnippet> {
        return findHutSnippets(filter, null)
    }

    override fun findHutSnippets(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<HutSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadHutSnippets(idList, cachingOptions) }, { page, pageSize -> findHutIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findHuts(filter: HutFilterQuery): PageableRequest<Hut> {
        return findHuts(filter, null)
    }

    override fun findHuts(filter: HutFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Hut> {
        // Detailed huts per page. Paging follows filter.count just like the snippet variant.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadHuts(idList, cachingOptions) }, { page, pageSize -> findHutIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findLiterature(filter: LiteratureFilterQuery): PageableRequest<Literature> {
        return findLiterature(filter, null)
    }

    override fun findLiterature(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Literature> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadLiterature(idList, cachingOptions) }, { page, pageSize -> findLiteratureIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findLiteratureIds(filter: LiteratureFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findLiteratureIds(filter, null)
    }

    override fun findLiteratureIds(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Literature ID lookup, using the same settings-then-IDs chain.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findLiteratureSnippets(filter: LiteratureFilterQuery): PageableRequest<LiteratureSnippet> {
        return findLiteratureSnippets(filter, null)
    }

    override fun findLiteratureSnippets(filter: LiteratureFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LiteratureSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadLiteratureSnippets(idList, cachingOptions) }, { page, pageSize -> findLiteratureIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findLodgingIds(filter: LodgingFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findLodgingIds(filter, null)
    }

    override fun findLodgingIds(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // The lodging query's first category alone selects the settings used for its defaults.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findLodgingSnippets(filter: LodgingFilterQuery): PageableRequest<LodgingSnippet> {
        return findLodgingSnippets(filter, null)
    }

    override fun findLodgingSnippets(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<LodgingSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadLodgingSnippets(idList, cachingOptions) }, { page, pageSize -> findLodgingIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findLodgings(filter: LodgingFilterQuery): PageableRequest<Lodging> {
        return findLodgings(filter, null)
    }

    override fun findLodgings(filter: LodgingFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Lodging> {
        // Each page of lodging IDs is turned into full lodgings with the same caching options.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadLodgings(idList, cachingOptions) }, { page, pageSize -> findLodgingIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findOfferIds(filter: OfferFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findOfferIds(filter, null)
    }

    override fun findOfferIds(filter: OfferFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Offer ID lookup through the shared chain. Unsupported types under DEFAULT are only
        // logged.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findOfferSnippets(filter: OfferFilterQuery): PageableRequest<OfferSnippet> {
        return findOfferSnippets(filter, null)
    }

    override fun findOfferSnippets(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<OfferSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadOfferSnippets(idList, cachingOptions) }, { page, pageSize -> findOfferIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findOffers(filter: OfferFilterQuery): PageableRequest<Offer> {
        return findOffers(filter, null)
    }

    override fun findOffers(filter: OfferFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Offer> {
        // Offers pager. A page's query is the offer filter narrowed by newBlockQuery to that page
        // and page size.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadOffers(idList, cachingOptions) }, { page, pageSize -> findOfferIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findPoiIds(filter: PoiFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findPoiIds(filter, null)
    }

    override fun findPoiIds(filter: PoiFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // POI ID lookup. The answer's usedQuery reflects any coordinates added for
        // location-dependent values.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findPoiSnippets(filter: PoiFilterQuery): PageableRequest<PoiSnippet> {
        return findPoiSnippets(filter, null)
    }

    override fun findPoiSnippets(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<PoiSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadPoiSnippets(idList, cachingOptions) }, { page, pageSize -> findPoiIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findPois(filter: PoiFilterQuery): PageableRequest<Poi> {
        return findPois(filter, null)
    }

    override fun findPois(filter: PoiFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Poi> {
        // Detailed POIs per page, with the settings and prepared query recomputed for every page.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadPois(idList, cachingOptions) }, { page, pageSize -> findPoiIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findSkiResortIds(filter: SkiResortFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findSkiResortIds(filter, null)
    }

    override fun findSkiResortIds(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Ski resort ID lookup via filterIdsRequest.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findSkiResortSnippets(filter: SkiResortFilterQuery): PageableRequest<SkiResortSnippet> {
        return findSkiResortSnippets(filter, null)
    }

    override fun findSkiResortSnippets(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResortSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadSkiResortSnippets(idList, cachingOptions) }, { page, pageSize -> findSkiResortIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findSkiResorts(filter: SkiResortFilterQuery): PageableRequest<SkiResort> {
        return findSkiResorts(filter, null)
    }

    override fun findSkiResorts(filter: SkiResortFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SkiResort> {
        // Ski resort pager, loading full objects for each page of IDs.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadSkiResorts(idList, cachingOptions) }, { page, pageSize -> findSkiResortIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findSocialGroupIds(filter: SocialGroupFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findSocialGroupIds(filter, null)
    }

    override fun findSocialGroupIds(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Social group ID lookup via the shared chain.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findSocialGroupSnippets(filter: SocialGroupFilterQuery): PageableRequest<SocialGroupSnippet> {
        return findSocialGroupSnippets(filter, null)
    }

    override fun findSocialGroupSnippets(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroupSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadSocialGroupSnippets(idList, cachingOptions) }, { page, pageSize -> findSocialGroupIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findSocialGroups(filter: SocialGroupFilterQuery): PageableRequest<SocialGroup> {
        return findSocialGroups(filter, null)
    }

    override fun findSocialGroups(filter: SocialGroupFilterQuery, cachingOptions: CachingOptions?): PageableRequest<SocialGroup> {
        // Social groups pager. Both the ID and content requests receive the same caching options.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadSocialGroups(idList, cachingOptions) }, { page, pageSize -> findSocialGroupIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findStories(filter: StoryFilterQuery): PageableRequest<Story> {
        return findStories(filter, null)
    }

    override fun findStories(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Story> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadStories(idList, cachingOptions) }, { page, pageSize -> findStoryIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findStoryIds(filter: StoryFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findStoryIds(filter, null)
    }

    override fun findStoryIds(filter: StoryFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Story ID lookup. A missing type throws IllegalArgumentException before any request is
        // built.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findStorySnippets(filter: StoryFilterQuery): PageableRequest<StorySnippet> {
        return findStorySnippets(filter, null)
    }

    override fun findStorySnippets(filter: StoryFilterQuery, cachingOptions: CachingOptions?): PageableRequest<StorySnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadStorySnippets(idList, cachingOptions) }, { page, pageSize -> findStoryIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTaskIds(filter: TaskFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTaskIds(filter, null)
    }

    override fun findTaskIds(filter: TaskFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Task ID lookup via filterIdsRequest.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTaskSnippets(filter: TaskFilterQuery): PageableRequest<TaskSnippet> {
        return findTaskSnippets(filter, null)
    }

    override fun findTaskSnippets(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TaskSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTaskSnippets(idList, cachingOptions) }, { page, pageSize -> findTaskIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTasks(filter: TaskFilterQuery): PageableRequest<Task> {
        return findTasks(filter, null)
    }

    override fun findTasks(filter: TaskFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Task> {
        // Detailed tasks per page of IDs.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTasks(idList, cachingOptions) }, { page, pageSize -> findTaskIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTeamActivities(filter: TeamActivityFilterQuery): PageableRequest<TeamActivity> {
        return findTeamActivities(filter, null)
    }

    override fun findTeamActivities(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivity> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTeamActivities(idList, cachingOptions) }, { page, pageSize -> findTeamActivityIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTeamActivityIds(filter: TeamActivityFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTeamActivityIds(filter, null)
    }

    override fun findTeamActivityIds(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Team activity ID lookup through the shared chain.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTeamActivitySnippets(filter: TeamActivityFilterQuery): PageableRequest<TeamActivitySnippet> {
        return findTeamActivitySnippets(filter, null)
    }

    override fun findTeamActivitySnippets(filter: TeamActivityFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TeamActivitySnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTeamActivitySnippets(idList, cachingOptions) }, { page, pageSize -> findTeamActivityIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTourIds(filter: TourFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findTourIds(filter, null)
    }

    override fun findTourIds(filter: TourFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Tour ID lookup. Tour queries go through the same default-value and location preparation
        // as every other type.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findTourSnippets(filter: TourFilterQuery): PageableRequest<TourSnippet> {
        return findTourSnippets(filter, null)
    }

    override fun findTourSnippets(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<TourSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTourSnippets(idList, cachingOptions) }, { page, pageSize -> findTourIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findTours(filter: TourFilterQuery): PageableRequest<Tour> {
        return findTours(filter, null)
    }

    override fun findTours(filter: TourFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        // Tours pager. Each page triggers a settings load, query preparation, an ID search and a
        // loadTours call, in that order.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadTours(idList, cachingOptions) }, { page, pageSize -> findTourIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findWebcamIds(filter: WebcamFilterQuery): BaseRequest<SearchIdListAnswer> {
        return findWebcamIds(filter, null)
    }

    override fun findWebcamIds(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> {
        // Webcam ID lookup via filterIdsRequest.
        return filterIdsRequest(filter, cachingOptions)
    }

    override fun findWebcamSnippets(filter: WebcamFilterQuery): PageableRequest<WebcamSnippet> {
        return findWebcamSnippets(filter, null)
    }

    override fun findWebcamSnippets(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet> {
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadWebcamSnippets(idList, cachingOptions) }, { page, pageSize -> findWebcamIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun findWebcams(filter: WebcamFilterQuery): PageableRequest<Webcam> {
        return findWebcams(filter, null)
    }

    override fun findWebcams(filter: WebcamFilterQuery, cachingOptions: CachingOptions?): PageableRequest<Webcam> {
        // Detailed webcams per page of IDs. It is the last of the typed pagers, all of which share
        // one pattern.
        return RequestFactory.createChainedPagerRequest(filter.count, { idList -> contentsModule.loadWebcams(idList, cachingOptions) }, { page, pageSize -> findWebcamIds(filter.newBlockQuery(page, pageSize), cachingOptions) })
    }

    override fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String): BaseRequest<List<FilterSetting>> {
        // The shorter overloads pass null for whatever they omit. A null quantity format becomes
        // METRIC, and null caching options become filterSettingsDefaultCachingOptions in the
        // four-argument version.
        return loadActivityScaleFilterSettings(type, categoryId, null, null)
    }

    override fun loadFilterSettings(type: FilterType, categoryId: String?): BaseRequest<List<FilterSetting>> {
        // Settings for the type as a whole when categoryId is null, otherwise for that category.
        return loadFilterSettings(type, categoryId, null, null)
    }

    override fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>> {
        return loadActivityScaleFilterSettings(type, categoryId, quantityFormat, null)
    }

    override fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: FilterQuery.QuantityFormat?): BaseRequest<List<FilterSetting>> {
        return loadFilterSettings(type, categoryId, quantityFormat, null)
    }

    override fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>> {
        return loadActivityScaleFilterSettings(type, categoryId, null, cachingOptions)
    }

    override fun loadFilterSettings(type: FilterType, categoryId: String?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>> {
        return loadFilterSettings(type, categoryId, null, cachingOptions)
    }

    /**
     * Loads activity-scale settings, where the category is mandatory. The tag includes
     * "activityscale" so that, for the same class, base path, type and category, these entries
     * stay separate from plain settings. With category "123", the tag ends
     * ":123:activityscale:params". The quantity format is not part of the tag.
     */
    override fun loadActivityScaleFilterSettings(type: FilterType, categoryId: String, quantityFormat: FilterQuery.QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>> {
        checkAndLogInvalidType(type)

        // Caller options win when given; the fallback applies only to null.
        val cachingOptionsToUse = cachingOptions ?: filterSettingsDefaultCachingOptions()

        // The tag set here is applied through a builder made from the chosen options. Because it
        // starts with javaClass.name, a subclass produces different tags from FilterApi itself.
        val finalCachingOptions = cachingOptionsToUse.newBuilder()
            .tag("${javaClass.name}:${basePath.value}:${type.rawValue}:$categoryId:activityscale:params")
            .build()

        return createBaseRequest(
            createActivityScaleFilterSettingsRequest(type, categoryId, quantityFormat ?: FilterQuery.QuantityFormat.METRIC),
            object : TypeReference<List<FilterSetting>>() {},
            finalCachingOptions
        )
    }

    /**
     * Shared by filterIdsRequest and the public overloads. A null categoryId becomes an empty tag
     * segment, so the tag ends "::params", and no category query parameter is sent.
     */
    override fun loadFilterSettings(type: FilterType, categoryId: String?, quantityFormat: FilterQuery.QuantityFormat?, cachingOptions: CachingOptions?): BaseRequest<List<FilterSetting>> {
        checkAndLogInvalidType(type)

        // A caller passing null still gets cached settings through the 86400 maxStale fallback.
        val cachingOptionsToUse = cachingOptions ?: filterSettingsDefaultCachingOptions()

        val finalCachingOptions = cachingOptionsToUse.newBuilder()
            .tag("${javaClass.name}:${basePath.value}:${type.rawValue}:${categoryId ?: ""}:params")
            .build()

        // The quantity format defaults to METRIC when null before the URL is built.
        return createBaseRequest(
            createFilterSettingsRequest(type, categoryId, quantityFormat ?: FilterQuery.QuantityFormat.METRIC),
            object : TypeReference<List<FilterSetting>>() {},
            finalCachingOptions
        )
    }

}
