/*
 * Caches share tokens by ooiId in one private SharedPreferences file. A null argument turns a call
 * into a no-op, or into a null result for getToken.
 */
package app.shell

import android.content.Context
import kotlin.jvm.JvmStatic

object ShareTokenCache {
    @JvmStatic
    fun clearTokens(context: Context?) {
        // Removes every cached token at once, not just one id.
        context?.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    @JvmStatic
    fun getToken(context: Context?, ooiId: String?): String? {
        return ooiId?.let { id ->
            context?.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)?.getString(id, null)
        }
    }

    @JvmStatic
    fun saveToken(context: Context?, ooiId: String?, token: String?) {
        ooiId?.let { id ->
            token?.let {
                // apply writes to disk asynchronously, yet a getToken right after it already sees
                // the new value.
                context?.getSharedPreferences("preferences_share_token_cache", Context.MODE_PRIVATE)?.edit()
                        ?.putString(id, it)
                        ?.apply()
            }
        }
    }
}
