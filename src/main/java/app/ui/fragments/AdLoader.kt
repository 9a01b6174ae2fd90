package app.ui.fragments

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.views.AdMobView

/**
 * Decides where banner ads appear: only when the project enables AdMob and never for Pro users.
 * The banner views themselves ([AdMobView]) render nothing in this build.
 */
object AdLoader {

    enum class BannerType { EXTERNAL, EXTERNAL_SMALL, DISCOVER }

    private fun adsEnabled(context: Context) = context.resources.getBoolean(R.bool.firebase__admob__enabled)

    private fun isProUser(context: Context) =
        UserProfileLoader.getInstance(context.applicationContext as android.app.Application).value?.membership?.isProUser == true

    @JvmStatic
    fun loadAds(context: Context?, proUser: Boolean, views: Collection<AdMobView>) {
        context ?: return
        val show = !proUser && adsEnabled(context)
        views.forEach { it.visibility = if (show) View.VISIBLE else View.GONE }
    }

    @JvmStatic
    fun loadAd(fragment: Fragment, view: AdMobView?) {
        val context = fragment.context ?: return
        view?.let { loadAds(context, isProUser(context), listOf(it)) }
    }

    @JvmStatic
    fun load(fragment: Fragment, view: AdMobView?) = loadAd(fragment, view)

    /** An ad for list [position]; compact lists get the small banner. */
    @JvmStatic
    fun requestAd(context: Context, source: Any?, position: Int, compact: Boolean, ooi: Any?, views: Collection<AdMobView>) {
        views.forEach { it.setPosition(position) }
        loadAds(context, isProUser(context), views)
    }
}
