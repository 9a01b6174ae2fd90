/*
 * Derives display text and subscription state from a Membership by finding the subscription whose
 * id matches subscriptionId and parsing its date strings with the app's date formatter.
 */
package app.extensions

import android.content.Context
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Subscription
import java.util.Calendar
import java.util.Date

val Membership.isProOrProPlus get() = isProUser || isProPlusUser()

val Membership.isBasic: Boolean
	get() {
		return level == 0
	}

/**
 * The subscription whose id matches [Membership.subscriptionId].
 */
val Membership.currentSubscription: Subscription?
	get() {
		// Returns null when no entry has a matching id.
		return subscriptions.firstOrNull { it?.id == subscriptionId }
	}

fun Membership.getValidSubscription(context: Context): Subscription? {
	val subscription = currentSubscription
	val expiresAt = subscription?.expiresAt

	return if (expiresAt != null) {
		val expiresMillis = FormatterFactory.createWithUnits(context)
			.createDateFormatter()
			.parseDateWithZone(expiresAt)
			.millis

		// A subscription counts as valid only while its parsed expiry lies strictly after the
		// current time; a subscription without expiresAt is never valid.
		if (Date(expiresMillis).after(Calendar.getInstance().time)) {
			currentSubscription
		} else {
			null
		}
	} else {
		null
	}
}

fun Membership.getActiveSubscription(context: Context): Subscription? {
	val subscription = getValidSubscription(context)
	return if (subscription?.isCancelled == true) {
		subscription
	} else {
		null
	}
}

fun Membership.describeMembership(context: Context): String {
	// Only non-pro users get the placeholder resource; for pro users both dates must be available,
	// otherwise a literal hyphen is returned.
	return when {
		!isProUser -> {
			context.getString(R.string.no_value_hyphen)
		}
		else -> {
			val lastBilledText = getLastBilledText(context)
			val nextBillingText = getNextBillingText(context)

			if (lastBilledText != null && nextBillingText != null) {
				"$lastBilledText - $nextBillingText"
			} else {
				"-"
			}
		}
	}
}

fun Membership.getNextBillingText(context: Context): String? {
	val subscription = currentSubscription
	val formatter = FormatterFactory.createWithUnits(context).createDateFormatter()
	val nextBillingDate = subscription?.nextBillingDate
	val expiresAt = subscription?.expiresAt
	return when {
		nextBillingDate != null -> {
			val nextBillingMillis = formatter.parseDateWithZone(nextBillingDate).millis
			val calendar = Calendar.getInstance()
			calendar.time = Date(nextBillingMillis)
			// The shown date is the day before the next billing date, e.g. a billing date on the
			// 10th displays the 9th; expiresAt is shown unchanged only when no billing date
			// exists.
			calendar.add(Calendar.DATE, -1)
			formatter.dateFromMillis(calendar.timeInMillis).formatDefault()
		}
		expiresAt != null -> {
			formatter.parseDateWithZone(expiresAt).formatDefault()
		}
		else -> null
	}
}

fun Membership.getLastBilledText(context: Context): String? {
	// Prefers lastBilledAt and falls back to createdAt, so a subscription that has never been
	// billed shows its creation date.
	val lastBilledAt = if (currentSubscription?.lastBilledAt != null) {
		currentSubscription?.lastBilledAt
	} else if (currentSubscription?.createdAt != null) {
		currentSubscription?.createdAt
	} else {
		null
	}

	return if (lastBilledAt != null) {
		FormatterFactory
			.createWithUnits(context)
			.createDateFormatter()
			.parseDateWithZone(lastBilledAt)
			.formatDefault()
	} else {
		null
	}
}
