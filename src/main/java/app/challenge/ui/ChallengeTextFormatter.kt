/*
 * Turns challenge data from the SDK (challenges, snippets, goals, progress and participants) into
 * display text: date ranges, countdowns, goal amounts, progress, remaining amounts and completion
 * percentages. Most results come from ResourceTextBuilder filling string resources, or from
 * formatters taken from a FormatterFactory that is created once per instance. Goal, progress and
 * remaining text each check the measure fields in a fixed order and use the first one that is
 * non-null. Every POI count goes through collectCompletedPoiIds, which adds newly achieved ids to
 * the completed ones. Countdown methods read the system clock on each call, so the same input can
 * give different text later.
 */
package app.challenge.ui

import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import app.units.format.DistanceFormatter
import app.units.format.FormatterFactory
import app.duration.NumberFormatter
import app.duration.ResourceTextBuilder
import units.UnitSystem
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

class ChallengeTextFormatter(private val context: Context) {
    /**
     * Built once from the context and shared by most methods; formatDateRange creates its own
     * factory instead.
     */
    private val formatters = FormatterFactory.create(context)

    /**
     * A missing participant or missing progress gives false; only a percentage of 100 or more
     * counts.
     */
    fun isCompleted(challenge: Challenge): Boolean {
        return challenge.challengeParticipant?.progress != null &&
            challenge.challengeParticipant.progress.percentageCompleted >= 100
    }

    /**
     * A finished challenge counts as done even if its goal was not reached.
     */
    fun isDone(challenge: Challenge): Boolean {
        return isCompleted(challenge) || challenge.isFinished
    }

    /**
     * Returns null unless both start and end are present; both dates go through the same parse and
     * flag formatting so they match.
     */
    fun formatDateRange(challengeSnippet: ChallengeSnippet): String? {
        if (challengeSnippet.startDateTime == null || challengeSnippet.endDateTime == null) return null

        val dateFormatter = FormatterFactory.create(context).createDateFormatter()
        val startDate =
            dateFormatter.parseDateWithZone(challengeSnippet.startDateTime).formatWithFlags(131076)
        val endDate =
            dateFormatter.parseDateWithZone(challengeSnippet.endDateTime).formatWithFlags(131076)

        // The start date fills the first slot of the from-to resource and the end date fills the
        // second.
        return ResourceTextBuilder
            .createWithResource(context, R.string.date_fromTo_challenges)
            .withFirst(startDate)
            .withSecond(endDate)
            .getText()
    }

    /**
     * A finished snippet always gets the ended text. A running one counts down to its end date,
     * and any other counts down to its start date; both ladders go from days to one week, then
     * weeks, then months.
     */
    fun formatRemainingTime(challengeSnippet: ChallengeSnippet): String? {
        return if (!challengeSnippet.isFinished) {
            if (challengeSnippet.isRunning) {
                // daysUntil truncates to whole days, so 1 day and 23 hours left gives 1 and takes
                // the single-day branch.
                val daysToGo = daysUntil(challengeSnippet.endDateTime)
                // Less than a full day left, or a date already passed, gives 0 and so null rather
                // than text.
                if (daysToGo <= 0) null
                else if (daysToGo <= 1) {
                    ResourceTextBuilder
                        .createWithResource(context, R.string.challenges_endsIn1Day)
                        .getText()
                } else
                    if (daysToGo <= 6) {
                        ResourceTextBuilder
                            .createWithResource(context, R.string.challenges_endsInDays)
                            .withValue(daysToGo.toString())
                            .getText()
                    } else
                        if (daysToGo == 7L) {
                            // Exactly seven days uses the single-week text instead of the day
                            // count.
                            ResourceTextBuilder
                                .createWithResource(context, R.string.challenges_endsIn1Week)
                                .getText()
                        } else
                            if (daysToGo <= 7 * 12L) {
                                // Rounds up to whole weeks: 8 days gives (8+6)/7 = 2, 14 gives 2
                                // and 15 gives 3; at most 84 days reaches here, so the value is at
                                // most 12.
                                val weeksToGo = (daysToGo + 6) / 7
                                ResourceTextBuilder
                                    .createWithResource(context, R.string.challenges_endsInWeeks)
                                    .withValue(weeksToGo.toString())
                                    .getText()
                            } else {
                                // Only more than 84 days lands here, so monthsUntil returns at
                                // least 2 (85 days reads as month field 2).
                                ResourceTextBuilder
                                    .createWithResource(context, R.string.challenges_endsInMonths)
                                    .withValue(monthsUntil(challengeSnippet.endDateTime).toString())
                                    .getText()
                            }
            } else {
                // Same ladder as the running case, measured to the start date with the starts-in
                // resources.
                val daysToGo = daysUntil(challengeSnippet.startDateTime)
                if (daysToGo <= 0) null
                else if (daysToGo <= 1) {
                    ResourceTextBuilder
                        .createWithResource(context, R.string.challenges_startsInDay)
                        .getText()
                } else
                    if (daysToGo <= 6) {
                        ResourceTextBuilder
                            .createWithResource(context, R.string.challenges_startsInDays)
                            .withValue(daysToGo.toString())
                            .getText()
                    } else
                        if (daysToGo == 7L) {
                            ResourceTextBuilder
                                .createWithResource(context, R.string.challenges_startsIn1Week)
                                .getText()
                        } else
                            if (daysToGo <= 7 * 12L) {
                                val weeksToGo = (daysToGo + 6) / 7
                                ResourceTextBuilder
                                    .createWithResource(context, R.string.challenges_startsInWeeks)
                                    .withValue(weeksToGo.toString())
                                    .getText()
                            } else {
                                ResourceTextBuilder
                                    .createWithResource(context, R.string.challenges_startsInMonths)
                                    .withValue(monthsUntil(challengeSnippet.startDateTime).toString())
                                    .getText()
                            }
            }
        } else {
            ResourceTextBuilder
                .createWithResource(context, R.string.challenges_ended)
                .getText()
        }
    }

    /**
     * Returns 0 when the date is now or past; otherwise whole days are truncated, so 36 hours
     * gives 1.
     */
    fun daysUntil(date: String): Long {
        val today = System.currentTimeMillis()
        val deadline = formatters.createDateFormatter().parseDateWithZone(date).millis
        return if (deadline <= today) 0 else TimeUnit.MILLISECONDS.toDays(abs(deadline - today))
    }

    /**
     * A null goal, or a goal with none of the five measures set, gives an empty string.
     */
    fun formatGoal(challengeGoal: ChallengeGoal?): String {
        return if (challengeGoal == null) {
            ""
        } else if (challengeGoal.distance != null) {
            // Goal distances are always shown without decimals.
            formatDistance(challengeGoal.distance.toDouble(), true)
        } else if (challengeGoal.elevationGain != null) {
            String.format(formatters.createAltitudeFormatter().format(challengeGoal.elevationGain.toDouble()))
        } else if (challengeGoal.time != null) {
            // Goal time is read as hours here, while formatProgress and formatRemaining read their
            // time values as minutes.
            formatters.createDurationFormatter()
                .measureHours(challengeGoal.time.toDouble())
                .toDisplayString(false, false)
        } else if (challengeGoal.trackCount != null) {
            ResourceTextBuilder
                .createWithResource(context, R.string.msg_trackN)
                .withFirst(challengeGoal.trackCount.toString())
                .getText()
        } else if (challengeGoal.poiCount != null) {
            ResourceTextBuilder
                .createWithResource(context, R.string.challenges_goal_description_pois)
                .withFirst(challengeGoal.poiCount.toString())
                .getText()
        } else {
            ""
        }
    }

    /**
     * With no participant, the result depends only on whether the challenge id is in the local
     * repository.
     */
    fun getCompletionPercent(challengeSnippet: ChallengeSnippet, challengeParticipant: ChallengeParticipant?): Int? {
        return if (challengeParticipant == null) {
            // Not participating: 0 if the challenge is stored locally, otherwise null.
            val isCached = RepositoryManager.instance(context).getChallenges().hasId(challengeSnippet.id)
            if (isCached) 0 else null
        } else {
            // This is also true when progress is null, and the safe calls then give null.
            if (challengeParticipant.progress?.newlyAchieved.isNullOrEmpty()) {
                challengeParticipant.progress?.percentageCompleted?.toDouble()?.roundToInt()
            } else {
                (100 * collectCompletedPoiIds(challengeParticipant.progress).size) / challengeParticipant.goal.poiCount.toInt()
            }
        }
    }

    fun formatCompletion(challengeSnippet: ChallengeSnippet, challengeParticipant: ChallengeParticipant?): String? {
        // Null from getCompletionPercent is passed through as null instead of a percent string.
        val completionPercent = getCompletionPercent(challengeSnippet, challengeParticipant)?.toInt()
            ?: return null
        return formatters.createPercentFormatter().setPercentage(completionPercent).formatWith(NumberFormatter.groupedWhole())
    }

    fun formatProgress(challengeProgress: ChallengeProgress): String {
        // Invalid progress gives an empty string before any field is checked; after that the first
        // non-null completed measure wins.
        return when {
            !challengeProgress.isValid -> ""
            challengeProgress.distanceCompleted != null -> formatDistance(challengeProgress.distanceCompleted.toDouble())
            challengeProgress.elevationGainCompleted != null -> String.format(formatters.createAltitudeFormatter().format(challengeProgress.elevationGainCompleted.toDouble()))
            challengeProgress.timeCompleted != null -> formatters.createDurationFormatter().measureMinutes(challengeProgress.timeCompleted.toDouble()).toDisplayString(false, false)
            challengeProgress.trackCountCompleted != null -> challengeProgress.trackCountCompleted.toString()
            // The POI count is the merged id list size, not a stored count.
            challengeProgress.poisCompleted != null -> collectCompletedPoiIds(challengeProgress).size.toString()
            else -> ""
        }
    }

    fun formatRemaining(challengeParticipant: ChallengeParticipant): String {
        // Both the participant and its progress must be valid, or the result is empty.
        return when {
            !challengeParticipant.isValid -> ""
            challengeParticipant.progress?.isValid != true -> ""
            // Negative remaining distance, elevation and time are shown as zero; track and POI
            // remainders are not clamped.
            challengeParticipant.progress.distanceRemaining != null -> formatDistance((if (challengeParticipant.progress.distanceRemaining > 0) challengeParticipant.progress.distanceRemaining else 0.0))
            challengeParticipant.progress.elevationGainRemaining != null -> String.format(formatters.createAltitudeFormatter().format(if (challengeParticipant.progress.elevationGainRemaining > 0) challengeParticipant.progress.elevationGainRemaining else 0.0))
            challengeParticipant.progress.timeRemaining != null -> formatters.createDurationFormatter().measureMinutes(if (challengeParticipant.progress.timeRemaining > 0) challengeParticipant.progress.timeRemaining else 0.0).toDisplayString(false, false)
            challengeParticipant.progress.trackCountRemaining != null -> challengeParticipant.progress.trackCountRemaining.toString()
            // poisRemaining only picks this branch; the shown number is the goal poiCount minus
            // merged completed ids, so a goal of 10 with 4 ids gives 6.
            challengeParticipant.progress.poisRemaining != null -> (challengeParticipant.goal.poiCount.toInt() - collectCompletedPoiIds(challengeParticipant.progress).size).toString()
            else -> ""
        }
    }

    /**
     * Ids from newlyAchieved with a null id are dropped. The rest are appended after
     * completedPoiIds as they are, so an id present in both lists is counted twice; a null
     * completed list counts as empty.
     */
    fun collectCompletedPoiIds(challengeProgress: ChallengeProgress): List<String> {
        val fromNewlyAchieved = challengeProgress.newlyAchieved.mapNotNull { it.id }
        return if (fromNewlyAchieved.isEmpty())
            challengeProgress.completedPoiIds ?: emptyList()
        else
            (challengeProgress.completedPoiIds ?: emptyList()) + fromNewlyAchieved
    }

    fun fillGoalTemplate(titleTemplate: String, challengeGoal: ChallengeGoal?): String {
        // Replaces every {1} with the goal text; an empty goal text just removes the placeholder.
        return titleTemplate.replace("{1}", formatGoal(challengeGoal))
    }

    fun formatPoiProgress(challenge: Challenge): String {
        // The first number is the merged completed id count, or 0 when progress is null; the
        // second is the goal's poiCount.
        return ResourceTextBuilder.createWithResource(context, R.string.x_of_y)
            .withFirst(challenge.challengeParticipant.progress?.let(::collectCompletedPoiIds).orEmpty().size.toString())
            .withSecond(challenge.challengeParticipant.goal.poiCount.toString())
            .getText()
    }

    /**
     * Treats the gap as milliseconds since the epoch and reads it back through the calendar. Under
     * a year it returns the month field, so about 100 days gives 3; at a year or more it adds
     * twelve months per whole year to the month field, so 400 days gives 13.
     */
    fun monthsUntil(date: String): Int {
        val nowMillis = System.currentTimeMillis()
        val dtMillis = formatters.createDateFormatter().parseDateWithZone(date).millis
        // Past or current dates give 0 before any calendar work.
        if (dtMillis <= nowMillis) return 0
        val calendar = Calendar.getInstance().apply {
            timeInMillis = TimeUnit.MILLISECONDS.toMillis(abs(dtMillis - nowMillis))
        }
        return if ((calendar.get(Calendar.YEAR) - 1970) == 0)
            calendar.get(Calendar.MONTH)
        else
            (calendar.get(Calendar.YEAR) - 1970) * 12 + calendar.get(Calendar.MONTH)
    }

    fun formatDistance(distanceInMeters: Double, noDecimals: Boolean = false): String {
        val distanceFormatter: DistanceFormatter =
            if (formatters.resolvedDistanceUnits() == UnitSystem.IMPERIAL && distanceInMeters > 1600) {
                formatters.createDistanceFormatter().setDistanceMiles(floor(distanceInMeters / 1600))
            } else {
                formatters.createDistanceFormatter().setDistanceMeters(distanceInMeters)
            }
        // noDecimals switches to grouped whole-number output; otherwise the formatter's default
        // format decides the decimals.
        return if (noDecimals) distanceFormatter.formatWith(NumberFormatter.groupedWhole()) else distanceFormatter.format()
    }

    companion object
}
