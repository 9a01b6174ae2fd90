package com.zendelix.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.BaseBundle
import okhttp3.Credentials
import com.zendelix.sdk.logging.LogcatLogger

/**
 * Builds the default Configuration from application meta-data in the manifest.
 */
internal object ManifestReader {

    /**
     * String constant for reading the API key from the Manifest
     */
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"

    /**
     * String constant for reading the project ID from the Manifest
     */
    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"

    /**
     * String constant for reading the API server from the Manifest
     */
    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"

    /**
     * String constant for reading the username from the Manifest
     */
    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"

    /**
     * String constant for reading the password from the Manifest
     */
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    /**
     * Returns the shared default configuration if one is set, otherwise reads the
     * [Configuration] information from the `AndroidManifest.xml` and
     * stores it as the shared default configuration information.
     *
     * @return The shared default configuration information or null if no data
     * was found in the manifest.
     */
    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        // A shared configuration already set always wins; the manifest is read only when none
        // exists.
        OA.sharedConfiguration?.let {
            return it
        }

        // Destructuring relies on the array order built in readOAMetaData: projectId, apiKey,
        // server, username, password.
        readOAMetaData(context)?.let { (projectId, apiKey, apiServerUrl, username, password) ->
            val builder = Configuration.builder()
                .projectId(projectId)
                .apiKey(apiKey)

            apiServerUrl?.let {
                // Known names match case-insensitively; any other value is used as a custom server
                // URL.
                val apiServer = when {
                    apiServerUrl.equals(VALUE_OA_API_SERVER_PRODUCTION, ignoreCase = true) -> {
                        Configuration.ApiServer.production()
                    }

                    apiServerUrl.equals(VALUE_OA_API_SERVER_APPROVAL, ignoreCase = true) -> {
                        Configuration.ApiServer.approval()
                    }

                    apiServerUrl.equals(VALUE_OA_API_SERVER_DEVELOPMENT, ignoreCase = true) -> {
                        Configuration.ApiServer.development()
                    }

                    else -> {
                        Configuration.ApiServer.other(apiServerUrl)
                    }
                }
                // Credentials are used only when both username and password are present.
                val credentials = when {
                    username != null && password != null ->
                        Credentials.basic(username, password)

                    else -> null
                }

                // Credentials are applied only together with a server entry; without apiServer
                // they are ignored.
                builder.apiServer(apiServer, credentials)
            }

            builder.logger(LogcatLogger())

            // The result is stored as the shared configuration, so later calls return it without
            // reading the manifest again.
            return builder.build().also {
                OA.sharedConfiguration = it
            }
        }

        return null
    }

    // -- Helpers --

    private fun readOAMetaData(context: Context): Array<String?>? {
        val data: BaseBundle
        try {
            val packageManager = context.packageManager
            val application = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            data = application.metaData ?: return null
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        var apiKey: String? = null
        var projectId: String? = null
        var apiServer: String? = null
        var apiUsername: String? = null
        var apiPassword: String? = null

        for (key in data.keySet()) {
            when (key) {
                KEY_OA_PROJECT_ID -> projectId = data.getString(key)
                KEY_OA_API_KEY -> apiKey = data.getString(KEY_OA_API_KEY)
                KEY_OA_API_SERVER -> apiServer = data.getString(KEY_OA_API_SERVER, null)
                KEY_OA_API_USERNAME -> apiUsername = data.getString(KEY_OA_API_USERNAME, null)
                KEY_OA_API_PASSWORD -> apiPassword = data.getString(KEY_OA_API_PASSWORD, null)
            }
        }

        // Project id and API key are both required; without either, no configuration is built.
        return when {
            projectId == null || apiKey == null -> null
            else -> arrayOf(projectId, apiKey, apiServer, apiUsername, apiPassword)
        }
    }

}
