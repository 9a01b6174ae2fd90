package app.time

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import kotlin.jvm.JvmStatic
import kotlin.math.pow

/** Manipulation of geographic grid coordinate information. */
internal object GridCoordinates {
    @JvmStatic
    fun transform(
        source: ProjCoordinate,
        sourceProjection: String,
        targetProjection: String,
    ): ProjCoordinate {
        val transformFactory = CoordinateTransformFactory()
        val crsFactory = CRSFactory()
        val sourceCrs = crsFactory.createFromName(sourceProjection)
        // UTM needs a zone, so the source is first projected to WGS84 longitude/latitude and the
        // zone is chosen from that position.
        val targetCrs = if (targetProjection == "UTM") {
            val wgs84 = transform(source, sourceProjection, "EPSG:4326")
            // The result's y is latitude and x is longitude, matching the order that utmZone
            // expects.
            crsFactory.createFromParameters("utm", "+proj=utm +zone=${utmZone(wgs84.y, wgs84.x)}")!!
        } else {
            crsFactory.createFromName(targetProjection)!!
        }
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val target = ProjCoordinate()
        transform.transform(source, target)
        return target
    }

    @JvmStatic
    fun fromUtm(utmCoordinate: ProjCoordinate?, utmZone: Int, targetProjection: String?): ProjCoordinate {
        val transformFactory = CoordinateTransformFactory()
        val crsFactory = CRSFactory()
        // Only the zone number goes into the projection string, so southern-hemisphere northings
        // are not offset here.
        val sourceCrs = crsFactory.createFromParameters("utm", "+proj=utm +zone=$utmZone")
        val targetCrs = crsFactory.createFromName(targetProjection)
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val target = ProjCoordinate()
        transform.transform(utmCoordinate, target)
        return target
    }

    @JvmStatic
    fun toUtm(source: ProjCoordinate?, sourceProjection: String?, utmZone: Int): ProjCoordinate {
        val transformFactory = CoordinateTransformFactory()
        val crsFactory = CRSFactory()
        val sourceCrs = crsFactory.createFromName(sourceProjection)
        val targetCrs = crsFactory.createFromParameters("utm", "+proj=utm +zone=$utmZone")
        val transform = transformFactory.createTransform(sourceCrs, targetCrs)
        val target = ProjCoordinate()
        transform.transform(source, target)
        return target
    }

    /**
     * Prints an OsGrid map square-relative reference.
     *
     * @param enCoordinate Easting and northing.
     */
    @JvmStatic
    fun formatGridReference(enCoordinate: ProjCoordinate): String {
        // Truncates toward zero rather than rounding, so 12345.9 becomes 12345.
        val east = enCoordinate.x.toInt()
        val north = enCoordinate.y.toInt()
        val b = StringBuilder()
        b.append(osGridLetters(east, north)).append(' ')
        // The full easting is passed with five digits as the maximum, so only the last five digits
        // are printed, which gives the offset within the 100 km square.
        appendPadded(b, east, 5)
        b.append(" ")
        appendPadded(b, north, 5)
        return b.toString()
    }

    /**
     * Prints an IrishGrid map square-relative reference. This function will round
     * fractional position components.
     */
    @JvmStatic
    fun formatGridReferenceRounded(coordinate: ProjCoordinate): String {
        // Rounds to the nearest meter, with halves going to the even value, before the square
        // letter is chosen, so the letter and the digits always agree.
        val east = Math.rint(coordinate.x).toInt()
        val north = Math.rint(coordinate.y).toInt()
        val refSq10km = irishGridLetter(east, north)
        val builder = StringBuilder()
        builder
            .append(refSq10km)
            .append(' ')
        // Keeps the offset within the 100 km square, for example 316500 gives 16500.
        appendPadded(builder, east.rem(100000), 5)
        builder.append(' ')
        appendPadded(builder, north.rem(100000), 5)
        return builder.toString()
    }

    @JvmStatic
    fun formatSwissCoordinates(enCoordinate: ProjCoordinate): String {
        val symbols = DecimalFormatSymbols.getInstance()
        // Uses an apostrophe as the grouping separator, so 2600000 is printed as 2'600'000.
        symbols.groupingSeparator = '\''
        val format = DecimalFormat("#,###,###", symbols)
        return format.format(enCoordinate.x) + "E " + format.format(enCoordinate.y) + "N"
    }

    /**
     * Prints a UTM reference to 1-meter precision.
     *
     * @param utmCoordinate Easting and northing coordinates in UTM, in meters.
     * @param utmZone UTM zone.
     */
    @JvmStatic
    fun formatUtm(utmCoordinate: ProjCoordinate, utmZone: Int, utmBand: String?): String {
        val b = StringBuilder()
        b.append(utmZone)
        if (utmBand != null) {
            b.append(utmBand)
        }
        b.append(" ")
        // Eastings are printed as they are, and only northings get the southern offset.
        appendCoordinate(b, utmCoordinate.x, false)
        b.append(" ")
        appendCoordinate(b, utmCoordinate.y, true)
        return b.toString()
    }

    @JvmStatic
    fun latitudeBand(latitude: Double): String {
        // Each band spans 8 degrees and the two ends are closed, so 84 falls in X and -80 in C;
        // anything outside -80..84, or NaN, gives Z.
        val letter = if (latitude <= 84.0 && latitude >= 72.0) {
            'X'
        } else if (latitude < 72.0 && latitude >= 64.0) {
            'W'
        } else if (latitude < 64.0 && latitude >= 56.0) {
            'V'
        } else if (latitude < 56.0 && latitude >= 48.0) {
            'U'
        } else if (latitude < 48.0 && latitude >= 40.0) {
            'T'
        } else if (latitude < 40.0 && latitude >= 32.0) {
            'S'
        } else if (latitude < 32.0 && latitude >= 24.0) {
            'R'
        } else if (latitude < 24.0 && latitude >= 16.0) {
            'Q'
        } else if (latitude < 16.0 && latitude >= 8.0) {
            'P'
        } else if (latitude < 8.0 && latitude >= 0.0) {
            'N'
        } else if (latitude < 0.0 && latitude >= -8.0) {
            'M'
        } else if (latitude < -8.0 && latitude >= -16.0) {
            'L'
        } else if (latitude < -16.0 && latitude >= -24.0) {
            'K'
        } else if (latitude < -24.0 && latitude >= -32.0) {
            'J'
        } else if (latitude < -32.0 && latitude >= -40.0) {
            'H'
        } else if (latitude < -40.0 && latitude >= -48.0) {
            'G'
        } else if (latitude < -48.0 && latitude >= -56.0) {
            'F'
        } else if (latitude < -56.0 && latitude >= -64.0) {
            'E'
        } else if (latitude < -64.0 && latitude >= -72.0) {
            'D'
        } else if (latitude < -72.0 && latitude >= -80.0) {
            'C'
        } else {
            'Z'
        }
        return String.format("%c", letter)
    }

    @JvmStatic
    fun utmZone(latitude: Double, longitude: Double): Int {
        // Zones are 6 degrees wide starting at -180, for example longitude 0 gives (180 / 6) + 1 =
        // 31.
        var utmZone = Math.floor((longitude + 180.0) / 6).toInt() + 1
        // Southwest Norway, at 56 to 64 N and 3 to 12 E, is folded into zone 32.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            utmZone = 32
        }
        // Special zones for Svalbard
        if (latitude >= 72.0 && latitude < 84.0) {
            // Between 72 and 84 N only zones 31, 33, 35 and 37 are used, and any longitude outside
            // 0..42 keeps the computed zone.
            if (longitude >= 0.0 && longitude < 9.0) {
                utmZone = 31
            } else if (longitude >= 9.0 && longitude < 21.0) {
                utmZone = 33
            } else if (longitude >= 21.0 && longitude < 33.0) {
                utmZone = 35
            } else if (longitude >= 33.0 && longitude < 42.0) {
                utmZone = 37
            }
        }
        return utmZone
    }

    /**
     * Parses a map-square grid reference. The argument strings need not be pre-trimmed of
     * surrounding white space.
     *
     * @param tile
     * Map square reference. A 2-character string.
     * @param easting
     * Map-square easting ordinate, at most 5 digits.
     * @param northing
     * Map-square northing ordinate, at most 5 digits.
     * @return `ProjCoordinate` giving geographic ordinates relative to the defined grid, or
     * null.
     */
    @JvmStatic
    fun parseGridReference(tile: String?, easting: String?, northing: String?): ProjCoordinate? {
        if (tile != null && easting != null && northing != null) {
            val tx = easting.trim { it <= ' ' }
            val ty = northing.trim { it <= ' ' }
            val g = tile.trim { it <= ' ' }
            // Lengths are checked after trimming, so a padded input such as " 12345 " is still
            // accepted.
            if (g.length == 2 && tx.length <= 5 && ty.length <= 5) {
                val xy = ProjCoordinate()
                val nf = NumberFormat.getInstance()
                try {
                    xy.x = nf.parse(tx)?.toDouble() ?: return null
                    xy.y = nf.parse(ty)?.toDouble() ?: return null

                    // Tile size for five-digit ordinates
                    val e = 5
                    // With e fixed at 5 the tile size is 10^0 = 1, so the digits are taken as
                    // meters.
                    val tileSize = 10.0.pow(5.0 - e).toInt()

                    // Interpret the grid reference letters
                    if (g.length == 2) {
                        // Letters from A are turned into a 0..24 index that skips I; a letter
                        // below A gives a negative index and is rejected just below.
                        var x1 = g[0].code - 65
                        if (x1 > 7) {
                            x1 = g[0].code - 66
                        }
                        var y1 = g[1].code - 65
                        if (y1 > 7) {
                            y1 = g[1].code - 66
                        }
                        if (g[0] == 'I' || g[1] == 'I' || x1 < 0 || x1 >= 25 || y1 < 0 || y1 >= 25) {
                            return null
                        }

                        // Set easting and northing offsets, for the two-letter grid reference resolution
                        val xOffset = (x1 % 5 - 2) * 500000 + y1 % 5 * 100000
                        val yOffset = (3 - x1 / 5) * 500000 + (4 - y1 / 5) * 100000

                        // Add the grid square offsets
                        xy.x = xy.x * tileSize + xOffset
                        xy.y = xy.y * tileSize + yOffset
                        return xy
                    }
                } catch (pe: ParseException) {
                }
            }
        }
        return null
    }

    /**
     * Parses the numeric components of a single-letter grid reference. This interprets the
     * components as Easting and Northing values at 1-m resolution.
     *
     * @param tile Grid square letter.
     * @param easting Easting resolved to a 1-m resolution.
     * @param northing Northing resolved to a 1-m resolution.
     * @return `ProjCoordinate` giving easting/northing.
     */
    @JvmStatic
    fun parseOsGrid(tile: String?, easting: String?, northing: String?): ProjCoordinate? {
        if (tile != null && easting != null && northing != null
            && tile.length == 1 && easting.length <= 5 && northing.length <= 5) {
            // '[' is the character after 'Z', so only uppercase A to Z gets past this check.
            if (!('A' <= tile[0] && tile[0] < '[')) {
                return null
            }
            if (tile[0] == 'I') {
                return null
            }
            // Left-padding with zeros makes short inputs count from the start of the square, so
            // "12" becomes "00012", which is 12 m.
            val eastingPadded = easting.padStart(5, '0')
            val northingPadded = northing.padStart(5, '0')
            val xy = ProjCoordinate()
            val nf = NumberFormat.getInstance()
            try {
                xy.x = nf.parse(eastingPadded)?.toDouble() ?: return null // Easting
                xy.y = nf.parse(northingPadded)?.toDouble() ?: return null // Northing

                // Interpret the grid reference letter
                var x1 = tile[0].code - 65
                if ('H' < tile[0]) {
                    x1 = tile[0].code - 66
                }

                // Interpret grid-reference letter
                val row = 4 - x1 / 5
                val col = x1 % 5
                xy.x += col * 100000
                xy.y += row * 100000
                return xy
            } catch (pe: ParseException) {
            }
        }
        return null
    }

    /**
     * Parses numeric coordinates.
     *
     * @param easting1
     * First of 2 values relating to easting.
     * @param easting2
     * Second of 2 values relating to easting.
     * @param northing1
     * First of 2 values relating to northing.
     * @param northing2
     * Second of 2 values relating to northing.
     * @return ProjCoordinate containing easting/northing.
     */
    @JvmStatic
    fun parseNumericCoordinates(
        easting1: String?,
        easting2: String?,
        northing1: String?,
        northing2: String?,
    ): ProjCoordinate? {
        if (easting1 != null && easting2 != null && northing1 != null && northing2 != null) {
            try {
                // Each part becomes three zero-padded digits after a fixed leading digit, for
                // example "600" and "5" give 2600005. A negative part or one over 999 breaks the
                // seven-digit layout.
                val easting = "2" + String.format("%03d", easting1.toInt()) + String.format("%03d", easting2.toInt())
                val northing = "1" + String.format("%03d", northing1.toInt()) + String.format("%03d", northing2.toInt())
                val out = ProjCoordinate()
                out.x = easting.toDouble()
                out.y = northing.toDouble()
                return out
            } catch (nfe: NumberFormatException) {
                // Fall through
            }
        }
        return null
    }

    /**
     * Parses easting and northing values.
     *
     * @param easting Easting.
     * @param northing Northing.
     * @return easting and
     * northing.
     */
    @JvmStatic
    fun parseCoordinates(easting: String, northing: String): ProjCoordinate {
        val out = ProjCoordinate()
        out.x = easting.toDouble()
        out.y = northing.toDouble()
        return out
    }

    @JvmStatic
    fun parseZone(zone: String): Int {
        // Every non-digit is dropped, so "33N" gives 33; an input with no digits throws
        // NumberFormatException.
        return Regex("\\D+").replace(zone, "").toInt()
    }

    /**
     * Appends a value with a fixed number of integer digits.
     *
     * @param buffer
     * Buffer.
     * @param enValue
     * Coordinate value.
     * @param digits
     * Number of integer digits.
     */
    fun appendPadded(buffer: StringBuilder, enValue: Int, digits: Int) {
        // Grouping is turned off and the integer digits are fixed, so 123 is printed as 00123 and
        // 1234567 as 34567.
        val format = NumberFormat.getInstance()
        format.isGroupingUsed = false
        format.isParseIntegerOnly = true
        format.minimumIntegerDigits = digits
        format.maximumIntegerDigits = digits
        buffer.append(format.format(enValue))
    }

    /** Appends a whole-meter value; negative northings are offset by 10,000 km. */
    fun appendCoordinate(buffer: StringBuilder, enValue: Double, northing: Boolean) {
        // A negative northing becomes 10,000,000 plus the value, the southern false northing; the
        // value is then truncated to whole meters.
        val pos = if (northing && enValue < 0.0) 10000000.0 + enValue else enValue
        buffer.append(pos.toInt())
    }

    /**
     * Converts WGS84 longitude/latitude to coordinates in the target projection.
     *
     * @param sourceLatitude Latitude, in degrees.
     * @param sourceLongitude Longitude, in degrees.
     * @param targetProjection Target projection name.
     * @return Coordinates in the target projection as a `ProjCoordinate`.
     */
    fun fromWgs84(
        sourceLatitude: Double,
        sourceLongitude: Double,
        targetProjection: String,
    ): ProjCoordinate {
        // ProjCoordinate takes x first, so longitude goes before latitude.
        return transform(ProjCoordinate(sourceLongitude, sourceLatitude), "EPSG:4326", targetProjection)
    }

    /**
     * Converts WGS84 longitude/latitude to OS OSGB36 grid coordinates.
     *
     * @param sourceLatitude Latitude, in degrees.
     * @param sourceLongitude Longitude, in degrees.
     * @return british OS grid coordinates, as a string.
     */
    fun toOsGrid(sourceLatitude: Double, sourceLongitude: Double): String {
        return formatGridReference(fromWgs84(sourceLatitude, sourceLongitude, "EPSG:27700"))
    }

    /**
     * Converts WGS84 longitude/latitude to Irish grid coordinates (EPSG:29903).
     *
     * @param sourceLatitude Latitude, in degrees.
     * @param sourceLongitude Longitude, in degrees.
     * @return Irish grid coordinates as a string.
     */
    fun toIrishGrid(sourceLatitude: Double, sourceLongitude: Double): String {
        return formatGridReferenceRounded(fromWgs84(sourceLatitude, sourceLongitude, "EPSG:29903"))
    }

    /**
     * Converts WGS84 longitude/latitude to Swiss grid coordinates (EPSG:2056).
     *
     * @param sourceLatitude  Latitude, in degrees.
     * @param sourceLongitude Longitude, in degrees.
     * @return Swiss grid coordinates as a string.
     */
    fun toSwissGrid(sourceLatitude: Double, sourceLongitude: Double): String {
        return formatSwissCoordinates(fromWgs84(sourceLatitude, sourceLongitude, "EPSG:2056"))
    }

    /**
     * Computes the two-letter OS grid square reference containing the given position. The
     * easting and northing values must use 1-m precision.
     *
     * @param easting Easting postion, in meters.
     * @param northing Northing position, in meters.
     * @return The two grid square letters, or two spaces when out of range.
     */
    fun osGridLetters(easting: Int, northing: Int): String {
        // Compute OS grid letters
        val x1 = (easting + 1000000) / 500000
        val y1 = (northing + 500000) / 500000
        val letters = CharArray(2)
        // Exclude the letter `I`
        var firstIndex = (5 - y1) * 5 + x1 - 5
        if (firstIndex > 7) {
            firstIndex = (5 - y1) * 5 + x1 - 4
        }
        letters[0] = (firstIndex + 65).toChar()

        // Work out the 500km/100km second level grid
        // letters
        val x2 = (easting + 1000000) % 500000 / 100000
        val y2 = (northing + 500000) % 500000 / 100000
        var secondIndex = (4 - y2) * 5 + x2
        if (secondIndex > 7) {
            secondIndex++
        }
        letters[1] = (secondIndex + 65).toChar()
        // The second letter is always within range, so this only blanks positions whose 500 km
        // square falls outside the letter grid.
        if (firstIndex < 0 || firstIndex > 25 || secondIndex < 0 || secondIndex > 25) {
            letters[0] = ' '
            letters[1] = ' '
        }
        return String(letters)
    }

    /**
     * Returns the IrishGrid reference letter corresponding to the given reference. The input
     * easting / northing values must be expressed in 1-meter precision.
     *
     * @param easting Easting coordinate position.
     * @param northing Northing coordinate position.
     * @return IrishGrid reference letter.
     */
    fun irishGridLetter(easting: Int, northing: Int): String {
        // Determine the IrishGrid reference letter
        val irishRef = easting / 100000 + (4 - northing / 100000) * 5
        var letter = (65 + irishRef).toChar()
        // Skip the letter `I`
        if (letter > 'H') {
            letter++
        }
        return letter.toString()
    }

    fun dmsToDecimal(degrees: List<Double>): Double {
        // The sign comes only from the degrees value, so minutes and seconds should be given as
        // positive numbers; degrees of -0.0 count as positive.
        val sign = if (0.0.compareTo(degrees[0]) > 0) -1.0 else 1.0
        // For example [-12, 30, 0] gives -12 - 0.5 = -12.5.
        return degrees[0] + sign * (degrees[1] / 60.0) + sign * (degrees[2] / 3600.0)
    }

    /**
     * Converts a degrees-minutes-seconds coordinates to decimal degrees.
     *
     * @param latitude Degrees-minutes-seconds latitude.
     * @param longitude Degrees-minutes-seconds longitude.
     * @return Decimal latitude and longitude.
     */
    fun fromDms(latitude: List<Double>, longitude: List<Double>): ProjCoordinate {
        return ProjCoordinate(dmsToDecimal(longitude), dmsToDecimal(latitude))
    }
}
