/*
 * Converts between the location types of the platform, the map SDK and the app's API, and turns a
 * location into labelled coordinate items. Each grid item follows one pattern: a box check on
 * latitude and longitude, conversion through GridCoordinates to a string, a parse of its pieces
 * used only as a validity check, then a CoordinatesItem that holds the unparsed string. The
 * Location overloads convert to ApiLocation first and delegate, so the behaviour lives in the
 * ApiLocation versions.
 */
@file:JvmName("LocationExtensionsKt2")

package app.extensions

import android.content.Context
import android.location.Location
import app.coordinates.CoordinatesHelper
import app.duration.CoordinateSystem
import app.geo.TimeZoneLookup
import app.time.GridCoordinates
import app.units.format.FormatterFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geo2.GeoPoint
import java.util.Locale

@Suppress("unused")
fun ApiLocation.isInIrishGridBounds(): Boolean {
	return (longitude in -10.56..-5.34) && (latitude in 51.39..55.43)
}

fun ApiLocation.isInBritishGridBounds(): Boolean {
	return (longitude in -8.820011..1.999991) && (latitude in 49.789998..61.099999)
}

fun Location.toOsGridItem(context: Context): CoordinatesItem? {
	return toApiLocation().toOsGridItem(context)
}

fun ApiLocation.toOsGridItem(context: Context): CoordinatesItem? {
	// Only the Irish grid box is checked here, so the item produced is always an Irish grid
	// reference, and points outside that box yield null.
	if (!isInIrishGridBounds()) {
		return null
	}

	val irishGridStr = GridCoordinates.toIrishGrid(latitude, longitude)
	val gridPieces = irishGridStr.split(" ")
	// The converted string must split on single spaces into at least three pieces, which are
	// handed to the parser below; a shorter result yields null.
	if (gridPieces.size < 3) {
		return null
	}

	// The parsed value is discarded; a null result marks the string as unreadable and rejects the
	// location.
	GridCoordinates.parseOsGrid(gridPieces[0], gridPieces[1], gridPieces[2]) ?: return null

	return CoordinatesItem.builder()
		.title(context.getString(R.string.coordinates_IG_abbreviation))
		.type(CoordinatesItem.Type.from("osigrid"))
		.value(irishGridStr)
		.build()
}

fun Location.toSwissGridItem(context: Context): CoordinatesItem? {
	return toApiLocation().toSwissGridItem(context)
}

fun ApiLocation.toSwissGridItem(context: Context): CoordinatesItem? {
	// Bounds of the Swiss grid
	if (!(longitude in 5.955894..10.492380 && latitude in 45.817792..47.808381)) {
		return null
	}

	val swissGridStr = GridCoordinates.toSwissGrid(latitude, longitude)
	val coordinates = CoordinatesHelper.splitCoordinate(swissGridStr)

	// splitCoordinate must yield at least six parts; parts 1, 2, 4 and 5 are passed to
	// parseNumericCoordinates purely as a validity check, and the stored value is the full unsplit
	// string.
	if (coordinates.size < 6) {
		return null
	}

	GridCoordinates.parseNumericCoordinates(coordinates[1], coordinates[2], coordinates[4], coordinates[5]) ?: return null
	return CoordinatesItem.builder()
		.title(context.getString(R.string.coordinates_swissgrid_abbreviation))
		.type(CoordinatesItem.Type.from("swiss"))
		.value(swissGridStr)
		.build()
}

fun Location.toBritishGridItem(context: Context): CoordinatesItem? {
	return toApiLocation().toBritishGridItem()
}

fun ApiLocation.toBritishGridItem(): CoordinatesItem? {
	// Locations that also lie within the Irish grid bounds are skipped

	if (!isInBritishGridBounds() || isInIrishGridBounds()) {
		return null
	}

	val osGridStr = GridCoordinates.toOsGrid(latitude, longitude)
	val gridPieces = osGridStr.split(" ")
	if (gridPieces.size < 3) {
		return null
	}

	// As with the other grids, the parsed reference only serves to reject strings that the parser
	// cannot read.
	GridCoordinates.parseGridReference(gridPieces[0], gridPieces[1], gridPieces[2]) ?: return null
	return CoordinatesItem.builder()
		.title("BNG")
		.type(CoordinatesItem.Type.from("british"))
		.value(osGridStr)
		.build()
}

fun Location.toCoordinatesText(context: Context, lineSeparator: String): String {
	// Each item becomes its title and value separated by one space, e.g. title "DD" with value "1,
	// 2" gives "DD 1, 2". The items are then joined by lineSeparator in the order that
	// toCoordinatesItems returns them.
	fun itemToText(item: CoordinatesItem) = "${item.title} ${item.value}"

	return toCoordinatesItems(context).joinToString(lineSeparator, transform = ::itemToText)
}

fun Location.toCoordinatesItems(context: Context): List<CoordinatesItem> {
	return toApiLocation().toCoordinatesItems(context)
}

/**
 * Calls createWithUnits without a locale argument, unlike toCoordinatesItems, which passes
 * Locale.US.
 */
fun ApiLocation.toCoordinateString(context: Context): String {
	return FormatterFactory.createWithUnits(context).createCoordinateFormatter()
		.setCoordinates(latitude, longitude)
		.formatDefault()
}

fun List<CoordinatesItem>.joinCoordinatesItems(context: Context, lineSeparator: String): String {
	fun itemToLabel(item: CoordinatesItem) = "${item.title} ${item.value}"

	return joinToString(lineSeparator, transform = ::itemToLabel)
}

fun ApiLocation.toCoordinatesItems(context: Context): List<CoordinatesItem> {
	// One formatter is given the coordinates once, and each item switches its coordinate system
	// before formatting, so the list order is decimal, DMS, then UTM. Only the decimal entry uses
	// formatDisplay.
	val format = FormatterFactory.createWithUnits(context, Locale.US).createCoordinateFormatter()
		.setCoordinates(latitude, longitude)

	return listOf(
		CoordinatesItem.builder()
			.title(context.getString(R.string.coordinates_dd))
			.value(format.setCoordinateFormat(CoordinateSystem.DECIMAL).formatDisplay())
			.type(CoordinatesItem.Type.DD)
			.build(),

		CoordinatesItem.builder()
			.title(context.getString(R.string.coordinates_dms))
			.value(format.setCoordinateFormat(CoordinateSystem.GEOGRAPHIC).formatDefault())
			.type(CoordinatesItem.Type.DMS)
			.build(),

		CoordinatesItem.builder()
			.title(context.getString(R.string.coordinates_utm))
			.value(format.setCoordinateFormat(CoordinateSystem.UTM).formatDefault())
			.type(CoordinatesItem.Type.UTM)
			.build()
	)
}

@Suppress("MemberVisibilityCanBePrivate")
fun ApiLocation.toPoint(): Point {
	return Point.builder().coordinates(this).build()
}

fun BoundingBox.toLatLngBounds(): LatLngBounds {
	return LatLngBounds.Builder()
		.include(northEast.toLatLng())
		.include(southWest.toLatLng())
		.build()
}

fun ApiLocation.toLatLng(): LatLng {
	// The altitude is passed only when present, so LatLng keeps its own default otherwise.
	return if (hasAltitude()) LatLng(latitude, longitude, altitude) else LatLng(latitude, longitude)
}

fun LatLng.toApiLocation(): ApiLocation {
	return ApiLocation(latitude, longitude)
}

fun ApiLocation.toLocation(): Location {
	// Only latitude, longitude and, when present, altitude are set; every other Location field
	// keeps its default.
	return Location("").apply {
		latitude = this@toLocation.latitude
		longitude = this@toLocation.longitude

		if (this@toLocation.hasAltitude()) {
			altitude = this@toLocation.altitude
		}
	}
}

fun GeoPoint.toLocation(): Location {
	return Location("").apply {
		latitude = this@toLocation.latitude
		longitude = this@toLocation.longitude

		if (this@toLocation.hasAltitude()) {
			altitude = this@toLocation.altitude
		}
	}
}

fun Location.toApiLocation(): ApiLocation {
	return ApiLocation(latitude, longitude, if (hasAltitude()) altitude else Double.NaN)
}

fun LatLngBounds.toBoundingBox(): BoundingBox {
	return BoundingBox.builder()
		.northEast(northEast.toApiLocation())
		.southWest(southWest.toApiLocation())
		.build()
}

fun Location.toLatLng(): LatLng {
	return if (hasAltitude()) LatLng(latitude, longitude, altitude) else LatLng(latitude, longitude)
}

/**
 * The street address is url followed by note, separated by a space and trimmed, e.g. url "x" with
 * no note gives "x". When url is null, the street address is null whatever the note holds.
 */
fun GeoPoint.toApiLocationAddress(): Address {
	return Address.builder()
		.country(description)
		.withCounty(phone)
		.withState(address)
		.town(email)
		.zipcode(website)
		.streetAddress(
			url
				?.let { "$it ${note.orEmpty()}".trim() }
		)
		.withTitle(title)
		.build()
}

fun Location.toTimeZoneString(): String {
	return TimeZoneLookup.locationToTimeZoneString(this)
}

/**
 * Converts to a platform Location and delegates to the same lookup that toTimeZoneString uses.
 */
fun ApiLocation.apiLocationToTimeZoneString(): String {
	return toLocation().toTimeZoneString()
}
