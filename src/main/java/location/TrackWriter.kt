/*
 * Records location fixes as CSV rows in a per-session file under the app's external files
 * directory. The constructor picks the file path and writes the header right away. Each
 * appendLocation call then builds one row, taking distance, elapsed time and speed from the last
 * entry of the supplied history. It appends that row through writeLine, which reopens the file on
 * every call.
 */
package location

import android.content.Context
import android.location.Location
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TrackWriter(context: Context) {

    private var filePath: String? = null

    init {
        createTrackFile(context)
    }

    companion object {
        const val HEADER = "latitude,longitude,horizontalAccuracy,verticalAccuracy,course,courseAccuracy,speed,altitude,lastSmoothedAltitude,timestamp,distance,timeInterval,computedSpeed,activity,confidence\n"
    }

    /** Determine the path of a new track file and write the header into it */
    protected fun createTrackFile(context: Context?) {

        // The file name carries the creation time down to the second.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.GERMANY)
        val date = dateFormat.format(Calendar.getInstance().time)
        // If the context is null or external storage is unavailable, filePath stays null and every
        // later writeLine returns false.
        val storageDir = context?.getExternalFilesDir(null)

        storageDir?.let {

            val tracksDir = File(it, "tracks")

            filePath = when {
                tracksDir.exists() -> // tracks folder already exists
                    File(tracksDir, "trailapp-track-$date.csv").absolutePath

                tracksDir.mkdirs() -> // successfully created tracks folder
                    File(tracksDir, "trailapp-track-$date.csv").absolutePath

                else -> // failed to create tracks folder, fall back to app root
                    it.absolutePath + "/trailapp-track-$date.csv"
            }
            writeLine(HEADER)
        }
    }

    fun appendLocation(location: Location, lastLocations : List<Location>?, lastSmoothedAltitude : Float) : Boolean
    {
        // get time and distance to latest known location (if any) to compute speed
        var time = 0.0
        var dist = 0.0
        var speed = 0.0
        // These values stay 0 unless the history holds at least two fixes; in that case its last
        // entry is compared with the new fix.
        if (lastLocations != null && lastLocations.size > 1) {
            val actualLocation = lastLocations[lastLocations.size - 1]
            time = (location.time - actualLocation.time).toDouble()
            dist = location.distanceTo(actualLocation).toDouble()
            // Time is in milliseconds, so speed is in metres per millisecond: 10 m over 2000 ms
            // gives 0.005. A zero interval makes this double division yield Infinity or NaN
            // instead of throwing.
            speed = dist / time
        }

        // Missing measurements are written as -1, except bearing and altitude, which fall back to
        // 0.
        val bearingAccuracyDegrees = if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees else -1.0f

        // Locale.US keeps the decimal separator a dot, so commas stay field separators. The 15
        // placeholders line up with the 15 HEADER columns.
        val locationData = String.format(java.util.Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%f,%f,%f,%d,%d\n",
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy else -1.0f,
            if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1.0f,
            if (location.hasBearing()) location.bearing else 0.0f,
            bearingAccuracyDegrees,
            if (location.hasSpeed()) location.speed else -1.0f,
            if (location.hasAltitude()) location.altitude else 0.0,
            lastSmoothedAltitude,
            location.time,
            dist,
            time,
            speed,
                -1, -1  // activity and confidence are not recorded
        )

        return writeLine(locationData)
    }

    protected fun writeLine(locationData: String) : Boolean {

        var result = false
        if (filePath !=null) {
            try {
                // The file is opened in append mode and closed by use after each line; the result
                // is true only when the write finished without an IOException.
                FileOutputStream(filePath, true /* append */).use {
                    it.write(locationData.toByteArray(Charsets.UTF_8))
                }
                result = true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return result
    }
}
