package app.routing.split

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.extensions.indexOfSegment
import app.extensions.segmentMetaBuilder
import app.settings.RoutePlannerSettings
import app.ui.fragments.SnippetFactory
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The route planner's view model: holds the planned tour (a plan of the given repository), routes
 * the legs between its way points with the routing module and the planner settings, edits the
 * segments and stores every change in the repository. Shared through the activity by the planner
 * screens and MainActivity's exit check.
 */
class IdFormatter(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    private val locationDataCache = LocationDataCache(application)
    private val tour = MutableLiveData<Tour>()
    private var repository: Repository<Tour>? = null
    private var loadedId: String? = null
    private var stored = false
    private val addPointLock = Mutex()
    // Until the routing tree loads (or when it can't), the plan keeps the category a new tour gets, with the default routing.
    private var routingCategory: CategoryTree = CategoryTree.builder().id(ToursRepository.DEFAULT_CATEGORY_ID).title("")
        .ooiType(OoiType.TOUR).routing(RoutingModule.DEFAULT_ROUTING).build()

    init {
        oax.routing().loadTree(OoiType.TOUR).async { tree -> tree?.let { findRoutingCategory(it) }?.let { routingCategory = it } }
        locationDataCache.setAddressListener { tour.value?.let { publish(it, it.path ?: TourPath.builder().build()) } }
        locationDataCache.setAltitudeListener { tour.value?.let { publish(it, it.path ?: TourPath.builder().build()) } }
    }

    private fun findRoutingCategory(tree: CategoryTree): CategoryTree? =
        if (tree.routing?.categoryName == RoutingModule.DEFAULT_ROUTING.categoryName) tree
        else tree.categories?.firstNotNullOfOrNull { findRoutingCategory(it) }

    /** Loads the plan [ooiId] of [type] (a new plan when null); the same plan stays loaded for every caller. */
    fun loadTour(ooiId: String?, type: Repository.Type): LiveData<Tour> {
        if (tour.value != null && (ooiId == null || ooiId == loadedId || ooiId == tour.value?.id)) return tour
        @Suppress("UNCHECKED_CAST")
        val repo = RepositoryManager.instance(getApplication()).getRepositoryByType(type) as Repository<Tour>
        repository = repo
        loadedId = ooiId
        if (ooiId == null) {
            stored = false
            tour.value = repo.newItem(null)
        } else {
            stored = true
            repo.load(ooiId).async { loaded -> if (loaded != null && loadedId == ooiId) tour.value = loaded }
        }
        return tour
    }

    /** The way points of the plan as snippets, in path order. */
    fun currentSegments(): List<OoiSnippet> =
        segments().mapIndexedNotNull { index, segment -> SnippetFactory.segmentSnippet(getApplication(), index, segment) }

    /** Whether leaving the app asks first: only while a plan with way points is open. */
    fun isExitConfirmationEnabled(): Boolean = segments().isNotEmpty()

    /** Adds a way point at the end of the plan, routed from the last one. */
    fun addPoint(point: ApiLocation) {
        resolve(point)
        viewModelScope.launch {
            addPointLock.withLock {
                val last = segments().lastOrNull()?.point
                if (last == null) {
                    update(listOf(pointSegment(point, null)))
                    return@withLock
                }
                val added = leg(last, point, null)
                update(segments() + added)
            }
        }
    }

    fun resetTrack() = update(emptyList())

    /** Turns the plan around: the last way point becomes the start. */
    fun reverseTrack() {
        val current = segments()
        if (current.size < 2) return
        update(listOf(pointSegment(current.last().point, current.last().meta)) + backwards(current))
    }

    /** Goes back to the start along the same way. */
    fun sameWayBack() {
        val current = segments()
        if (current.size < 2) return
        update(current + backwards(current))
    }

    /** Routes from the last way point back to the first. */
    fun closeLoop() {
        val current = segments()
        val first = current.firstOrNull()?.point ?: return
        val last = current.last().point ?: return
        if (current.size < 2 || first == last) return
        viewModelScope.launch { update(segments() + leg(last, first, current.first().meta)) }
    }

    /** Moves the way point at [from] to [to] and routes the legs around both places again. */
    fun moveSegment(from: Int, to: Int) {
        val current = segments()
        if (from == to || from !in current.indices || to !in current.indices) return
        val order = current.toMutableList().apply { add(to, removeAt(from)) }
        viewModelScope.launch { update(reroute(current, order)) }
    }

    /** Removes the way point [segmentId], joining its neighbours by a new leg. */
    fun deleteSegment(segmentId: String) {
        val current = segments()
        val index = tour.value?.path?.indexOfSegment(segmentId) ?: return
        if (index !in current.indices) return
        viewModelScope.launch { update(reroute(current, current.filterIndexed { i, _ -> i != index })) }
    }

    /** Appends the tracks of the GPX file at [uri] to the plan. */
    fun importGpx(uri: Uri) {
        RepositoryManager.instance(getApplication()).routes.importGPXTrack(uri, false).async { import ->
            val imported = import?.data?.path?.segments.orEmpty().map { segment ->
                segment.newBuilder().meta(
                    segment.meta.segmentMetaBuilder().inputType(InputType.GPX)
                        .point(segment.point ?: segment.main.joinedCoordinates().lastOrNull()).build()
                ).build()
            }
            if (imported.isNotEmpty()) update(segments() + imported)
        }
    }

    private fun segments(): List<Segment> = tour.value?.path?.segments.orEmpty()

    /** The way points of [order] joined by legs; legs between the same neighbours as in [current] are kept. */
    private suspend fun reroute(current: List<Segment>, order: List<Segment>): List<Segment> {
        val result = mutableListOf<Segment>()
        order.forEachIndexed { i, segment ->
            val previous = order.getOrNull(i - 1)
            val before = current.indexOf(segment) - 1
            result += when {
                previous == null -> pointSegment(segment.point, segment.meta)
                before >= 0 && current[before] == previous -> segment
                else -> leg(previous.point ?: return@forEachIndexed, segment.point ?: return@forEachIndexed, segment.meta)
            }
        }
        return result
    }

    /** The legs of [segments] walked backwards, each ending at the way point it started from. */
    private fun backwards(segments: List<Segment>): List<Segment> =
        (segments.size - 1 downTo 1).map { i ->
            val target = segments[i - 1]
            segments[i].reversed().newBuilder().meta(target.meta.segmentMetaBuilder().point(target.point).build()).build()
        }

    private fun pointSegment(point: ApiLocation?, meta: Segment.Meta?): Segment =
        Segment.builder()
            .from(LineString.builder().coordinates(listOfNotNull(point)).build())
            .meta(meta.segmentMetaBuilder().point(point).inputType(meta?.inputType ?: InputType.MANUAL).build())
            .build()

    /** A leg from [from] to [to], routed with the plan's routing category and the planner settings; a straight line when no route is found. */
    private suspend fun leg(from: ApiLocation, to: ApiLocation, meta: Segment.Meta?): Segment {
        val routing = routingCategory.routing ?: RoutingModule.DEFAULT_ROUTING
        val query = RoutingQuery.builder()
            .from(from)
            .to(to)
            .profile(routing.routingProfile)
            .speed(routing.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default)
            .ignored(RoutePlannerSettings(getApplication()).ignoredOptions)
            .build()
        val route = oax.routing().loadRoutes(listOf(RoutingModule.RoutingSource.OSM), query).async()?.routes?.firstOrNull()
        val builder = if (route != null) Segment.builder().from(route)
        else Segment.builder().from(LineString.builder().coordinates(listOf(from, to)).build())
        return builder.meta(
            meta.segmentMetaBuilder().point(to).inputType(if (route != null) InputType.ROUTING else InputType.MANUAL)
                .routing(routing.let { com.zendelix.sdk.objects.geojson.edit.Routing.builder().categoryName(it.categoryName).speed(it.speed?.default).build() })
                .build()
        ).build()
    }

    private fun resolve(point: ApiLocation) {
        locationDataCache.resolveLocation(point, oax, allowGeocoderUpdate = true, allowAltitudeUpdate = true)
    }

    private fun update(segments: List<Segment>) {
        val current = tour.value ?: return
        publish(current, (current.path?.newBuilder() ?: TourPath.builder()).segments(segments).build())
        store()
    }

    private fun publish(current: Tour, path: TourPath) {
        tour.value = TourPathEditor.rebuildTour(getApplication(), current, path, locationDataCache, routingCategory)
    }

    private fun store() {
        val plan = tour.value ?: return
        val repo = repository ?: return
        if (stored) repo.update(plan)?.async { } else if (plan.path?.segments?.isNotEmpty() == true) {
            stored = true
            repo.create(plan)?.async { saved -> if (saved != null) loadedId = saved.id }
        }
    }
}
