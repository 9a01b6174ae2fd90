@file:JvmName("PathExtensionsKt")

package app.extensions

import android.graphics.Path
import android.graphics.PointF
import com.zendelix.sdk.objects.geojson.edit.TourPath

/**
 * Connect the given coordinate pairs
 */
fun Path.lineThrough(points: List<PointF>) {
	// A single point only moves the pen and draws nothing.
	if (points.isEmpty()) return

	moveTo(points[0].x, points[0].y)

	/* Anker all points with connecting lines */
	for (i in 1 until points.size) {
		lineTo(points[i].x, points[i].y)
	}
}

/**
 * Creates a smooth curve (i.e. no straight line) between the given points.
 * Optionally draws a straight line instead of a curve where a control point lies beyond the given clamping values.
 *
 * @param bottomClamp If not null excludes cubicTo points where a control point Y coordinate is greater than bottomClamp.
 * @param topClamp If not null excludes cubicTo points where a control point Y coordinate is less than topClamp.
 *
 * @param alpha Controls the straightness of the curve.
 *
 */
fun Path.addSmoothCurve(interpolationPoints: List<PointF>, bottomClamp: Float? = null, topClamp: Float? = null, alpha: Float = 0.33333334F) {
	if (interpolationPoints.isEmpty()) return

	val p = interpolationPoints

	moveTo(p[0].x, p[0].y)

	// One segment per consecutive pair, so n points give n - 1 segments; the modulo never wraps in
	// this range.
	for (i in 0 until p.size - 1) {
		val current = p[i]
		val next = p[(i + 1) % p.size]

		val previous: PointF = when (i) {
			// For i == 0 the wrapped previous point is not used; the first control point uses
			// current instead.
			0 -> p[p.size - 1]
			else -> p[i - 1]
		}

		val forward: PointF = p[(i + 1) % p.size]

		/* -- control point 1 -- */
		var controlStartDiffY: Float
		var controlStartDiffX: Float

		if (i > 0) {
			controlStartDiffY = (forward.y - previous.y) / 2F
			controlStartDiffX = (forward.x - previous.x) / 2F
		} else {
			controlStartDiffY = (forward.y - current.y) / 2F
			controlStartDiffX = (forward.x - current.x) / 2F
		}

		/* alpha controls the straightness of the curve */
		val controlStart = PointF(
			current.x + alpha * controlStartDiffX,
			current.y + alpha * controlStartDiffY
		)

		/* -- control point 2 -- */
		var controlEndDiffX: Float
		var controlEndDiffY: Float

		// At the last segment no point two ahead exists, so next stands in and the end tangent
		// shortens.
		if (i < p.size - 2) {
			controlEndDiffX = (p[(i + 2) % p.size].x - p[i].x) / 2F
			controlEndDiffY = (p[(i + 2) % p.size].y - p[i].y) / 2F
		} else {
			controlEndDiffX = (p[(i + 1) % p.size].x - p[i].x) / 2F
			controlEndDiffY = (p[(i + 1) % p.size].y - p[i].y) / 2F
		}

		val controlEnd = PointF(
			next.x - alpha * controlEndDiffX,
			next.y - alpha * controlEndDiffY
		)

		// Any control point outside the clamp range replaces the curve with a straight line,
		// keeping the drawing inside those bounds.
		if (bottomClamp != null && controlStart.y > bottomClamp) {
			/* Only straight line */
			lineTo(next.x, next.y)
		} else if (topClamp != null && controlStart.y < topClamp) {
			/* Only straight line */
			lineTo(next.x, next.y)
		} else if (bottomClamp != null && controlEnd.y > bottomClamp) {
			/* Only straight line */
			lineTo(next.x, next.y)
		} else if (topClamp != null && controlEnd.y < topClamp) {
			/* Only straight line */
			lineTo(next.x, next.y)
		} else {
			/* Draw curve */
			cubicTo(controlStart.x, controlStart.y, controlEnd.x, controlEnd.y, next.x, next.y)
		}
	}
}

/**
 * Extracts a general activity type for the given [TourPath] together with
 * its routing speed.
 *
 * @return The activity type and the speed of the first segment that has one.
 * If no speed is available in the path a default value of 4.2 for the speed is used instead.
 */
fun TourPath.getActivityTypeAndSpeed(): Pair<String, Double> {
	val activity: String
	var speed: Double? = null

	var i = 0
	// Stops at the first segment that reports a speed.
	while (speed == null && i < segments.size) {
		speed = segments[i].meta?.routing?.speed
		i++
	}

	if (speed != null && speed < 4.0) {
		activity = "alpine"
	} else if (speed != null && speed < 7.0) {
		activity = "hiking" // walking/running speed
	} else if (speed != null && speed < 25) {
		activity = "cycling"
	} else if (speed != null && speed >= 25) {
		activity = "motor"
	} else {
		activity = "hiking"
	}

	// When no segment has a speed, the activity is hiking and the speed is 4.2.
	return Pair(activity, speed ?: 4.2)
}
