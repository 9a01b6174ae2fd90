package fragment

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A feature presented on the paywall: its tier, header image, up to three text blocks and the tracking events it sends. */
abstract class PaywallSection(val config: Config) {
    enum class Tier { FREE, PRO, PRO_PLUS, PRO_AND_PRO_PLUS }

    /** A heading with its bullet lines and an optional action label (0 for none). */
    class Details(@StringRes val title: Int, val bullets: List<Int>, @StringRes val action: Int = 0)

    class Config(
        val tier: Tier,
        @DrawableRes val headerImage: Int,
        val first: Details?,
        val second: Details?,
        val third: Details?,
        val trackingEvents: List<Enum<*>>,
    )
}
