/*
 * Tracks the installed version in a private preferences file. detectState compares the stored
 * version code with this build's code, and updateState records new installs and upgrades with a
 * timestamp. The same file holds the default API server as one of three resource strings, which
 * are mapped back to an ApiServer on load. The companion supplies the version string and a
 * multi-line debug report.
 */
package app.settings

import android.content.Context
import android.os.Build
import com.zendelix.gozo.R
import com.zendelix.sdk.Configuration.ApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

class VersionInfo(context: Context) {

    private val preferences = context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE)

    fun detectState(): VersionState {
        // -1 means no code has been stored yet.
        val currentVersionCode = preferences.getInt("app_version_code", -1)

        // 4136282 is the version code of this build
        return when {
            // Examples: nothing stored gives NewInstall, a stored 4136000 gives Upgrade from it,
            // and a stored code equal to or above this build's gives UpToDate.
            currentVersionCode == -1 -> NewInstall(4136282)
            currentVersionCode < 4136282 -> Upgrade(currentVersionCode, 4136282)
            else -> UpToDate
        }
    }

    fun updateState(): VersionState {

        // detectState only reads. This call writes the state's version code, while UpToDate writes
        // nothing, so a stored code above this build's stays as it is.
        val upToDate = detectState()
        when (upToDate) {
            is UpToDate -> {
                // do nothing
            }
            is NewInstall -> {
                // A new install records the install time; an upgrade records the update time
                // instead and leaves the install time unchanged.
                preferences.edit()
                    .putInt("app_version_code", upToDate.versionCode)
                    .putLong("app_install_time", System.currentTimeMillis())
                    .apply()
            }
            is Upgrade -> {
                preferences.edit()
                    .putInt("app_version_code", upToDate.versionCode)
                    .putLong("app_update_time", System.currentTimeMillis())
                    .apply()
            }
        }

        return upToDate
    }

    fun saveDefaultApiServer(context: Context, apiServer: ApiServer) {
        // Flags are checked in the order production, approval, development, and the first true one
        // wins. When none is true, null is stored, which removes the key, so loading then returns
        // null.
        val stringValue = when {
            apiServer.isProduction -> context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval -> context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment -> context.getString(R.string.preference_value_app_developer_api_server_development)
            else -> null
        }

        preferences
            .edit()
            .putString("version_default_api_server", stringValue)
            .apply()
    }

    fun loadDefaultApiServer(context: Context): ApiServer? {
        val savedServer = preferences.getString("version_default_api_server", null) ?: return null

        val production = context.getString(R.string.preference_value_app_developer_api_server_production)
        val approval = context.getString(R.string.preference_value_app_developer_api_server_approval)
        val development = context.getString(R.string.preference_value_app_developer_api_server_development)

        // A stored string that matches none of the current resource strings yields null, as does
        // an absent key.
        return when (savedServer) {
            production -> ApiServer.production()
            approval -> ApiServer.approval()
            development -> ApiServer.development()
            else -> null
        }
    }

    companion object Companion {

        private val versionString: String = "3.17.17 (4136282)"

        /**
         * Formatted once when the companion is initialised, using the device's default locale and
         * time zone.
         */
        private val buildDate: String =
            SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                .format(Date(1731402074427L))

        /**
         * Returns the version string,
         * starting with the version-name followed by the version-code.
         * Ex. "1.0.0 (6)".
         */
        @JvmStatic
        fun getVersionString(): String = versionString

        /**
         * Returns the debug-info report.
         * @param context is required to access device specific information.
         * @return is a debug report String how it should be shown.
         */
        @JvmStatic
        fun getDebugInfo(context: Context): String {
            // Lines in order: app display and internal name, then fixed build-description lines
            // including getVersionString() and buildDate, a blank line, the device model with the
            // device name, and the Android release with its SDK level.
            val sb = StringBuilder()

            sb.apply {
                append("${context.getString(R.string.app__display_name)} (${context.getString(R.string.app__name)})\n")
            }

            sb.apply {
                append("com.example.hikingapp")
                    .appendLine()
            }

            sb.apply {
                append(getVersionString()).appendLine()
            }

            sb.apply {
                append(buildDate)
                    .appendLine()
            }

            sb.apply {
                append("master (9859535e9a)")
                    .appendLine()
            }

            sb.apply {
                append("ci_deploy_private")
                    .appendLine()
            }

            sb.apply {
                append("release (noFirebaseNoFacebookNoAdmobNoIapNoHealthConnect)")
                    .appendLine()
                    .appendLine()
            }

            sb.apply {
                append(Build.MODEL)
                    .append(" (").append(Build.DEVICE).append(")")
                    .append("\n")
            }

            sb.apply {
                append("Android ").append(Build.VERSION.RELEASE)
                    .append(" (").append(Build.VERSION.SDK_INT).append(")")
                    .append("\n")
            }

            return sb.toString()
        }
    }
}
