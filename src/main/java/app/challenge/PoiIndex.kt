/*
 * Keeps a spatial index of padded boxes around POI points, finds the POI ids whose box contains a
 * location, and reports creation and reset of the index to one listener. The index is built in
 * init or by addSnippets and ensureIndex, and dropped by reset.
 */
package app.challenge

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.extensions.snippetNotificationDistance
import app.display.SingletonHolder

class PoiIndex private constructor(private val context: Context)
{
	private var listener: Listener? = null

	private var regions: SpatialIndex? = null

	init
	{
		// No listener exists yet, so attachListener reports this creation later.
		ensureIndex()
	}

	fun addSnippets(snippetList: List<OoiSnippet>)
	{
		if (regions == null) ensureIndex()

		// Each POI becomes a box around its point, padded by its notification distance and stored
		// under its id.
		snippetList.forEach { snippet ->
			val boundingBox = BoundingBox.builder()
				.points(
					listOf(
						snippet.point,
					)
				)
				.padding(snippet.snippetNotificationDistance)
				.build()

			regions = regions?.add(
				snippet.id,
				boundingBox.southWest.longitude, boundingBox.southWest.latitude,
				boundingBox.northEast.longitude, boundingBox.northEast.latitude
			)
		}
	}

	fun findPoiIdsNear(apiLocation: ApiLocation): List<String>
	{
		// With no index, the result is an empty list.
		return regions?.search(apiLocation.longitude, apiLocation.latitude).orEmpty()
	}

	fun ensureIndex()
	{
		if (regions == null)
		{
			regions = SpatialIndex()
			listener?.onCreated()
		}
	}

	fun reset()
	{
		regions = null
		listener?.onReset()
	}

	fun attachListener(listener: Listener)
	{
		// Only one listener is kept; a new one replaces the old.
		this.listener = listener
		// An index that already exists is reported right away.
		if (regions != null)
		{
			listener.onCreated()
		}
	}

	companion object : SingletonHolder<PoiIndex, Context>(::PoiIndex)
	{
	}

	interface Listener
	{
		fun onCreated()

		fun onReset()
	}
}
