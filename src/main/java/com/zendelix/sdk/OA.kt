/*
 * Builds the SDK's Android entry point on top of OABase from a Configuration, which is read from
 * the manifest when none is passed; if that read yields null, construction throws
 * IllegalArgumentException. Stores set on the Configuration win; otherwise a private
 * SharedPreferences file and an EncryptedSharedPreferences file are used, and HTTP caching goes to
 * a folder under the app cache dir. When the encrypted store is opened, a user password left in an
 * older encrypted file is moved into the new one.
 */
package com.zendelix.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.zendelix.sdk.api.community.CommunityUserApi
import java.io.File

/**
 * Our main SDK object that represents the entire SDK API.
 */
open class OA @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null")
) : OABase(
    configuration = configuration,
    dataStore = configuration.dataStore
        ?: SharedPreferencesDataStore(context.getSharedPreferences(DATA_STORE_NAME, Context.MODE_PRIVATE)),
    encryptedDataStore = configuration.encryptedDataStore
        ?: createEncryptedDataStore(context.applicationContext),
    cacheDir = File(context.cacheDir, HTTP_CACHE_DIR_NAME),
) {

    /**
     * Only the application context is kept, so the object does not hold on to an Activity passed
     * in by the caller.
     */
    val context: Context = context.applicationContext

    companion object {

        private const val MIGRATE_ENCRYPTED_PREFERENCES_FILENAME = "community_user_api_encrypted_preferences"
        private const val MIGRATE_KEY_USER_PASSWORD = "user_password"

        /**
         * Globally shared configuration.
         */
        @JvmStatic
        @get:Synchronized
        @set:Synchronized
        var sharedConfiguration: Configuration? = null

        /**
         * With DATA_STORE_NAME "oasdk_data_store" this gives the file name
         * "oasdk_data_store_encrypted".
         */
        private val ENCRYPTED_DATA_STORE_NAME = DATA_STORE_NAME + "_encrypted"

        private fun createEncryptedDataStore(context: Context): DataStore {
            val applicationContext = context.applicationContext
            // The block captures the application context, not the caller's, and may give null when
            // the encrypted file cannot be opened.
            return SharedPreferencesDataStore {
                getEncryptedPreferences(applicationContext)
            }
        }

        /**
         * Returns null only when the new file fails to open, and then the old file is left
         * untouched. If only the old file fails, the migration is skipped and the new file is
         * still returned.
         */
        private fun getEncryptedPreferences(context: Context): SharedPreferences? {
            // Try to get the preferences with the new name first
            val encryptedPreferences = getEncryptedSharedPreferences(context, ENCRYPTED_DATA_STORE_NAME)
                ?: return null

            // Only migrate the user password from the old store if available
            val oldPreferences = getEncryptedSharedPreferences(context, MIGRATE_ENCRYPTED_PREFERENCES_FILENAME)
            if (oldPreferences != null) {
                // With no password in the old file nothing is written, and the new store is
                // returned as it is.
                val oldUserPassword = oldPreferences.getString(MIGRATE_KEY_USER_PASSWORD, null)
                if (oldUserPassword != null) {
                    // The password is stored under the key DataStore.makeKey builds from the
                    // CommunityUserApi class name, so that API finds it there. The old entry is
                    // removed once copied, so it is migrated only once.
                    encryptedPreferences.edit()
                        .putString(
                            DataStore.makeKey(CommunityUserApi::class.java.name, MIGRATE_KEY_USER_PASSWORD),
                            oldUserPassword
                        )
                        .apply()
                    // The old entry is removed only after the copy. If the process stops between
                    // the two edits, the value is copied again on the next call and writes the
                    // same key over.
                    oldPreferences.edit()
                        .remove(MIGRATE_KEY_USER_PASSWORD)
                        .apply()
                }
            }

            return encryptedPreferences
        }

        /**
         * Both files are opened with the same Keystore master key. Keys use AES256_SIV, which is
         * deterministic, so a lookup by name finds the same encrypted key each time; values use
         * AES256_GCM.
         */
        private fun getEncryptedSharedPreferences(context: Context, name: String): SharedPreferences? {
            try {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                return EncryptedSharedPreferences.create(
                    name,
                    masterKey,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Any failure here is printed and turned into null rather than thrown, so callers
                // must handle null.
                e.printStackTrace()
                return null
            }
        }

    }

}
