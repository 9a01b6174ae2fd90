/*
 * Converts recorded segments to GeoJSON and replaces a TrackSyncStore's track while logging signs
 * that data shrank. segmentToGeoJson tags line features with the segment's input type and merges
 * them; tourPathToGeoJson merges the result for every segment. checkSegmentCounts compares the
 * stored track with the incoming one, logs drops, then stores and publishes the new track.
 * logSegmentChange only forwards to it.
 */
package tracks

import app.live.TrackSyncStore
import com.zendelix.sdk.OAX
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.trackrecorder.TrackRecorderFlows
import com.zendelix.showcase.trackrecorder.TrackTemplates

fun TrackSyncStore.logSegmentChange(callOriginName: String, logger: Logger, newValue: Track?) {
  checkSegmentCounts(callOrigin = callOriginName, logger, newValue)
}

fun Segment.segmentToGeoJson(): GeoJson {
  return this
      .asGeoJson()
      .features
      .map {
        // Only LINE_STRING features get the inputType property; every other feature passes through
        // unchanged.
        if (it.geometry.type == GeoJson.Type.LINE_STRING) {
          it
              .newBuilder()
              .addProperty("inputType", meta.inputType.mRawValue)
              .build()
        } else {
          it
        }
      }
      .let {
        GeoJsonUtils.merge(it)
      }
}

fun TourPath.tourPathToGeoJson(): GeoJson {
  return this
      .segments
      .mapNotNull { it!!.segmentToGeoJson() }
      .let {
        GeoJsonUtils.merge(it)
      }
}



fun TrackSyncStore.checkSegmentCounts(callOrigin: String, crashlyticsLogger: Logger, newData: Track?) {
  // With no stored value yet, nothing is compared and the new track is simply stored.
  value?.let { currentValue ->
    val currentSegmentsCount: Int = currentValue.path?.segments?.size ?: 0
    val newSegmentsCount: Int = newData?.path?.segments?.size ?: 0
    // Fewer segments logs one event carrying origin and both counts, e.g. origin "sync" going from
    // 5 to 3 gives "sync_5_3".
    if (currentSegmentsCount > newSegmentsCount) {
      OAX(application).configuration.logger.e(
          "tracking_new_value_with_less_segments",
          "${callOrigin}_${currentSegmentsCount}_${newSegmentsCount}"
      )
    } else if (currentSegmentsCount == newSegmentsCount) {
      /*
       * Überprüfe die letzten 3 Segmente
       */
      for (i in 0..2) {
        // Indices count-2, count-3 and count-4 are checked: with 5 segments that is 3, 2 and 1, so
        // the last segment is never compared; negative indices give null and are skipped.
        val currentIndex = currentSegmentsCount - 2 - i
        val currentSegment: Segment? = currentValue.path?.segments?.getOrNull(currentIndex)
        if (currentSegment == null) {
          continue
        }

        // Counts are equal here, so this index matches currentIndex; a missing new segment skips
        // the comparison.
        val newSegment: Segment = newData?.path?.segments?.let {
          val index = newSegmentsCount - 2 - i
          it.getOrNull(index)
        } ?: continue

        val newSegmentCoordsCount = newSegment.asGeoJson().joinedCoordinates().size
        val currentSegmentCoordsCount = currentSegment.asGeoJson().joinedCoordinates().size
        // A tolerance of 10 coordinates: 25 current against 14 new logs (25 > 24), against 15 it
        // does not.
        if (currentSegmentCoordsCount > (newSegmentCoordsCount + 10)) {
          TrackTemplates::class.java.simpleName.let { tag ->
            OAX(application).configuration.logger.e(tag,
                "updateValue() found segment with less coordinates than before: " +
                    "current (size=${currentSegment.asGeoJson().joinedCoordinates().size}, id=${currentSegment.id}), " +
                    "new (size=${newSegment.asGeoJson().joinedCoordinates().size}, id=${newSegment.id})" +
                    "\") - ${newSegment.meta?.isPauseSegment}_${newSegmentCoordsCount}"
            )
            crashlyticsLogger.e(tag,
                "updateValue() found segment with less coordinates than before: " +
                    "current (size=${currentSegment.asGeoJson().joinedCoordinates().size}, id=${currentSegment.id}), " +
                    "new (size=${newSegment.asGeoJson().joinedCoordinates().size}, id=${newSegment.id})" +
                    "\") - ${newSegment.meta?.isPauseSegment}_${newSegmentCoordsCount}",
                Exception("tracking_new_value_less_segment_coords"))
            OAX(application).configuration.logger.e(
                "tracking_new_value_less_segment_coords",
                "${callOrigin}_${currentSegmentsCount}_${currentIndex}_${newSegment.meta?.isPauseSegment}_${newSegmentCoordsCount}"
            )
          }
        }
      }
    }
  }
  // The new track is stored and published whatever the checks found, so logging never holds back
  // an update.
  value = newData
  TrackRecorderFlows.setTrack(newData)
}
