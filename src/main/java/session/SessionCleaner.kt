package session

import android.content.Context
import android.webkit.CookieManager

/** Drops what the logged-in user left on the device: web session cookies and the My Page filter. */
class SessionCleaner(context: Context) {
    private val context = context.applicationContext

    fun clear() {
        runCatching { CookieManager.getInstance().removeAllCookies(null) }
        context.getSharedPreferences("my_page_preferences", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
