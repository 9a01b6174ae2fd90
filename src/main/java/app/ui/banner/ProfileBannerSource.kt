/*
 * Contract for a view that shows a list of profile banners and reports their link clicks to one
 * listener.
 */
package app.ui.banner

import app.units.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

interface ProfileBannerSource {
    fun setClickListener(listener: OnLinkClickListener)
    fun showBanners(app: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, banners: List<ProfileBanner>)
}
