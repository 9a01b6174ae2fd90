/*
 * Shows a horizontally paged set of profile banners with dot indicators, and hides itself when
 * there is nothing to show. The host passes its link listener to setClickListener and its banners
 * to showBanners. showBanners builds one ProfileBannerView per banner ahead of time and hands the
 * views to BannerPagerAdapter. Each banner button click goes back through this view to the stored
 * listener. updateVisibility reads the adapter's page count after every content change to decide
 * whether the whole view and the dots are visible.
 */
package com.zendelix.showcase.community.incentive

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.ui.banner.OnLinkClickListener
import app.ui.banner.ProfileBannerSource
import app.ui.banner.ProfileBannerView
import app.units.format.FormatterFactory
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.showcase.framework.views.AdjustToChildrenSizeViewPager

class ProfileBannersViewPager(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), ProfileBannerSource {

    /**
     * Read when a button is clicked, not when pages are built, so a listener set after showBanners
     * still receives clicks; while null, clicks are dropped.
     */
    private var listener: OnLinkClickListener? = null

    init {
        initView(context)
    }

    override fun setClickListener(listener: OnLinkClickListener) {
        this.listener = listener
    }

    override fun showBanners(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, banners: List<ProfileBanner>) {
        // An empty list removes the adapter, so updateVisibility sees 0 pages and hides the whole
        // view.
        if (banners.isNullOrEmpty()) {
            viewPager.adapter = null
            updateVisibility()
            return
        }

        // Every page view is built and bound up front; the adapter only attaches and detaches
        // these instances.
        val pages = banners.map {
            ProfileBannerView(context).apply {
                bind(glideRequests, it)
                setButtonClickListener(object : OnLinkClickListener { override fun onLinkClick(url: String) { this@ProfileBannersViewPager.listener?.onLinkClick(url) } })
            }
        }

        // Keeping as many offscreen pages as there are banners keeps every page attached; e.g. 4
        // banners give a limit of 4.
        viewPager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        viewPager.adapter = BannerPagerAdapter(pages)
        updateVisibility()
    }

    fun initView(context: Context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        View.inflate(context, R.layout.view_my_page_profile_banners_view_pager, this)
        orientation = VERTICAL
        // On API 29 and above, stops the system's forced dark mode from recolouring the banners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }

        viewPager = findViewById(R.id.view_pager)
        viewPagerDots = findViewById(R.id.view_pager_dots)
        // With auto refresh on, the dots follow the adapter whenever showBanners replaces it.
        viewPagerDots.setupWithViewPager(viewPager, true)

        updateVisibility()
    }

    /**
     * 0 pages hides everything, 1 page shows the banner without dots, and 3 pages show both.
     */
    private fun updateVisibility() {
        val pageCount = viewPager.adapter?.count ?: 0
        visibility = if (pageCount > 0) VISIBLE else GONE
        viewPagerDots.visibility = if (pageCount > 1) VISIBLE else GONE
    }

    class BannerPagerAdapter(private val views: List<View>) : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val view = views[position]
            (view.parent as? ViewGroup)?.removeView(view)
            collection.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Pages are the View objects themselves, so identity comparison matches a page to its
            // view.
            return view === `object`
        }
    }

    /**
     * Set in initView, which runs from init, so both are ready before showBanners or
     * updateVisibility can run.
     */
    private lateinit var viewPager: AdjustToChildrenSizeViewPager
    private lateinit var viewPagerDots: TabLayout
}
