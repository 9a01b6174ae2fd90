/*
 * Declares the flight video paywall section by handing one fixed PaywallSection.Config to the
 * superclass: the PRO_AND_PRO_PLUS tier, a drawable, a null slot, two Details blocks that each
 * pair a heading string with a list of line strings, and two tracking events.
 */
package welvefen

import com.zendelix.gozo.R
import com.zendelix.showcase.Analytics2
import fragment.PaywallSection

class FlightVideoFeature : PaywallSection(
        PaywallSection.Config(
                PaywallSection.Tier.PRO_AND_PRO_PLUS,
                R.drawable.flight_3d_video_creation,
                null,
                PaywallSection.Details(R.string.welvefen_quickly_create_video,
                        listOf(R.string.welvefen_publish_youtube_label)),
                PaywallSection.Details(R.string.welvefen_create_share_heading,
                        listOf(R.string.welvefen_share_to_social_media_paywall_text,
                                R.string.welvefen_HD_paywall_text,
                                R.string.welvefen_one_minute_text)),
                listOf(Analytics2.ShowcaseTrackingEvent.FLIGHT_VIDEO_PRO_PLUS,
                        Analytics2.ShowcaseTrackingEvent.FLIGHT_VIDEO_PRO_AND_PRO_PLUS)
        )
) {

    companion object {
        /**
         * Lets Java callers write FlightVideoFeature.create() without going through Companion.
         */
        @JvmStatic
        fun create(): FlightVideoFeature {
            return FlightVideoFeature()
        }
    }
}
