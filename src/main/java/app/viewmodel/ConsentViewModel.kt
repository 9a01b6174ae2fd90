/*
 * Writes the user's choices for two groups of offer consents back to the user profile, and decides
 * when a consent dialog should be shown. A filter holds one array of allowed values for each
 * dot-separated segment of a key. filterSettings uses a filter to pick existing settings, and
 * expandFilterKeys uses it to list every key the filter allows. applyOffers rewrites those keys on
 * a builder, updates the profile repository and, on success, requests a user-profile sync. The
 * companion stores the time the dialog was last shown in shared preferences, and
 * shouldShowGdprDialog checks it for a seven-day gap.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import app.live.UserProfileLoader
import app.settings.DialogSettings
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.failIfNull
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class ConsentViewModel(application: Application) : AndroidViewModel(application) {

    fun applyOffers(
        oaOffers: Boolean,
        partnerOffers: Boolean,
        callback: (errorMessage: String?) -> Unit,
    ) {
        // Uses the value the shared loader already holds; if nothing is loaded yet, it reports an
        // error at once instead of waiting.
        val user = UserProfileLoader.getInstance(getApplication()).value ?: run {
            callback("ERROR: can't load user")
            return
        }

        val userBuilder = user.newBuilder()

        // Filters are applied for both offer groups; when one fails, the error is reported once
        // and nothing is updated.
        if (!applyFilter(user, userBuilder, oaOffersFilter, oaOffers)
            || !applyFilter(user, userBuilder, partnerOffersFilter, partnerOffers)
        ) {
            callback("ERROR: error when applying settings")
            return
        }

        val userProfileRepository =
            RepositoryManager.instance(getApplication()).userProfile

        // The update runs asynchronously, so the caller learns the outcome only through
        // notifySyncResult.
        userProfileRepository.update(userBuilder.build()).failIfNull().asyncResult {
            notifySyncResult(callback, it)
        }
    }

    private fun notifySyncResult(
        callback: (errorMessage: String?) -> Unit,
        result: kotlin.Result<User>
    ) {
        // A sync is requested only after a successful update. On failure the exception message is
        // reported, and it may print as null.
        if (result.isFailure) {
            callback("ERROR: failure: ${result.exceptionOrNull()?.message}")
        } else {
            RepositoryManager.instance(getApplication())
                .requestSync(SyncTrigger.AUTOMATIC, Repository.Type.USER_PROFILE)

            callback(null)
        }
    }

    private fun applyFilter(
        user: User,
        userBuilder: User.Builder,
        filter: Array<Array<String>>,
        value: Boolean,
    ): Boolean {
        // Returns false when no setting matches the filter, since first() needs at least one.
        val consentSettings = filterSettings(user, filter)
        if (consentSettings.isEmpty()) {
            return false
        }

        // Keys come from the filter, not from the matched settings, so every key the filter allows
        // is written. Each one is built from the first matched setting, with key, value and
        // userHasChosen replaced.
        val oaOffersKeys = expandFilterKeys(filter)

        oaOffersKeys.forEach { key ->
            userBuilder.updateConsentSetting(
                consentSettings.first().newBuilder()
                    .key(key.toString())
                    .value(value)
                    .userHasChosen(true)
                    .build()
            )
        }

        return true
    }

    /**
     * Expands filter array (see below) into list containing all possible keys.
     *
     * Example:
     *
     * Filter:
     * [ [consent], [notif], [email, push], [productOffers] ]
     *
     * Result of expandFilterKeys(Filter):
     * [
     *   consent.notif.email.productOffers
     *   consent.notif.push.productOffers
     * ]
     */
    private fun expandFilterKeys(filter: Array<Array<String>>): List<StringBuilder> {
        val result = mutableListOf<StringBuilder>()

        // Each value of the first segment is prefixed, with a dot, to every key expanded from the
        // remaining segments; with one segment left, each value becomes a key by itself. An empty
        // inner array yields no keys, and an empty filter throws because filter[0] does not exist.
        for (s in filter[0]) {
            val sb = StringBuilder()

            sb.append("$s")

            val copy = filter.sliceArray(1 until filter.size)

            if (copy.isNotEmpty()) {
                sb.append(".")
                expandFilterKeys(copy).forEach { further ->
                    result.add(StringBuilder(sb).append(further))
                }
            } else {
                result.add(sb)
            }
        }

        return result
    }

    companion object {

        fun filterSettings(
            user: User,
            filter: Array<Array<String>>,
        ): List<ConsentSetting> {
            val consents: List<ConsentSetting> = user.consentAttributes.flatMap { attribute ->
                attribute.sections.flatMap { section ->
                    section.options.flatMap { option ->
                        option.settings
                    }
                }
            }

            // A setting matches when its key has a segment at every filter position and each of
            // those segments is among the allowed values; extra trailing segments are ignored. For
            // example, consent.notif.push.productOffers matches oaOffersFilter, but
            // consent.notif.sms.productOffers does not.
            return consents.filter { setting ->
                val parts = setting.key.split(".")

                filter.withIndex().all { (index, allowedValues) ->
                    parts.size > index && parts[index] in allowedValues
                }
            }.map { it }
        }

        val oaOffersFilter: Array<Array<String>> = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("productOffers")
        )

        val partnerOffersFilter: Array<Array<String>> = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("exclusiveNews")
        )

        private const val PREFS_NAME = "gdpr_dialog_preferences"

        private const val LAST_SHOWN_DATE = "gdpr_dialog_shown_last_time"

        @JvmStatic
        fun shouldShowGdprDialog(application: Application): Boolean {
            // The dialog is limited to one app package and to an app start count of at least 2.
            if (application.packageName != application.getString(R.string.oa_app_package_name)) {
                return false
            }

            val appStartCount = DialogSettings(application).getAppStartCount()
            if (appStartCount < 2) {
                return false
            }

            val user = UserProfileLoader.getInstance(application).value ?: return false

            val sharedPreferences =
                application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // With no stored time, the default of -1 makes the elapsed time exceed seven days, so
            // the first check passes this step.
            val lastShownDate = sharedPreferences.getLong(LAST_SHOWN_DATE, -1L)

            val waitedEnough =
                System.currentTimeMillis() - lastShownDate > TimeUnit.DAYS.toMillis(7)

            if (!waitedEnough) {
                return false
            }

            val settings = mutableListOf<ConsentSetting>().apply {
                arrayOf(oaOffersFilter, partnerOffersFilter).forEach {
                    addAll(filterSettings(user, it))
                }
            }

            // Only shown when matching settings exist and none has been chosen or enabled
            return settings.isNotEmpty() && settings.none { it.userHasChosen || it.value }
        }

        /**
         * Without this call the stored time stays unset, and the seven-day check in
         * shouldShowGdprDialog always passes.
         */
        fun markGdprDialogShown(context: Context) {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            sharedPreferences.edit()
                .putLong(LAST_SHOWN_DATE, System.currentTimeMillis())
                .apply()
        }
    }
}
