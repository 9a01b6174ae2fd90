/*
 * Caches one LiveData per kind of filter data (content types, search settings, main and additional
 * filter settings, category tree), creating and registering each lazily and reusing it while its
 * inputs match, otherwise unregistering the old one and building a new one. The current
 * FilterSource is derived from a data source passed to setSource and decides whether settings are
 * loaded through the online filter API or through the RepositoryManager; it also owns a mutable
 * FilterQueryX.Builder that callers edit. Because the cached search and filter LiveData compare
 * their stored source with the current one, setSource should be called before the getters.
 * onCleared releases every registration that was created.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.CategoryFilterType
import app.occupancy.DataSource2 as DataSource
import app.occupancy.DataSource2.DataSourceType
import app.occupancy.FilterQuerySource
import app.occupancy.RepositoryQuerySource
import app.ui.fragments.Logger
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.transform
import app.extensions.supportsDifferentOoiTypes

class FilterViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypes: BroadcastLiveData<List<ContentType>>? = null

    var categoryTree: CategoryFilterType? = null

    private var searchSettings: SearchLiveData? = null

    var mainFilterSettings: MainFilterLiveData? = null

    var additionalFilterSettings: AdditionalFilterLiveData? = null

    /**
     * Starts as create(null), which yields an OoiFilterSource over an empty FilterQueryX, so the
     * getters work even if setSource is never called.
     */
    private var source: FilterSource = FilterSource.create(null)

    /**
     * Safe calls skip LiveData that were never requested; each created one is unregistered exactly
     * once here.
     */
    override fun onCleared() {
        super.onCleared()

        contentTypes?.unregister()
        categoryTree?.unregister()
        searchSettings?.unregister()
        mainFilterSettings?.unregister()
        additionalFilterSettings?.unregister()
    }

    /**
     * Built on first call and then kept for the view model's lifetime, since content types take no
     * parameters and are never rebuilt.
     */
    fun getContentTypes(): LiveData<List<ContentType>> {
        if (contentTypes != null) {
            return contentTypes!!
        }

        contentTypes = ContentTypesLiveData(getApplication())
        contentTypes?.register()

        return contentTypes!!
    }

    fun getSource(): FilterSource {
        return source
    }

    /**
     * A new FilterSource is created on every call, even for the same data source. FilterSource
     * does not override equals, so cached settings LiveData will no longer match and are rebuilt
     * on their next request. Edits made to the previous source's builder are discarded.
     */
    fun setSource(ooiDataSource: DataSource?) {
        source = FilterSource.create(ooiDataSource)
    }

    fun getSearchSettings(): LiveData<List<SearchSetting>> {
        // Reuse needs the same FilterSource instance (reference equality); any setSource call in
        // between forces a reload.
        if (searchSettings != null && searchSettings?.filter == source) {
            return searchSettings!!
        }

        // The old instance is unregistered before the field is overwritten, so its registration is
        // not left behind once the reference is lost.
        if (searchSettings != null) {
            searchSettings?.unregister()
        }

        searchSettings = SearchLiveData(getApplication(), source)
        searchSettings?.register()

        return searchSettings!!
    }

    fun getMainFilterSettings(
        filterType: FilterType,
        category: String?,
        quantityFormat: QuantityFormat
    ): LiveData<List<FilterSetting>> {
        // The cache key is source, filterType and category only; a call that differs only in
        // quantityFormat returns the existing LiveData, which keeps the format it was built with.
        if (mainFilterSettings != null && mainFilterSettings?.filter == source
            && mainFilterSettings?.type == filterType && mainFilterSettings?.category == category) {
            return mainFilterSettings!!
        }

        if (mainFilterSettings != null) {
            mainFilterSettings?.unregister()
        }

        mainFilterSettings = MainFilterLiveData(
            getApplication(),
            source,
            filterType,
            category,
            quantityFormat
        )
        mainFilterSettings?.register()

        return mainFilterSettings!!
    }

    fun getCategoryTree(ooiType: OoiType): LiveData<CategoryTree?> {
        // The key here is the category types derived from ooiType, not the source, so switching
        // sources does not rebuild the tree if the OoiType maps to the same types.
        val categoryTypes = CategoryFilterType.from(ooiType)
        if (categoryTree != null
            && categoryTree?.categoryTypes == categoryTypes
        ) {
            return categoryTree!!
        }

        if (categoryTree != null) {
            categoryTree?.unregister()
        }

        // includeNoTree = true is passed on every rebuild; the tree's value is nullable in the
        // returned LiveData type.
        categoryTree = CategoryFilterType(getApplication(), categoryTypes, includeNoTree = true)
        categoryTree?.register()

        return categoryTree!!
    }

    fun getAdditionalFilterSettings(
        filterType: FilterType,
        category: String,
        quantityFormat: QuantityFormat
    ): LiveData<List<FilterSetting>> {
        // Same keying as the main filter settings: quantityFormat is not compared, and category is
        // non-null here.
        if (additionalFilterSettings != null && additionalFilterSettings?.filter == source
            && additionalFilterSettings?.type == filterType && additionalFilterSettings?.category == category) {
            return additionalFilterSettings!!
        }

        if (additionalFilterSettings != null) {
            additionalFilterSettings?.unregister()
        }

        additionalFilterSettings = AdditionalFilterLiveData(
            getApplication(),
            source,
            filterType,
            category,
            quantityFormat
        )
        additionalFilterSettings?.register()

        return additionalFilterSettings!!
    }

    class ContentTypesLiveData(application: Application) :
        BroadcastLiveData<List<ContentType>>(application) {

        override fun refreshData() {
            // The async result is passed straight to setValue, so a null list from the request
            // becomes the LiveData value.
            oax.project().contentTypes().async { contentTypes: List<ContentType>? ->
                setValue(
                    contentTypes
                )
            }
        }
    }

    /**
     * Handles online and offline filters
     */
    abstract class FilterSource(val dataSource: DataSource) {

        /**
         * Mutable query state that subclasses seed from their wrapped data source; buildQuery
         * reads it, and the ooiType setter writes to it.
         */
        abstract var builder: FilterQueryX.Builder

        abstract val isOnline: Boolean

        abstract var ooiType: OoiType?

        abstract fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>>

        abstract fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>>

        abstract fun loadActivityFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>>

        fun resetBuilder() {
            // Builds the current query and starts a fresh builder that carries over only types,
            // query text, bounding box and regions; any other criteria set on the old builder are
            // dropped.
            val query = buildQuery()
            builder = FilterQueryX.builder()
                .types(query.types)
                .query(query.query)
                .boundingBox(query.boundingBox)
                .regions(query.regions)
        }

        fun getConfiguredDataSource(): DataSource {
            // The new data source reflects the current builder state, while paging (count and
            // startIndex) is copied from the data source this FilterSource was created with.
            val newDataSource = createDataSource()
            newDataSource.count = dataSource.count
            newDataSource.startIndex = dataSource.startIndex
            return newDataSource
        }

        abstract fun createDataSource(): DataSource

        abstract fun buildQuery(): FilterQueryX

        companion object Factory {

            fun create(ooiDataSource: DataSource?): FilterSource {
                // Dispatch uses the type tag, and the casts assume FILTER sources are
                // FilterQuerySource and REPOSITORY_QUERY sources are RepositoryQuerySource. A null
                // source or any other type falls back to an online source over an empty query.
                return when (ooiDataSource?.type) {
                    DataSourceType.FILTER -> OoiFilterSource(ooiDataSource as FilterQuerySource)
                    DataSourceType.REPOSITORY_QUERY -> RepositoryFilterSource(ooiDataSource as RepositoryQuerySource)
                    else -> OoiFilterSource(
                        FilterQuerySource(
                            FilterQueryX.builder().build()
                        )
                    )
                }
            }
        }
    }

    /**
     * Wraps a [FilterQuerySource]
     */
    class OoiFilterSource(filterSource: FilterQuerySource) :
        FilterSource(filterSource) {

        /**
         * Starts from the wrapped source's filter query, so existing criteria are preserved until
         * changed or reset.
         */
        override var builder: FilterQueryX.Builder = filterSource.filterQuery.newBuilder()

        override val isOnline: Boolean
            get() = true

        /**
         * Only a single-type query yields an OoiType; for example types [X] gives X.asOoiType(),
         * while zero or two types give null. buildQuery is called twice, so the builder is built
         * once for the check and once for the value.
         */
        override var ooiType: OoiType?
            get() {
                val types = buildQuery().types
                return if (types != null && types.size == 1) {
                    buildQuery().types?.firstOrNull()?.asOoiType()
                } else null
            }
            set(type) {
                // A null type is passed through as null to builder.type rather than being skipped.
                builder.type(type?.let { SearchType.from(it) })
            }

        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            return oa.search().loadSearchSettings()
        }

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>> {
            return oa.filterX().loadFilterSettings(filterType, category, quantityFormat)
        }

        override fun loadActivityFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>> {
            // Activity filters use the scale-specific endpoint; the main settings use
            // loadFilterSettings on the same filterX API.
            return oa.filterX()
                .loadActivityScaleFilterSettings(filterType, category, quantityFormat)
        }

        override fun createDataSource(): DataSource {
            // The resulting FilterQuerySource holds a snapshot of the builder as built at call
            // time.
            return FilterQuerySource(buildQuery())
        }

        override fun buildQuery(): FilterQueryX {
            return builder.build()
        }
    }

    /**
     * Wraps a [RepositoryQuerySource]
     */
    class RepositoryFilterSource(filterSource: RepositoryQuerySource) :
        FilterSource(filterSource) {

        /**
         * Seeded from the filter query embedded in the repository query.
         */
        override var builder: FilterQueryX.Builder = filterSource.query.mFilterQuery.newBuilder()

        override val isOnline: Boolean
            get() = repositoryDataSource.query.supportsDifferentOoiTypes()

        override var ooiType: OoiType?
            get() {
                // Most repository types fix the OoiType. MY_MAP and PURCHASES can hold mixed
                // content, so they fall back to the builder's single type with the same rule as
                // OoiFilterSource; unlisted types give null.
                return when (repositoryDataSource.query.type) {
                    Repository.Type.COMMENTS -> OoiType.COMMENT
                    Repository.Type.IMAGES -> OoiType.IMAGE
                    Repository.Type.USER_PROFILE, Repository.Type.BUDDY_BEACON -> OoiType.USER
                    Repository.Type.CHALLENGES -> OoiType.CHALLENGE
                    Repository.Type.BASKETS, Repository.Type.FOREIGN_BASKETS, Repository.Type.STARRED_BASKETS -> OoiType.BASKET
                    Repository.Type.CONDITIONS, Repository.Type.FOREIGN_CONDITIONS -> OoiType.CONDITION
                    Repository.Type.ROUTES, Repository.Type.FOREIGN_ROUTES, Repository.Type.PLANS -> OoiType.TOUR
                    Repository.Type.TRACKS, Repository.Type.FOREIGN_TRACKS -> OoiType.TRACK
                    Repository.Type.POIS, Repository.Type.FOREIGN_POIS -> OoiType.POI
                    Repository.Type.FACILITIES, Repository.Type.FOREIGN_FACILITIES -> OoiType.FACILITY
                    Repository.Type.GASTRONOMIES, Repository.Type.FOREIGN_GASTRONOMIES -> OoiType.GASTRONOMY
                    Repository.Type.TASKS, Repository.Type.FOREIGN_TASKS -> OoiType.TASK
                    Repository.Type.MY_MAP, Repository.Type.PURCHASES -> {
                        val types = buildQuery().types
                        if (types != null && types.size == 1) {
                            buildQuery().types?.firstOrNull()?.asOoiType()
                        } else null
                    }
                    else -> null
                }
            }
            set(type) {
                // Only MY_MAP and PURCHASES accept a type change; for all other repository types
                // the assignment is silently ignored because their OoiType comes from the
                // repository type.
                when (repositoryDataSource.query.type) {
                    Repository.Type.MY_MAP, Repository.Type.PURCHASES -> {
                        builder.type(type?.let { SearchType.from(it) })
                        return
                    }
                    else -> {}
                }
            }

        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> {
            // The repository returns a plain FilterSetting list, which is wrapped into a single
            // ALL SearchSetting so it matches the SearchSetting shape the online path returns.
            return RepositoryManager.instance(oa.context)
                .loadFilterSettings(repositoryDataSource.query).transform { filters ->
                    return@transform wrapSearchSettings(filters)
                }
        }

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>> {
            // filterType, category and quantityFormat are ignored; the request is the same
            // repository filter load used for search settings, without the wrapping.
            return RepositoryManager.instance(oa.context).loadFilterSettings(
                repositoryDataSource.query
            )
        }

        override fun loadActivityFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String,
            quantityFormat: QuantityFormat
        ): BaseRequest<List<FilterSetting>> {
            // Returns an already-completed request with an empty list, so AdditionalFilterLiveData
            // receives no settings for repository sources.
            return RequestFactory.createResultRequest(emptyList<FilterSetting>())
        }

        override fun createDataSource(): DataSource {
            // Copies the repository query and replaces only its filter query with the current
            // builder state.
            return RepositoryQuerySource(
                repositoryDataSource.query.newBuilder().filterQuery(buildQuery()).build()
            )
        }

        override fun buildQuery(): FilterQueryX {
            return builder.build()
        }

        /**
         * The cast holds because the only constructor takes a RepositoryQuerySource and passes it
         * as dataSource.
         */
        val repositoryDataSource: RepositoryQuerySource
            get() = dataSource as RepositoryQuerySource

        companion object {
            /** Wraps the [FilterSetting]s into a single [SearchSetting] of type ALL */
            private fun wrapSearchSettings(filters: List<FilterSetting>)
            : List<SearchSetting> {
                return listOf(
                    SearchSetting.builder()
                        .type(SearchSetting.Type.ALL)
                        .filterSettings(filters)
                        .build()
                )
            }
        }
    }

    /**
     * filter is exposed so getSearchSettings can check whether this instance still belongs to the
     * current source.
     */
    class SearchLiveData(
        application: Application,
        val filter: FilterSource
    ) : BroadcastLiveData<List<SearchSetting>>(application, null) {

        override fun refreshData() {
            filter.loadSearchSettings(oax).async { searchSettings: List<SearchSetting>? ->
                setValue(searchSettings)
            }
        }
    }

    class AdditionalFilterLiveData(
        application: Application,
        val filter: FilterSource,
        val type: FilterType,
        val category: String,
        private val quantityFormat: QuantityFormat
    ) : BroadcastLiveData<List<FilterSetting>>(application, null) {

        override fun refreshData() {
            Logger.log(
                FilterViewModel::class.java.simpleName,
                "Reloading additional filter settings for ${type.rawValue} with catId $category"
            )

            // Delegates to the source, which for repository sources yields an empty list and for
            // online sources calls the activity scale endpoint.
            filter.loadActivityFilterSettings(oax, type, category, quantityFormat)
                .async { settings: List<FilterSetting>? -> setValue(settings) }
        }
    }

    class MainFilterLiveData(
        application: Application,
        val filter: FilterSource,
        val type: FilterType,
        val category: String?,
        private val quantityFormat: QuantityFormat
    ) : BroadcastLiveData<List<FilterSetting>>(application, null) {

        override fun refreshData() {
            Logger.log(
                FilterViewModel::class.java.simpleName,
                "Reloading main filter settings for ${type.rawValue} with catId $category"
            )

            // The value is replaced on each refresh; a null result from the request is stored as
            // null.
            filter.loadFilterSettings(oax, type, category, quantityFormat)
                .async { settings: List<FilterSetting>? -> setValue(settings) }
        }
    }
}
