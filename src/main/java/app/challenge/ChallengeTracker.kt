/*
 * Turns recorded locations into check-ins at nearby challenge POIs, and shows a notification once
 * the challenge repository has synced. The first location after start, or after any challenge
 * change, loads the challenges, keeps the open ones and fills the PoiIndex with their POIs. Later
 * locations only query that index. Hits that are already completed are dropped, the rest go to the
 * repository check-in, and a checked-in challenge starts a sync whose success shows a
 * notification. Create, update or delete broadcasts for challenges reset the index, so the next
 * location rebuilds it.
 */
package app.challenge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.extensions.requestSyncWithCallback
import com.zendelix.showcase.IntentFactory
import kotlin.jvm.internal.Ref
import app.challenge.ui.ChallengeTextFormatter
import location.TrackRecorderStates
import app.extensions.toApiLocation
import app.duration.ResourceTextBuilder
import app.display.SingletonHolder

class ChallengeTracker(context: Context) : TrackRecorderStates.RouteStateListener, PoiIndex.Listener
{
	private val context: Context = context
	private var poiIndex: PoiIndex? = null

	// Challenges that still have unfinished POIs; rebuilt on every full load and used by later
	// check-ins against the cached index.
	private var challenges = mutableListOf<Challenge>()
	// Ids of POIs already completed in the open challenges; filterNewPois removes them from hits
	// so a completed POI is not checked in again.
	private var checkedPoiIds = mutableListOf<String>()

	// Matches create, update and delete broadcasts for any challenge id.
	private val filters = arrayOf(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, id = "*"),
								  Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, id = "*"),
								  Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, id = "*"))

	private val receiver = object : BroadcastReceiver()
	{
		override fun onReceive(context: Context, intent: Intent)
		{
			if (intent.action == null) return
			// Any change to the challenges invalidates the POI index.
			release()
		}
	}

	// Recording data, recording state, GPS signal and speed threshold events are not used here.
	override fun onDataUpdated(data: DataCollectorBundle)
	{
	}

	override fun onLocationsUpdated(locations: List<Location>)
	{
		// Only the newest location of a batch is checked; an empty list does nothing.
		locations.lastOrNull()?.let { loadChallengesAt(it.toApiLocation()).async(::requestSyncForChallenge) }
	}

	override fun onStateChanged(previous: TrackRecorderStates.RecordingState, current: TrackRecorderStates.RecordingState)
	{
	}

	override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
	{
	}

	override fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
	{
	}

	override fun onReset()
	{
		// Reached through PoiIndex.reset during release; no challenge broadcasts arrive until the
		// index is created again.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
	}

	override fun onCreated()
	{
		// Reported once the index exists and this tracker is its listener, by attachListener or by
		// the first addSnippets after a reset, so the receiver is registered once per rebuild.
		LocalBroadcastManager.getInstance(context).run {
			filters.forEach { registerReceiver(receiver, it) }
		}
	}

	// Resolves to the checked-in challenge or null, plus a flag asking for a goal checkup. Without
	// an index it does a full load. With one it gives (null, false) for no hits, (null, true) when
	// all hits are completed, and otherwise checks in the new hits, giving (challenge, false).
	fun loadChallengesAt(location: ApiLocation): BaseRequest<Pair<Challenge?, Boolean>>
	{
		if (poiIndex == null)
		{
			poiIndex = PoiIndex.getInstance(context)

			val challengeTextFormatter = ChallengeTextFormatter(context)

			val challengesRepository = RepositoryManager.instance(context).challenges

			val params = ChallengesRepositoryQuery.builder().build()
			val challengesRequest = challengesRepository.loadChallenges(params)

			// Shared between the two chained steps below.
			val goalCheckup = Ref.BooleanRef()
			// buildChallengeRequest writes the flag and onHitPoiIdsResolved reads it, so this
			// chain order must hold.
			return challengesRequest
				.chain {
					buildChallengeRequest(location, goalCheckup, challengeTextFormatter, it)
				}.chain {
					onHitPoiIdsResolved(goalCheckup, location, it)
				}
		}

		val hitPoiIds = poiIndex!!.findPoiIdsNear(location)
		return if (hitPoiIds.isNotEmpty())
		{
			val filteredHitPoiIds = filterNewPois(hitPoiIds)
			if (filteredHitPoiIds.isEmpty())
			{
				// nothing to do, we already checked in every hit PoI.
				RequestFactory.createResultRequest(null to true)
			} else
			{
				tryPoiCheckin(filteredHitPoiIds, challenges, location).transform { challenge -> challenge.toPair() }
			}
		} else
		{
			RequestFactory.createResultRequest(null to false)
		}
	}

	// Only challenges that are not done and have collecting POIs count. Example: POIs a, b, c with
	// b completed put a, b, c in the index, b in checkedPoiIds and a, c in challengePois.
	private fun buildChallengeRequest(location: ApiLocation,
									  goalCheckup: Ref.BooleanRef,
									  challengeTextFormatter: ChallengeTextFormatter,
									  it: List<Challenge>) : BaseRequest<List<String>>
	{
		val challengePois = mutableListOf<OoiSnippet>()
		val localChallengePois = mutableListOf<OoiSnippet>()
		challenges.clear()
		checkedPoiIds.clear()
		it.forEach { challenge ->
			if (!challengeTextFormatter.isDone(challenge)
				&& challenge.challengeParticipant?.goal?.collectingPois?.isNotEmpty() == true)
			{

				val finishedPoiIds = challenge.challengeParticipant.progress?.let(challengeTextFormatter::collectCompletedPoiIds).orEmpty()
				// Merged across challenges, so the completed ids of every matching challenge are kept.
				checkedPoiIds.addAll(finishedPoiIds)
				// The POIs of every qualifying challenge reach the index, while
				// challengePois gathers unfinished POIs from all of them.
				localChallengePois.addAll(challenge.challengeParticipant.goal.collectingPois)

				val unfinishedPois = challenge.challengeParticipant.goal.collectingPois.filter { poi -> poi.id !in finishedPoiIds }.toList()
				if (unfinishedPois.isNotEmpty())
				{
					challenges.add(challenge)
					challengePois.addAll(unfinishedPois)
				}
			}
		}
		// Attaching before adding snippets lets ensureIndex report onCreated if the index was
		// reset.
		poiIndex?.attachListener(this@ChallengeTracker)
		poiIndex?.addSnippets(localChallengePois)
		val hitPoiIds = poiIndex?.findPoiIdsNear(location)
		// The flag is true for hits with no unfinished POIs or hits that are all completed; it is
		// false for new hits or no hits.
		return if (!hitPoiIds.isNullOrEmpty())
		{
			if (challengePois.isEmpty())
			{
				// in this case we can trigger a goal checkup immediately.
				goalCheckup.element = true
				RequestFactory.createResultRequest(listOf())
			} else
			{
				val filteredHitPoiIds = filterNewPois(hitPoiIds)
				// in this case we can trigger a goal checkup immediately.
				goalCheckup.element = filteredHitPoiIds.isEmpty()
				RequestFactory.createResultRequest(filteredHitPoiIds)
			}
		} else
		{
			goalCheckup.element = false
			RequestFactory.createResultRequest(listOf())
		}
	}

	// An empty list ends the chain as (null, flag); otherwise the new hits are checked in and the
	// flag is dropped.
	private fun onHitPoiIdsResolved(goalCheckup: Ref.BooleanRef, location: ApiLocation, it: List<String>): BaseRequest<Pair<Challenge?, Boolean>>
	{
		return if (it.isEmpty())
		{
			RequestFactory.createResultRequest(null to goalCheckup.element)
		} else
		{
			tryPoiCheckin(it, challenges, location).transform { challenge -> challenge.toPair() }
		}
	}

	// Pairs each tracked challenge with its hit goal POIs and passes the pairs to the repository
	// check-in. Empty or null ids give a request carrying NoResultException.
	private fun tryPoiCheckin(hitPoiIds: List<String>?, challenges: MutableList<Challenge>, apiLocation: ApiLocation) : BaseRequest<Challenge>
	{
		if (hitPoiIds.isNullOrEmpty())
		{
			return RequestFactory.createResultRequest(NoResultException("checkPoiHits: HitPoiIds are empty"))
		}

		val challengePoiPairs = mutableListOf<androidx.core.util.Pair<Challenge, List<OoiSnippet>>>()
		challenges.forEach { c ->
			val challengePois = c.goal.collectingPois?.filter {
				hitPoiIds.contains(it.id)
			}
			if (challengePois?.isNotEmpty() == true)
			{
				challengePoiPairs.add(androidx.core.util.Pair<Challenge, List<OoiSnippet>>(c, challengePois))
			}
		}
		val challengesRepository = RepositoryManager.instance(context).challenges
		return challengesRepository.tryPoiCheckin(challengePoiPairs, apiLocation)
	}

	// Returns a copy of the hits without completed ids; hits [a, b, c] with b checked give [a, c].
	private fun filterNewPois(hitPoiIds: List<String>): MutableList<String>
	{
		val filteredHitPoiIds = hitPoiIds.toMutableList()
		checkedPoiIds.forEach { p ->
			if (hitPoiIds.contains(p))
			{
				filteredHitPoiIds.remove(p)
			}
		}
		return filteredHitPoiIds
	}

	// reset also calls onReset, which unregisters the receiver; clearing poiIndex makes the next
	// location do a full load.
	private fun release()
	{
		poiIndex?.reset()
		poiIndex = null
	}

	// The goal checkup flag is not read here; only a checked-in challenge starts a challenges
	// sync, whose callback decides on the notification.
	private fun requestSyncForChallenge(pair: Pair<Challenge?, Boolean>?)
	{
		pair?.first ?: return

		RepositoryManager.instance(context).requestSyncWithCallback(Repository.Type.CHALLENGES) { syncError ->
			onSyncResult(pair, syncError)
		}
	}

	private fun onSyncResult(pair: Pair<Challenge?, Boolean>, syncError: SyncError?)
	{
		val challenge = pair.first

		// A notification is shown only when the sync finishes without an error.
		if (syncError == null && challenge != null)
		{
			showNotification(challenge)
		}
	}

	private fun showNotification(challenge: Challenge)
	{
		// Title and body fill placeholders with the challenge title and formatted POI progress. A
		// tap opens the challenge through an immutable PendingIntent with request code 0, which
		// FLAG_UPDATE_CURRENT refreshes for each new challenge.
		val builder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_other_id))
			.setSmallIcon(R.drawable.ic_challenges_24dp)
			.setContentTitle(
				ResourceTextBuilder.createWithResource(context, R.string.challenges_notification_poi_title)
					.replace("{title}", challenge.title)
					.text
			)

			.setContentIntent(
				PendingIntent.getActivity(
					context,
					0,
					IntentFactory.createOoiIntent(context, challenge.id),
					PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
				)
			)

			.setContentText(
				ResourceTextBuilder.createWithResource(context, R.string.challenges_notification_poi_body)
					.replace("{progress}", ChallengeTextFormatter(context).formatPoiProgress(challenge))
					.replace("{challenge_title}", challenge.title)
					.text
			)
			.setAutoCancel(true)

		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// A fixed id makes each new check-in notification replace the previous one.
		notificationManager.notify(NOTIFICATION_ID, builder.build())

	}

	companion object : SingletonHolder<ChallengeTracker, Context>(::ChallengeTracker)
	{
		private const val NOTIFICATION_ID = 67581

		/**
		 * Check-in results never ask for a goal checkup, so the flag is false.
		 */
		private fun Challenge.toPair(): Pair<Challenge, Boolean>
		{
			return this to false
		}
	}
}
