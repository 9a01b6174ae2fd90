/*
 * Lets the user crop a track to a start and end fraction of its length and saves the cut. When
 * loadTrack delivers a track, onTrackLoaded puts back the uncut original path if the track was cut
 * before, keeps it in track, and starts loadProfile, which samples sampleCount locations along it
 * in the background into cropLocations. cropTrack maps the two fractions onto those samples,
 * splits the track at them with TourPathEditor, removes the segments outside, computes cut times,
 * and pushes the result through updateCurrentTrack. cropTrack returns early until a profile has
 * been posted, and saveCrop or resetCrop then end or undo the edit.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toMetrics
import app.extensions.indexOfSegment
import app.extensions.observeForeverOnce
import app.extensions.originalPathBuilder
import app.live.OoiEditLiveData
import app.routing.split.LocationDataCache
import app.routing.split.TourPathEditor
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Track
import kotlin.math.roundToInt

class TrackCropViewModel(application: Application) : TrackDetailViewModel(application) {
    val isCropped get() = cropped

    /**
     * The loaded track, with the uncut path put back if it was cut before; cropTrack crops from it
     * each time and resetCrop shows it again.
     */
    var track: Track? = null
        private set

    private val _cropLocations = MutableLiveData<CropProfile>()
    val cropLocations: LiveData<CropProfile> get() = _cropLocations

    /**
     * Time offsets built from the "times" lists of the path features; computeCropTimes and
     * cropTrack set them, and saveCrop writes them into the saved summary.
     */
    var cutStartTime = 0L
    var cutEndTime = 0L
    /**
     * Set by cropTrack for any range other than the full one, and cleared by resetCrop and
     * saveCrop.
     */
    var cropped = false

    /**
     * Samples are taken at fractions n / 1004 for n from 0 to 1004, so a slider fraction p maps to
     * sample index round(p × 1004).
     */
    val sampleCount = 1005

    /**
     * Calls onTrackLoaded through observeForeverOnce on the returned live data, so the crop state
     * is built from the loaded track.
     */
    override fun loadTrack(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<Track> {
        val trackLiveData = super.loadTrack(application, id, fragmentArgs, initialArgs)
        trackLiveData.observeForeverOnce {
            onTrackLoaded(it)
        }
        return trackLiveData
    }

    private fun onTrackLoaded(track: Track?) {
        // A null track leaves track unset, so cropTrack and computeCropTimes return early.
        if (track == null) return

        val originalMeta = track.path?.original?.meta
        val cutStartTime = track.path?.meta?.summary?.cutStartTime
        val cutEndTime = track.path?.meta?.summary?.cutEndTime
        var adjustedTrack: Track = track

        // All three values exist only on a path that was cut before; then its current path is
        // replaced by the original path, which is also kept as original so a later save can
        // rebuild it.
        if (originalMeta != null && cutStartTime != null && cutEndTime != null) {
            // Use the original (uncut) path and its meta as the current path
            track.path?.original?.let {
                val adjustedPath = track.path.newBuilder()
                    .meta(it.meta)
                    .segments(it.segments)
                    .original(it)
                    .build()
                // Metrics are rebuilt from the original path with the old elevation profile, and
                // the old speed metrics are copied over because the rebuild does not carry them.
                val metrics = track.metrics?.elevation?.elevationProfile
                val adjustedMetrics = adjustedPath.toMetrics(metrics, useTrackDistanceAsLength = true)
                    ?.newBuilder()
                    ?.speed(track.metrics.speed)
                    ?.build()

                updateCurrentTrack { builder, current ->
                    applyPathUpdate(adjustedPath, adjustedMetrics, builder, current)
                }

                adjustedTrack = track.newBuilder()
                    .path(adjustedPath)
                    .metrics(adjustedMetrics)
                    .point(adjustedPath.point)
                    .build()
            }
        }

        this.track = adjustedTrack

        val segments = adjustedTrack.path?.segments.orEmpty()
        // Starting from the full duration means a save with no crop stores an end time that covers
        // the whole track.
        this.cutEndTime = calculateDuration(segments)

        // The profile is built off the caller and posted later, so cropTrack does nothing until it
        // arrives.
        loadProfile(adjustedTrack)
    }

    /**
     * Builds the profile from sampleCount calls to findCropLocation, plus a correction factor
     * between the summary length and the summed point-to-point distance.
     */
    private fun buildCropProfile(track: Track): CropProfile {
        val locations = mutableListOf<CropLocation?>()

        var length = 0.0F
        track.path?.segments?.forEach { segment ->
            var previous: ApiLocation? = null
            for (location in segment.main.joinedCoordinates()) {
                length += previous?.distanceTo(location) ?: 0.0F
                previous = location
            }
        }
        val realLength = track.path?.meta?.summary?.length?.toDouble() ?: 0.0
        // For example, a summary length of 1000 and a summed distance of 800 give 1.25; with no
        // coordinates the sum stays 0 and the division yields infinity or NaN.
        val distanceErrorFactor = realLength / length

        for (n in 0 until sampleCount) {
            // Sample 502 gives 502 / 1004 = 0.5, the middle of the track; null entries are kept so
            // the list index always matches the sample index.
            val percentage = n / (sampleCount - 1.0)
            val location = findCropLocation(track, percentage)

            locations += location
        }

        val profile = CropProfile(
            track,
            locations,
            distanceErrorFactor,
        )

        return profile
    }

    private fun postCropProfile(profile: CropProfile) {
        _cropLocations.value = profile
    }

    /**
     * Recomputes metrics from the cut path, using the elevation profile of the track passed in.
     */
    private fun applyCropUpdate(path: TourPath, track: Track, builder: Track.Builder, fallback: Track) {
        builder.point(path.point)
        builder.path(path)
        builder.bbox(path.bbox)

        val metrics = track.metrics?.elevation?.elevationProfile
        builder.metrics(path.toMetrics(metrics, useTrackDistanceAsLength = true))
    }

    /**
     * Uses the metrics passed in unchanged, so onTrackLoaded can add speed data to them first.
     */
    private fun applyPathUpdate(path: TourPath, metrics: Metrics?, builder: Track.Builder, fallback: Track) {
        builder.point(path.point)
        builder.path(path)
        builder.bbox(path.bbox)
        builder.metrics(metrics)
    }

    /**
     * Takes the elevation profile from the original track's live data and calls toMetrics without
     * useTrackDistanceAsLength, so its default applies.
     */
    private fun applySavedPath(path: TourPath, builder: Track.Builder, fallback: Track) {
        builder.path(path)
        builder.point(path.point)
        builder.bbox(path.bbox)

        val metrics = originalTrackLiveData().value?.metrics?.elevation?.elevationProfile
        builder.metrics(path.toMetrics(metrics))
    }

    /**
     * Finds the first coordinate at which the distance walked reaches percentage × metrics length.
     * Whole segments are skipped by their segment length, then the walk adds point-to-point
     * distances. For example, with a length of 1000, 0.3 gives 300; a first segment of length 200
     * is skipped, and the walk through the next segment starts from 200.
     */
    fun findCropLocation(
        track: Track,
        percentage: Double,
    ): CropLocation? {
        val length = track.metrics?.length ?: 0
        // A missing or zero length gives null, so every sample of the profile is null.
        if (length <= 0) return null

        val fraction = percentage * length
        var cumulativeLength = 0.0
        var result: CropLocation? = null

        segments@ for (segment in track.path.segments) {
            if (result != null) break

            if (fraction > cumulativeLength + segment.length) {
                cumulativeLength += segment.length
                continue@segments
            }

            loop@ for (enumeratedLocation in segment.main.joinedCoordinates().withIndex()) {
                // Index 0 has no previous point to measure from, so any result has a
                // locationNumber of at least 1.
                if (enumeratedLocation.index == 0) continue@loop
                if (enumeratedLocation.index <= segment.main.joinedCoordinates().count()) {
                    cumulativeLength += (enumeratedLocation.value.distanceTo(segment.main.joinedCoordinates().elementAt(enumeratedLocation.index - 1))).toDouble()
                } else {
                    break@loop
                }

                if (result == null && cumulativeLength >= fraction) {
                    result = CropLocation(
                        segment.id,
                        enumeratedLocation.value,
                        enumeratedLocation.index,
                    )
                    break@segments
                }
            }
        }

        // Null when the walk never reaches the target distance, for example when the summed
        // distances fall short of the metrics length.
        return result
    }

    /**
     * Works out the start and end timestamps of a cut from each feature's "times" list, indexed by
     * the crop location's locationNumber. If any feature's list is not exactly as long as its
     * coordinates, it falls back to scaling the total duration by the fractions.
     */
    private fun computeCropTimes(startLocation: CropLocation?, endLocation: CropLocation?, percentStartTime: Double, percentEndTime: Double): Pair<Long, Long>? {
        val track = this.track ?: return null

        cutStartTime = 0L
        cutEndTime = 0L

        var timestampStart = 0L
        var timestampEnd = 0L

        var success = true

        loop@ for (segment in track.path.segments) {
            if (!success) break

            for (feature in segment.main.features) {
                val times = feature.properties?.path("times")
                    ?.mapNotNull { it.asLong() }
                    .orEmpty()

                if (times.count() != feature.joinedCoordinates().size) {
                    success = false
                    break@loop
                }

                // In a segment that holds neither cut, the whole time span of the feature is added
                // to cutStartTime.
                if (startLocation?.segmentId != segment.id && endLocation?.segmentId != segment.id) {
                    cutStartTime += times.elementAt(times.count() - 1) - times.elementAt(0)
                    continue
                }

                if (startLocation != null && startLocation.segmentId == segment.id) {
                    if (times.count() > startLocation.locationNumber) {
                        timestampStart = times.elementAt(startLocation.locationNumber)
                        // A zero time counts as missing, so the next non-zero time after the cut
                        // point is used instead.
                        if (timestampStart == 0L) {
                            for (n in startLocation.locationNumber + 1 until times.count()) {
                                if (times.elementAt(n) != 0L) {
                                    timestampStart = times.elementAt(n)
                                    break
                                }
                            }
                        }
                        cutStartTime += timestampStart - (times.firstOrNull() ?: 0L)
                    }
                }

                if (endLocation != null && endLocation.segmentId == segment.id) {
                    if (times.count() > endLocation.locationNumber) {
                        timestampEnd = times.elementAt(endLocation.locationNumber)
                        if (timestampEnd == 0L) {
                            for (n in endLocation.locationNumber + 1 until times.count()) {
                                if (times.elementAt(n) != 0L) {
                                    timestampEnd = times.elementAt(n)
                                    break
                                }
                            }
                        }
                        cutEndTime += timestampEnd - (times.firstOrNull() ?: 0L)
                    }
                }

                // With no start cut, the first time of the whole path is used, and with no end cut
                // the last time, so the pair still spans the kept part.
                if (timestampStart == 0L) {
                    val firstRawTrackSegment = track.path.segments.firstOrNull()?.main?.features?.firstOrNull()
                    val timesFirstRawTrack = firstRawTrackSegment?.properties?.path("times")?.mapNotNull { it.asLong() }
                    timestampStart = timesFirstRawTrack?.firstOrNull() ?: 0L
                }
                if (timestampEnd == 0L) {
                    val lastRawTrackSegment = track.path.segments.lastOrNull()?.main?.features?.lastOrNull()
                    val timesLastRawTrack = lastRawTrackSegment?.properties?.path("times")?.mapNotNull { it.asLong() }
                    timestampEnd = timesLastRawTrack?.lastOrNull() ?: 0L
                }
            }
        }

        if (!success) {
            val totalDuration = calculateDuration(track.path.segments)

            // For example, a total duration of 3600 and a start fraction of 0.25 give a start time
            // of 900.
            timestampStart = (totalDuration * percentStartTime).toLong()
            cutStartTime = timestampStart
            timestampEnd = (totalDuration * percentEndTime).toLong()
            cutEndTime = timestampEnd
        }

        if (cutEndTime == 0L) {
            cutEndTime = calculateDuration(track.path.segments)
        }

        // Null means no times could be found; cropTrack then keeps the summary as it was.
        if (timestampStart == 0L && timestampEnd == 0L) {
            return null
        }

        return Pair(timestampStart, timestampEnd)
    }

    /**
     * Gives the last time of the last feature minus the first time of the first feature. When a
     * "times" list is not as long as its coordinates, it still uses the lists unless either is
     * empty, in which case it gives 0.
     */
    private fun calculateDuration(segments: List<Segment>): Long {
        if (segments.isEmpty())
            return 0

        val firstSegment = segments.firstOrNull()
        val firstFeature = firstSegment?.main?.features?.firstOrNull()
        if (firstFeature == null) return 0

        val lastSegment = segments.lastOrNull()
        val lastFeature = lastSegment?.main?.features?.lastOrNull()
        if (lastFeature == null) return 0

        val timesFirst = firstFeature.properties?.path("times")?.mapNotNull { it.asLong() }.orEmpty()
        val timesLast = lastFeature.properties?.path("times")?.mapNotNull { it.asLong() }.orEmpty()

        if (timesFirst.count() != firstFeature.joinedCoordinates().size || timesLast.count() != lastFeature.joinedCoordinates().size) {
            if (timesLast.lastOrNull() == null || timesFirst.lastOrNull() == null) {
                return 0L
            }
        }

        return timesLast.last() - timesFirst.first()
    }

    fun cropTrack(percentageStartTime: Double, percentageEndTime: Double) {
        val unchangedTrack = this.track ?: return
        if (unchangedTrack.path?.meta?.summary == null) return
        val cropProfile = _cropLocations.value ?: return

        val locations = cropProfile.cropLocations
        // A fraction of 0.25 gives position round(251.0) = 251.
        val positionStart = (percentageStartTime * (this.sampleCount - 1)).roundToInt()
        val positionEnd = (percentageEndTime * (this.sampleCount - 1)).roundToInt()

        if (percentageStartTime < 0) return
        if (percentageStartTime > percentageEndTime) return
        if (percentageEndTime > 1.0) return
        if (positionStart > locations.size) return
        if (positionEnd > locations.size) return

        // The full range resets the times to the whole track and leaves the current track as it
        // is.
        if (positionStart == 0 && positionEnd == this.sampleCount - 1) {
            cutStartTime = 0L
            cutEndTime = calculateDuration(unchangedTrack.path.segments)
            return
        }

        cropped = true

        //Null if we do not crop from the beginning or end of the track
        val startLocation = if (positionStart == 0) null else locations.elementAt(positionStart - 1)
        // Both the last position and position 0 mean no end cut.
        val endLocation = if (positionEnd == this.sampleCount - 1 || positionEnd == 0) null else locations.elementAt(positionEnd - 1)

        var segmentIdStart = startLocation?.segmentId
        var segmentIdEnd = endLocation?.segmentId

        val cache = LocationDataCache(getApplication())
        // The track's own average speed is used if it has one, otherwise the routing default
        // speed.
        val averageSpeed = unchangedTrack.metrics?.speed?.average ?: RoutingModule.DEFAULT_ROUTING.speed.default
        var newTrack = unchangedTrack

        //Track will be cut at start
        if (startLocation != null) {
            val segmentId = segmentIdStart ?: startLocation.segmentId

            val categories = CategoryTree.builder()
                .ooiType(OoiType.TRACK)
                .build()

            // If a split fails, the whole crop is dropped and the current track stays as it was.
            newTrack = TourPathEditor.splitTrackSegment(
                newTrack,
                segmentId,
                startLocation.point,
                0.0,
                averageSpeed,
                cache,
                categories,
            ) ?: return
        }

        //Track will be cut at end
        if (endLocation != null) {
            // Splitting at the start shifts the segment positions, so take the id at the shifted position
            if (startLocation != null) {
                val segmentDiff = newTrack.path.segments.count() - unchangedTrack.path.segments.count()
                if (segmentDiff != 0) {
                    val newPosition = unchangedTrack.path.indexOfSegment(endLocation.segmentId) + segmentDiff
                    // Stop without cropping when the shifted index lies beyond the segments of the
                    // split track.
                    if (newPosition >= newTrack.path.segments.count()) return
                    segmentIdEnd = newTrack.path.segments.elementAt(newPosition).id
                }
            }

            val segmentId = segmentIdEnd ?: endLocation.segmentId

            val categories = CategoryTree.builder()
                .ooiType(OoiType.TRACK)
                .build()

            newTrack = TourPathEditor.splitTrackSegment(
                newTrack,
                segmentId,
                endLocation.point,
                0.0,
                averageSpeed,
                cache,
                categories,
            ) ?: return
        }

        // Segments are removed from a builder of the split path, so indices are looked up on
        // newTrack while removals shift the builder's list.
        val builder = newTrack.path.newBuilder()

        var removeAtBeginning = 0

        // Drop the segments up to the start cut and from the end cut on
        if (segmentIdStart != null) {
            // Removes every segment up to and including the one with the start id. For example,
            // index 2 means three removals at index 0.
            val newPosition = newTrack.path.indexOfSegment(segmentIdStart)
            if (newPosition >= 0) {
                repeat(newPosition + 1) {
                    builder.remove(0)
                    removeAtBeginning += 1
                }
            }
        }

        if (segmentIdEnd != null) {
            // The +1 keeps the end segment itself; after a front trim the builder's indices lag
            // the track's indices by the number of segments removed at the front.
            val newPosition = newTrack.path.indexOfSegment(segmentIdEnd) - removeAtBeginning + 1
            if (newPosition >= 0) {
                // For example, with 6 segments, 3 removed at the front and the end segment at
                // index 4, newPosition is 2 and one segment is removed at builder index 2.
                repeat(newTrack.path.segments.count() - removeAtBeginning - newPosition) {
                    builder.remove(newPosition)
                }
            }
        }

        val result = computeCropTimes(
            startLocation,
            endLocation,
            percentageStartTime,
            percentageEndTime,
        )

        if (result != null) {
            val summary = newTrack.path.meta.summary.newBuilder()
                .cutEndTime(result.second)
                .cutStartTime(result.first)
                .length(newTrack.path.meta.summary.length * (cropLocations.value?.distanceErrorFactor ?: 1.0))
                .build()

            builder.meta(newTrack.path.meta.newBuilder().summary(summary).build())
        }

        val cutPath = builder.build()
        // The start point is added to the cut path before it is shown.
        val appendedPath = TourPathEditor.appendStartPoint(cutPath)

        updateCurrentTrack { builder, track ->
            applyCropUpdate(appendedPath, newTrack, builder, track)
        }
    }

    /**
     * Builds the profile in the block step and posts it from the async step that receives the
     * result.
     */
    private fun loadProfile(track: Track) {
        oax().util().block {
            buildCropProfile(track)
        }.async {
            postCropProfile(it)
        }
    }

    /**
     * Shows the stored track again; cutStartTime and cutEndTime keep the values of the last crop.
     */
    fun resetCrop() {
        cropped = false
        trackLiveData().value = track
    }

    fun saveCrop() {
        // The edit is written onto the path of the original track's live data, not onto the
        // cropped track.
        val firstSegmentTrack = originalTrackLiveData().value ?: return
        val firstSegmentTourPath = firstSegmentTrack.path ?: return
        val trackPath = this.track?.path

        if (trackPath != null && trackPath.meta?.summary != null) {
            // The cut times are saved only when the stored path's summary has neither cut time; in
            // every case the screen still closes as saved.
            if (trackPath.meta?.summary?.cutStartTime == null) {
                if (trackPath.meta?.summary?.cutEndTime == null) {
                    // The original path is rebuilt from the stored full path, so a later edit can
                    // start from the uncut track again.
                    val originalSegmentsPath = trackPath.original.originalPathBuilder()
                        .from(trackPath)
                        .build()

                    val croppedMeta = firstSegmentTourPath.meta?.newBuilder()
                        ?.summary(
                            firstSegmentTourPath.meta?.summary?.newBuilder()
                                ?.cutStartTime(cutStartTime)
                                ?.cutEndTime(cutEndTime)
                                ?.build()
                                ?: firstSegmentTourPath.meta?.summary
                        )?.build()

                    val savedPath = firstSegmentTourPath.newBuilder()
                        .meta(croppedMeta ?: firstSegmentTourPath.meta)
                        .original(originalSegmentsPath)
                        .build()

                    updateCurrentTrack { builder, track ->
                        applySavedPath(savedPath, builder, track)
                    }
                }
            }
        }

        cropped = false
        close(AsyncDataViewModel.CloseAction.CLOSE_SAVED)
    }

    fun register() {
        // Calls register on data() first, then cancel on oax().
        data().register()
        oax().cancel()
    }

    /**
     * cropLocations has one entry per sample, so index i matches fraction i / 1004, and
     * distanceErrorFactor scales the summary length after a crop.
     */
    data class CropProfile(val track: Track,
                           val cropLocations: List<CropLocation?>,
                           val distanceErrorFactor: Double)

    /**
     * locationNumber is the index of the point in the segment's joined coordinates, and
     * computeCropTimes uses the same index in a feature's "times" list.
     */
    data class CropLocation(val segmentId: String,
                            val point: ApiLocation,
                            val locationNumber: Int)
}
