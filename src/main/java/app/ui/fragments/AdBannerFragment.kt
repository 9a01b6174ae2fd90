/*
 * Builds a view that shows one ad banner. newInstance stores the banner type and list position in
 * the arguments bundle, and onCreateView reads them back, falling back to EXTERNAL and 0. It wraps
 * an AdMobView in a full-width FrameLayout with 30 dp above and below, then hands the fragment and
 * the view to AdLoader.loadAd before returning the wrapper.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.display.DimensionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.AdMobView
import kotlin.jvm.JvmStatic

class AdBannerFragment : BaseFragment() {

    /** The adapter of a list of ad banners; a failed image is retried by rebinding it. */
    abstract class AdBannerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()

    companion object {
        @JvmStatic
        fun newInstance(bannerType: AdLoader.BannerType, position: Int): AdBannerFragment {
            return AdBannerFragment()
                .apply {
                    // The bundle is assigned first, so the safe call below always finds it and
                    // fills in both keys.
                    arguments = Bundle()
                    arguments?.apply {
                        putSerializable("arg_banner_type", bannerType)
                        putInt("arg_banner_position", position)
                    }
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or non-BannerType value falls back to EXTERNAL instead of failing.
        val placement = arguments?.getSerializable("arg_banner_type") as? AdLoader.BannerType
            ?: AdLoader.BannerType.EXTERNAL

        val position = arguments?.getInt("arg_banner_position", 0) ?: 0

        context?.apply {

            val wrapper = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            val adView = AdMobView(this, placement, position)
            wrapper.addView(adView, with(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)) {
                // Both margins are converted from 30 dp, so the gap grows with screen density; at
                // density 2.0 each is about 60 px.
                setMargins(0, DimensionUtils.dpToPixelSize(wrapper.context, 30f), 0, DimensionUtils.dpToPixelSize(wrapper.context, 30f))
                this
            })

            // The ad view is already inside the wrapper when loading starts, but the wrapper is
            // not yet attached to any parent.
            AdLoader.loadAd(this@AdBannerFragment, adView)

            return wrapper
        }

        // Without a context no view is built, and the fragment shows nothing.
        return null
    }

}
